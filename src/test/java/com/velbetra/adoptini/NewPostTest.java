/*
 * Tests the posting flow from the main screen's add button through NewPostActivity to the
 * moderator's list of pending posts. The helpers drive each part of the form as a user would and
 * feed back what the system would return. open builds the form for an animal id and a post type
 * and serves a PNG for the gallery URI; addPhoto answers the chooser; pickToday confirms the date
 * dialog; pickPlace taps the map in PickLocationActivity and relays its result; postAndConfirm
 * submits the form and dismisses the approval dialog. pendingPost then signs in as the moderator
 * and reads the newest pending post back from the server, to check what the form sent. The checks
 * show type 0 as adoption, 1 as lost and 2 as found.
 */
package com.velbetra.adoptini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import Fragments.NewPostTypeFragment;
import classes.Animal;
import dialogs.CustomDialog;

/** Publishing a post: the gate, the type sheet, the form and its checks, the map, the photos. */
public class NewPostTest extends AppTest {

    /**
     * open registers this URI on each form's content resolver, and addPhoto returns it as the
     * gallery's answer.
     */
    static final Uri PHOTO = Uri.parse("content://test.gallery/cat.png");

    // ---------------------------------------------------------------- helpers

    NewPostActivity open(int type) throws Exception {
        // animal_id 2 is the id that chooseTheAnimalThenThePostType expects the sheet to send, and
        // type selects adoption (0), lost (1) or found (2).
        NewPostActivity a = Robolectric.buildActivity(NewPostActivity.class,
                new Intent().putExtra("animal_id", 2).putExtra("type", type)).setup().get();
        // The supplier makes a new stream of a real PNG on every read, so the photo can be decoded
        // more than once.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(PHOTO, () -> new ByteArrayInputStream(png()));
        // The form shows its loading panel until its data has loaded, and the tests only use the
        // form once the panel is hidden.
        waitFor(() -> a.panel_loading.getVisibility() == View.GONE);
        return a;
    }

    static byte[] png() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Encodes a blank 60×40 RGB image with ImageIO on the JVM, so the app gets bytes it
            // can decode.
            ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            // The checked exception is rethrown as an AssertionError so png can be called inside
            // the supplier lambda.
            throw new AssertionError(e);
        }
    }

    /** Taps a photo slot's add button and answers the gallery chooser with the test image. */
    static void addPhoto(NewPostActivity a, int slotId) {
        a.photosView.findViewById(slotId).findViewById(R.id.btn_add).performClick();
        // The add button starts a chooser that wraps a GET_CONTENT request for images. The chooser
        // intent is the one answered, because it is what the activity started for a result.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(PHOTO));
    }

    /** Opens the date card's picker and confirms today. */
    static void pickToday(NewPostActivity a, View pickerDate) throws Exception {
        pickerDate.findViewById(R.id.card).performClick();
        // The date picker is a DialogFragment added under the tag "tag". The helper waits for it,
        // confirms, and then waits until it is removed, so the next step sees the picked date.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("tag") != null);
        Dialog d = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("tag")).getDialog();
        d.findViewById(R.id.confirm_button).performClick();
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("tag") == null);
    }

    /** Opens the map from the form, taps the middle of the city, sets the radius and comes back. */
    static PickLocationActivity pickPlace(NewPostActivity a, int radius) throws Exception {
        a.btn_set_location.performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        ActivityController<PickLocationActivity> c = Robolectric.buildActivity(PickLocationActivity.class, intent);
        // The map is laid out before the city search can answer, as a device's first frame does.
        c.create().get().findViewById(R.id.map_view).layout(0, 0, 320, 400);
        // The rest of the lifecycle runs after the forced layout, so the map already has its
        // 320×400 size when the city search answers.
        PickLocationActivity p = c.start().postCreate(null).resume().visible().get();
        // Tapping Done before any point is picked is refused with the set-location toast, and
        // every call checks this once.
        waitFor(() -> p.cityCords != null);
        p.btn_done.performClick();
        assertEquals(p.getString(R.string.Set_location_first), ShadowToast.getTextOfLatestToast());

        View map = p.findViewById(R.id.map_view);
        long t = SystemClock.uptimeMillis();
        // The middle of the 320×400 layout is (160, 200). A down and an up at that point 50 ms
        // apart make one tap, which sets petCords.
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> p.petCords != null);
        // A radius of 0 leaves the seek bar alone, so the radius keeps its default.
        if (radius > 0) {
            ((SeekBar) p.findViewById(R.id.bar_radius)).setProgress(radius);
        }
        p.btn_done.performClick();
        assertTrue(p.isFinishing());
        // The map's own result code and intent are relayed to the form, as the system would do on
        // return.
        shadowOf(a).receiveResult(intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        return p;
    }

    /** Posts the form and answers the "pending approval" dialog; returns the dialog's title. */
    static String postAndConfirm(NewPostActivity a) throws Exception {
        a.findViewById(R.id.btn_post).performClick();
        // The one-element array lets the lambda keep the dialog's intent between polls; other
        // started intents are drained and skipped.
        Intent[] dialog = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(CustomDialog.class.getName())) {
                dialog[0] = next;
            }
            return dialog[0] != null;
        });
        ActivityController<CustomDialog> c = Robolectric.buildActivity(CustomDialog.class, dialog[0]).setup();
        c.get().findViewById(R.id.btn_ok).findViewById(R.id.card).performClick();
        // The dialog is torn down fully before the check that OK also finished the form.
        c.pause().stop().destroy();
        assertTrue(a.isFinishing());
        return dialog[0].getStringExtra("title");
    }

    /** The newest pending post, as the moderator sees it. */
    JSONObject pendingPost() throws Exception {
        signIn("moderator", "secret123");
        // get_pending 1 asks for the pending posts, and the first one is taken as the newest.
        return appSession().call("posts_search", new JSONObject().put("get_pending", 1)).getJSONArray("data").getJSONObject(0);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void newPostNeedsASignedInActiveUser() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_add).performClick();
        // As a guest, the add button only shows a toast.
        assertEquals(main.getString(R.string.Login_to_post), toast());

        signIn("moderator", "secret123");
        // The moderator suspends profile 2, and the next sign-in returns that account marked as
        // suspended.
        appSession().call("suspend_profile", new JSONObject().put("profile_id", 2));
        assertTrue(signIn("alice", "alicepass").suspended);
        main.findViewById(R.id.btn_add).performClick();
        assertEquals(main.getString(R.string.suspended_post_notice), toast());
        // A suspended user gets the notice and no type sheet.
        assertEquals(0, main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof NewPostTypeFragment).count());

        signIn("moderator", "secret123");
        main.findViewById(R.id.btn_add).performClick();
        // The sheet only counts once it is resumed, because adding it does not happen at once.
        waitFor(() -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof NewPostTypeFragment && f.isResumed()));
    }

    @Test
    public void chooseTheAnimalThenThePostType() throws Exception {
        signIn("alice", "alicepass");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_add).performClick();
        Fragment[] sheet = new Fragment[1];
        // The sheet is looked for again on every poll until a resumed one turns up.
        waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof NewPostTypeFragment && f.isResumed()) {
                    sheet[0] = f;
                }
            }
            return sheet[0] != null;
        });
        View root = sheet[0].getView();
        ViewGroup types = root.findViewById(R.id.container_types);
        types.getChildAt(1).findViewById(R.id.card).performClick();
        // Tapping a type before choosing an animal is refused.
        assertEquals(main.getString(R.string.Select_animal_type_first), toast());

        LinearLayout animals = root.findViewById(R.id.holder_animals);
        int cat = -1;
        // The row's index is taken as the animal's index in Animal.animals. If no animal had id 2,
        // the index would stay -1 and the tap below would fail.
        for (int i = 0; i < Animal.animals.size(); i++) {
            if (Animal.animals.get(i).id == 2) {
                cat = i;
            }
        }
        animals.getChildAt(cat).findViewById(R.id.card).performClick();
        // With the animal chosen, the type card at index 1 starts the form with animal_id 2 and
        // type 1, and then the sheet is dismissed.
        types.getChildAt(1).findViewById(R.id.card).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NewPostActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("animal_id", -1));
        assertEquals(1, intent.getIntExtra("type", -1));
        waitFor(() -> !sheet[0].isAdded());
    }

    @Test
    public void publishAnAdoptionPostWithPhotos() throws Exception {
        signIn("alice", "alicepass");
        NewPostActivity a = open(0);
        // The adoption form shows its notice and has no location button.
        assertEquals(View.VISIBLE, a.notice_adoption.getVisibility());
        assertEquals(View.GONE, a.btn_set_location.getVisibility());

        addPhoto(a, R.id.photo_1);
        addPhoto(a, R.id.photo_2);
        addPhoto(a, R.id.photo_3);
        TextView count = a.photosView.findViewById(R.id.text_count);
        // Three of four slots filled reads 3/4, and deleting the middle photo brings it back to
        // 2/4.
        assertEquals("3/4", count.getText().toString());
        a.photosView.findViewById(R.id.photo_2).findViewById(R.id.btn_delete).performClick();
        assertEquals("2/4", count.getText().toString());

        // The title is sent trimmed, as the stored title shows.
        a.text_title.setText(" Mimi ");
        a.text_description.setText("A calm cat");
        a.switch_vaccinated.setChecked(true);
        assertEquals(a.getString(R.string.post_pending_approval), postAndConfirm(a));

        JSONObject post = pendingPost();
        assertEquals("Mimi", post.getString("title"));
        assertEquals("A calm cat", post.getString("description"));
        assertTrue(post.getBoolean("for_adoption"));
        assertTrue(post.getBoolean("vaccinated"));
        assertEquals(2, post.getJSONObject("breed").getJSONObject("animal").getInt("id"));
        // After slot 2 of three is deleted, the server still gets a second photo and an empty
        // third, so the remaining photos move up one slot.
        assertTrue(post.getString("photo_2").startsWith("/media/"));
        assertEquals("", post.getString("photo_3"));
    }

    /** Picks a value in a NumberPicker as the user's scroll does, running its change listener. */
    static void scrollTo(NumberPicker picker, int value) {
        int old = picker.getValue();
        // setValue does not call the change listener, so the listener is run by hand with the old
        // and the new value, as a scroll would.
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    /**
     * The threeten backport package is instrumented so that its code runs under Robolectric's
     * shadowed clock set below.
     */
    @Test
    @Config(instrumentedPackages = "org.threeten.bp")
    public void aKnownBirthDateOnTheFirstOfAMonthEndsYesterday() throws Exception {
        SystemClock.setCurrentTimeMillis(1709294400000L); // 2024-03-01, noon UTC
        signIn("alice", "alicepass");
        NewPostActivity a = open(0);
        // With the birth date known, the top year and month are the latest allowed. Choosing them
        // alone gives the first of the previous month, and the top day then gives that month's
        // last day, which is the day before today.
        a.switch_known_birthdate.setChecked(true);
        scrollTo(a.birthdate_years, a.birthdate_years.getMaxValue());
        scrollTo(a.birthdate_months, a.birthdate_months.getMaxValue());
        assertEquals("2024-02-01", a.birth_date);
        scrollTo(a.birthdate_days, a.birthdate_days.getMaxValue());
        assertEquals("2024-02-29", a.birth_date);
    }

    @Test
    public void theFormChecksPhotoDatePlaceAndPrize() throws Exception {
        signIn("alice", "alicepass");
        NewPostActivity a = open(1);
        View post = a.findViewById(R.id.btn_post);
        // Each tap on Post stops at the first missing item, in this order: photo, date, then
        // place. Fixing one item reveals the next.
        post.performClick();
        assertEquals(a.getString(R.string.warning_photo), toast());
        addPhoto(a, R.id.photo_1);
        post.performClick();
        assertEquals(a.getString(R.string.notice_set_last_seen), toast());
        pickToday(a, a.pickerdate_lostdate);
        post.performClick();
        assertEquals(a.getString(R.string.warning_set_location_lost), toast());

        // A radius of 0 keeps the default radius.
        pickPlace(a, 0);
        a.switch_offer_prize.setChecked(true);
        assertEquals(View.VISIBLE, a.panel_prize_value.getVisibility());
        a.text_value.setText("abc");
        post.performClick();
        assertEquals(a.getString(R.string.Invalid_prize_value), toast());
        // The field rewrites "-0" to "0" as soon as it is set, and the post is then refused as too
        // low.
        a.text_value.setText("-0");
        assertEquals("0", a.text_value.getText().toString());
        post.performClick();
        assertEquals(a.getString(R.string.prize_low), toast());
        // None of the refused posts may have started anything.
        assertTrue(shadowOf(a).getNextStartedActivity() == null);
    }

    @Test
    public void publishALostPetWithItsPlaceRadiusAndPrize() throws Exception {
        signIn("alice", "alicepass");
        NewPostActivity a = open(1);
        addPhoto(a, R.id.photo_1);
        pickToday(a, a.pickerdate_lostdate);
        // A radius of 150 on the lost map. Back on the form, the small map is shown and the
        // location text contains the picked latitude.
        PickLocationActivity p = pickPlace(a, 150);
        assertEquals(View.VISIBLE, p.findViewById(R.id.panel_radius).getVisibility());
        assertEquals(View.VISIBLE, a.lostMapView.getVisibility());
        assertTrue(a.text_picked_location.getText().toString().contains(String.valueOf(p.petCords.getLatitude())));
        a.switch_offer_prize.setChecked(true);
        a.text_value.setText("5000");
        a.text_title.setText("Lost Mimi");
        postAndConfirm(a);

        JSONObject post = pendingPost();
        assertTrue(post.getBoolean("lost"));
        // The place is sent as "lat,lon" from the map's coordinates. The date has 10 characters,
        // the length of a yyyy-MM-dd date.
        assertEquals(p.petCords.getLatitude() + "," + p.petCords.getLongitude(), post.getString("lost_location"));
        assertEquals(150, post.getInt("lost_radius"));
        assertEquals(5000, post.getInt("lost_prize"));
        assertEquals(10, post.getString("lost_date").length());
    }

    @Test
    public void aPlacePickedWhileTheFormIsRecreatedIsKept() throws Exception {
        signIn("alice", "alicepass");
        // The map is opened from the first form and its intent is kept. The answer goes to a
        // second form built from the same intent, as after a configuration change.
        NewPostActivity first = open(1);
        first.btn_set_location.performClick();
        Intent pick = shadowOf(first).getNextStartedActivity();
        // Turned while the map is open: the new form gets the map's answer while its filters
        // still load (the request thread is held busy until then).
        CountDownLatch busy = new CountDownLatch(1);
        // execute uses AsyncTask's serial executor, so any AsyncTask queued after this one waits
        // until the latch opens.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                }
                return null;
            }
        }.execute();
        NewPostActivity a = Robolectric.buildActivity(NewPostActivity.class, first.getIntent()).setup().get();
        // The answer arrives before the latch is released, so the form is still loading. Its lat,
        // lon and radius extras are what the form reads back.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("lat", 36.75).putExtra("lon", 3.05).putExtra("radius", 120));
        // Releasing the latch lets loading finish; the picked place and the radius of 120 must
        // survive it.
        busy.countDown();
        waitFor(() -> a.panel_loading.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, a.lostMapView.getVisibility());
        assertEquals(120, a.lost_radius);
        assertTrue(a.text_picked_location.getText().toString().contains("36.75"));
    }

    @Test
    public void publishAFoundPet() throws Exception {
        signIn("alice", "alicepass");
        NewPostActivity a = open(2);
        // Found posts have no prize panel.
        assertEquals(View.GONE, a.panel_prize.getVisibility());
        // Filling only the fourth slot is enough, and the server stores that photo as photo_1.
        addPhoto(a, R.id.photo_4);
        pickToday(a, a.pickerdate_founddate);
        PickLocationActivity p = pickPlace(a, 0);
        // The map hides the radius panel for a found post.
        assertEquals(View.GONE, p.findViewById(R.id.panel_radius).getVisibility());
        postAndConfirm(a);

        JSONObject post = pendingPost();
        assertTrue(post.getBoolean("found"));
        assertEquals(p.petCords.getLatitude() + "," + p.petCords.getLongitude(), post.getString("found_location"));
        assertEquals(10, post.getString("found_date").length());
        assertTrue(post.getString("photo_1").startsWith("/media/"));
    }

    @Test
    public void readThePostingRules() throws Exception {
        signIn("alice", "alicepass");
        NewPostActivity a = open(0);
        a.findViewById(R.id.btn_rules).performClick();
        // The rules sheet is a plain Dialog, so it is read through ShadowDialog. It lists seven
        // rules, and its first row shows post_rule_2.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        ViewGroup rules = sheet.findViewById(R.id.container_rules);
        assertEquals(7, rules.getChildCount());
        assertEquals(a.getString(R.string.post_rule_2),
                ((TextView) rules.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // OK closes the sheet.
        sheet.findViewById(R.id.btn_ok).performClick();
        assertTrue(!sheet.isShowing());
    }
}
