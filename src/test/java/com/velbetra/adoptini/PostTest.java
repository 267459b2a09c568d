/*
 * Robolectric tests for the post screen, each publishing a post on the backend and then opening
 * PostActivity for it in the state under test: signed in as owner, as another user, or signed out.
 * publish signs the app in as the moderator and passes that session to approve a post made by a
 * separate client, so which account the app shows depends on the sign-in that follows. Dialogs and
 * pickers in the app are separate activities, so pick and confirm take the Intent the screen just
 * started, build that activity and tap in it. Map tests lay the map out by hand before the
 * lifecycle continues, so pixel positions can be checked against the map's projection. Several
 * tests reach PostActivity's fields directly to wait for loading and check visibility.
 */
package com.velbetra.adoptini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;

import javax.imageio.ImageIO;

import dialogs.BottomPickerActivity;
import dialogs.CustomDialog;
import dialogs.ReportPostActivity;

/** The post screen's jobs: open, photos, share, report, message, contact, map, close and delete. */
public class PostTest extends AppTest {

    // ---------------------------------------------------------------- helpers

    /** A fresh post's fields, as NewPostActivity builds them (a cat, in Alger). */
    static JSONObject fields(String title) throws Exception {
        return new JSONObject().put("title", title).put("description", title + " needs a home")
                .put("breed_id", 1).put("color_id", 1).put("hair_length", 0).put("sex", "female")
                .put("health", "fit").put("wilaya", "alger").put("city", "alger").put("location", "")
                .put("for_sale", false).put("lost", false).put("found", false).put("price", 0)
                .put("know_birth_date", false).put("birth_date", "2023-01-01").put("vaccinated", true)
                .put("sterilized", false).put("house_trained", false).put("special_needs", false);
    }

    /** Posts as the given user with `photos` photos; the moderator approves it, and stays signed in to the app. */
    int publish(String user, String password, JSONObject fields, int photos) throws Exception {
        // The app is signed in as the moderator so appSession() is the approver handed to newPost;
        // the posting user is a separate client.
        signIn("moderator", "secret123");
        return new Other(backend, user, password).newPost(fields, appSession(), jpeg(), photos);
    }

    static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 40 by 30 RGB image, encoded as JPEG by ImageIO, serves as every uploaded photo.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    static void signOut() {
        // Removing the stored user alone would leave the HTTP session cookie, so the default
        // CookieManager's store is emptied too; the cast throws if the default handler is another
        // type.
        Session.removeUser();
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
    }

    PostActivity open(int id) throws Exception {
        PostActivity a = Robolectric.buildActivity(PostActivity.class,
                new Intent().putExtra("id", id)).setup().get();
        // The wait ends on any of three outcomes, so callers must check which panel or field to
        // expect.
        waitFor(() -> a.loaded_post != null || a.panel_no_longer_exists.getVisibility() == View.VISIBLE
                || a.panel_failed_to_load.getVisibility() == View.VISIBLE);
        return a;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Picks an item in the BottomPickerActivity the activity just started. */
    static void pick(Activity from, int position) throws Exception {
        // The Intent is consumed with getNextStartedActivity, so each pick uses the next activity
        // the screen started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(BottomPickerActivity.class.getName(), intent.getComponent().getClassName());
        BottomPickerActivity picker = Robolectric.buildActivity(BottomPickerActivity.class, intent).setup().get();
        // Rows of the ListView exist only once it is laid out, so the wait makes sure the row at
        // that position is there before the tap.
        waitFor(() -> ((ListView) picker.findViewById(R.id.list_view)).getChildCount() > position);
        ((ListView) picker.findViewById(R.id.list_view)).getChildAt(position).performClick();
    }

    /** Answers the CustomDialog the activity just started with its OK button; returns its title. */
    static String confirm(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(CustomDialog.class.getName(), intent.getComponent().getClassName());
        ActivityController<CustomDialog> dialog = Robolectric.buildActivity(CustomDialog.class, intent).setup();
        dialog.get().findViewById(R.id.btn_ok).findViewById(R.id.card).performClick();
        dialog.pause().stop().destroy();
        // The title extra of the Intent is returned so callers can check which confirmation was
        // asked.
        return intent.getStringExtra("title");
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void openPostShowsDetailsOwnerCardPhotosAndBadges() throws Exception {
        // The moderator owns this post, and the app is then signed in as another user, so the
        // screen shows a non-owner's view.
        int id = publish("moderator", "secret123", fields("Mimi").put("sterilized", true), 2);
        signIn("alice", "alicepass");
        PostActivity a = open(id);

        assertEquals("Mimi", text(a, R.id.text_title));
        assertEquals("Mimi needs a home", text(a, R.id.text_details));
        assertEquals(a.getString(R.string.For_adoption), text(a, R.id.text_post_type));
        assertEquals(a.getString(R.string.Female), text(a, R.id.text_sex));
        assertEquals(a.getString(R.string.vaccinated) + ", " + a.getString(R.string.sterilized), text(a, R.id.text_health));
        assertEquals("alger, alger", text(a, R.id.text_location));
        assertEquals("Mod Erator", text(a, R.id.text_username));
        assertEquals("@moderator", text(a, R.id.text_profile_username));
        assertEquals(View.VISIBLE, a.badge_trusted.getVisibility());
        assertEquals(View.GONE, a.badge_vet.getVisibility());
        assertEquals(View.GONE, a.btn_more.getVisibility());
        assertEquals(View.VISIBLE, a.photo_2.getVisibility());
        // With two photos the third slot is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, a.photo_3.getVisibility());
        waitFor(() -> a.bitmaps[0] != null && a.bitmaps[1] != null);

        a.card_owner.performClick();
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Tapping the owner card opens that owner's profile; the id is the owner's, the account
        // that published the post.
        assertEquals(1, profile.getExtras().getInt("id"));
    }

    /** Runs the pull-to-refresh listener, as the layout does when a pull is released. */
    static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // There is no public getter for the listener, so the private mListener field is read by
        // reflection; a renamed field throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void pullToRefreshReloadsThePostAndKeepsItsPhotos() throws Exception {
        int id = publish("alice", "alicepass", fields("Mimi"), 2);
        PostActivity a = open(id);
        ViewPager pager = a.viewpager;
        assertEquals(2, pager.getAdapter().getCount());
        int pages = pager.getChildCount();

        // Clearing loaded_post lets the wait below tell when the refreshed post has arrived.
        a.loaded_post = null;
        pullToRefresh(a.SwipeRefreshLayout2);
        waitFor(() -> a.loaded_post != null);

        assertEquals("Mimi", text(a, R.id.text_title));
        // Same page count and photo_2 still inside the same pager mean the refresh reused the
        // photo views instead of rebuilding them.
        assertEquals(pages, pager.getChildCount());
        assertEquals(pager, ((View) a.photo_2.getParent()).getParent());
        pager.setCurrentItem(1);
        assertEquals(1, pager.getCurrentItem());
        waitFor(() -> a.bitmaps[1] != null);
    }

    @Test
    public void viewPhotosFullScreen() throws Exception {
        int id = publish("alice", "alicepass", fields("Mimi"), 2);
        signOut();
        PostActivity a = open(id);
        waitFor(() -> a.bitmaps[0] != null && a.bitmaps[1] != null);

        // Tapping the second photo opens the full-screen viewer on that photo, so its pager starts
        // at page 1.
        a.photo_2.performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        ViewPager pager = findPager(viewer.getWindow().getDecorView());
        assertEquals(2, pager.getAdapter().getCount());
        int pages = pager.getChildCount();
        assertEquals(1, pager.getCurrentItem());
    }

    /**
     * Searches the view tree depth first and returns the first ViewPager found, or null if there
     * is none.
     */
    static ViewPager findPager(View v) {
        if (v instanceof ViewPager) {
            return (ViewPager) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ViewPager p = findPager(((android.view.ViewGroup) v).getChildAt(i));
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    @Test
    public void missingPendingOrUnreachablePostShowsItsPanel() throws Exception {
        // No post with id 99 has been published, so the backend answers that it no longer exists.
        PostActivity missing = open(99);
        assertEquals(View.VISIBLE, missing.panel_no_longer_exists.getVisibility());

        int deleted = publish("alice", "alicepass", fields("Gone"), 1);
        signIn("alice", "alicepass");
        appSession().call("delete_post", new JSONObject().put("post_id", deleted));
        signOut();
        // A post deleted by its owner shows the same panel to a signed-out viewer as a missing
        // one.
        assertEquals(View.VISIBLE, open(deleted).panel_no_longer_exists.getVisibility());

        // The backend is stopped last because the failure case needs no later backend calls.
        backend.stop();
        PostActivity failed = open(1);
        assertEquals(View.VISIBLE, failed.panel_failed_to_load.getVisibility());
        assertNull(failed.loaded_post);
    }

    @Test
    public void shareAPostAsAShortLinkThatOpensIt() throws Exception {
        int id = publish("alice", "alicepass", fields("Mimi"), 1);
        signOut();
        PostActivity a = open(id);

        a.btn_share.performClick();
        // The link is built asynchronously, so the wait peeks without consuming until the chooser
        // appears, then takes it.
        waitFor(() -> {
            Intent next = shadowOf(a).peekNextStartedActivity();
            return next != null && Intent.ACTION_CHOOSER.equals(next.getAction());
        });
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The chooser wraps the share Intent, whose text extra is the link.
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith("https://links.example/?link="));

        // Opening the main screen with the link as a VIEW Intent must lead back to a PostActivity
        // for the same id.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        waitFor(() -> {
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(PostActivity.class.getName());
        });
        assertEquals(id, shadowOf(main).getNextStartedActivity().getExtras().getInt("id"));
    }

    @Test
    public void reportAPostWithAReason() throws Exception {
        int id = publish("alice", "alicepass", fields("Mimi"), 1);
        signOut();
        PostActivity anonymous = open(id);
        anonymous.btn_report.performClick();
        assertEquals(anonymous.getString(R.string.Login_to_report), toast());
        // Signed out, the report only shows a toast and starts no activity.
        assertNull(shadowOf(anonymous).getNextStartedActivity());

        backend.addAccount("bobby", "bobbypass", "Bob Smith", false);
        signIn("bobby", "bobbypass");
        for (int round = 0; round < 2; round++) { // the second report is answered already_reported
            PostActivity a = open(id);
            a.btn_report.performClick();
            Intent intent = shadowOf(a).getNextStartedActivity();
            assertEquals(id, intent.getIntExtra("id", -1));
            ReportPostActivity report = Robolectric.buildActivity(ReportPostActivity.class, intent).setup().get();
            waitFor(() -> report.findViewById(R.id.panel_loading_overlay).getVisibility() == View.GONE);
            report.findViewById(R.id.picker_reason).findViewById(R.id.card).performClick();
            pick(report, 2);
            ((TextView) report.findViewById(R.id.text_description)).setText("  not a real cat  ");
            // Toasts are reset so the check below sees the toast from this submit, not the one
            // from the previous round.
            ShadowToast.reset();
            report.findViewById(R.id.btn_ok).findViewById(R.id.card).performClick();
            waitFor(report::isFinishing);
            assertEquals(report.getString(R.string.Post_reported), toast());
        }
        JSONObject notifs = appSession().call("get_notifications");
        // The reporter's notifications must include the report confirmation.
        assertTrue(notifs.toString(), notifs.toString().contains("post_report_submitted"));
    }

    @Test
    public void messageTheOwnerFromThePost() throws Exception {
        int id = publish("alice", "alicepass", fields("Mimi"), 1);
        signOut();
        PostActivity anonymous = open(id);
        anonymous.btn_message.performClick();
        assertEquals(anonymous.getString(R.string.Login_to_message_this_user_), toast());

        signIn("alice", "alicepass");
        // The owner gets no message panel on their own post.
        assertEquals(View.GONE, open(id).panel_message.getVisibility());

        signIn("moderator", "secret123");
        PostActivity a = open(id);
        assertEquals(View.VISIBLE, a.panel_message.getVisibility());
        assertEquals(a.getString(R.string.Is_this_pet_still_for_adoption), a.text_messageinput.getText().toString());
        a.text_messageinput.setText("   ");
        // A message that is only spaces leaves the send button disabled.
        assertTrue(!a.btn_message.isEnabled());
        a.text_messageinput.setText(" Is Mimi vaccinated? ");
        a.btn_message.performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(id, chat.getIntExtra("post_id", -1));
        // The message is trimmed before it is handed to the chat screen along with the post id.
        assertEquals("Is Mimi vaccinated?", chat.getStringExtra("first_message"));
    }

    @Test
    public void callOrOpenTheOwnersContacts() throws Exception {
        int id = publish("alice", "alicepass", fields("Mimi"), 1);
        signIn("alice", "alicepass");
        appSession().call("update_profile_contacts", new JSONObject().put("phone", "213555123456")
                .put("facebook", "https://facebook.com/alice").put("public_contact_methods", true));
        signOut();
        PostActivity a = open(id);

        a.btn_call.performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI gets a leading plus before the stored digits.
        assertEquals("tel:+213555123456", dial.getData().toString());
        a.btn_fb.performClick();
        Intent fb = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fb.getAction());
        assertEquals("https://facebook.com/alice", fb.getData().toString());
    }

    /** Lays out the map before the city search can answer, as a device's first frame does. */
    static <T extends Activity> T withMapLaidOut(ActivityController<T> c) {
        // setup() would run the whole lifecycle at once; here the map gets a 320 by 400 size
        // between create and start, so it has a size when the city search answers.
        c.create().get().findViewById(R.id.map_view).layout(0, 0, 320, 400);
        return c.start().postCreate(null).resume().visible().get();
    }

    @Test
    public void seeTheCityOfAPostOnTheMap() throws Exception {
        int id = publish("alice", "alicepass", fields("Mimi"), 1);
        PostActivity a = open(id);
        a.btn_view_map.performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals("alger", intent.getStringExtra("wilaya"));
        // The map Intent carries the post's wilaya and an animal_id, which the map activity uses
        // with the city.
        assertEquals(2, intent.getIntExtra("animal_id", -1));
        MapActivity map = withMapLaidOut(Robolectric.buildActivity(MapActivity.class, intent));
        waitFor(() -> map.cityCords != null);
        // cityCords is set once the city search answers; its latitude is compared with a 0.001
        // tolerance.
        assertEquals(36.753, map.cityCords.lat, 0.001);
        assertEquals(View.VISIBLE, map.panel_pet_location.getVisibility());
        assertEquals(View.GONE, map.panel_loading.getVisibility());
    }

    @Test
    public void zoomingTheCityMapKeepsItsMarkerAndZoomLimit() throws Exception {
        Intent intent = new Intent().putExtra("wilaya", "alger").putExtra("city", "alger").putExtra("animal_id", 2);
        MapActivity map = withMapLaidOut(Robolectric.buildActivity(MapActivity.class, intent));
        waitFor(() -> map.cityCords != null);
        MapView view = map.findViewById(R.id.map_view);
        // A pinch or double tap ends on a zoom, which moves the centre by a pixel at most.
        for (double zoom : new double[]{19, 20, 12}) {
            view.getController().setZoom(zoom);
            // Zoom is capped at 18, so setZoom(19) or setZoom(20) gives 18 while 12 stays 12; each
            // time the marker's translationX must match the city's projected X within one pixel.
            assertEquals(Math.min(zoom, 18), view.getZoomLevelDouble(), 1e-9);
            assertEquals(view.getProjection().getLongPixelXFromLongitude(map.cityCords.lon), map.panel_pet_location.getTranslationX(), 1);
        }
    }

    @Test
    public void seeWhereALostPetWasLastSeen() throws Exception {
        int id = publish("alice", "alicepass", fields("Lost Mimi").put("lost", true)
                .put("lost_location", "36.75,3.05").put("lost_radius", 300).put("lost_date", "2024-05-01"), 1);
        PostActivity a = open(id);
        assertEquals(a.getString(R.string.Lost), text(a, R.id.text_post_type));
        // A lost post shows the small last-seen map and a date line starting with the "last seen"
        // text.
        assertEquals(View.VISIBLE, a.lostMapView.getVisibility());
        assertTrue(text(a, R.id.text_lostfound_date).startsWith(a.getString(R.string.Last_seen)));

        a.lostMapView.findViewById(R.id.panel_click).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        // The last-seen map opens the location picker in view-only mode.
        assertTrue(intent.getBooleanExtra("disable_picking", false));
        PickLocationActivity pick = Robolectric.buildActivity(PickLocationActivity.class, intent).setup().get();
        waitFor(() -> pick.pet_pointer.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, pick.card_picker.getVisibility());
        // The picker parses the preset "lat,lon" string, so the latitude is the first value,
        // 36.75, and the radius is the stored 300.
        assertEquals(36.75, pick.petCords.getLatitude(), 1e-9);
        assertEquals(300, pick.lost_radius);
    }

    @Test
    public void theLastSeenCircleSpansItsRadiusAtEveryZoom() throws Exception {
        Intent intent = new Intent().putExtra("title", "").putExtra("desc", "").putExtra("wilaya", "").putExtra("city", "")
                .putExtra("preset_location", "36.75,3.05").putExtra("preset_radius", 200).putExtra("disable_picking", true);
        PickLocationActivity pick = withMapLaidOut(Robolectric.buildActivity(PickLocationActivity.class, intent));
        waitFor(() -> pick.pet_pointer_radius.getVisibility() == View.VISIBLE);
        MapView map = pick.findViewById(R.id.map_view);
        // The circle is as wide as twice the radius on the ground, also after a pinch or double tap.
        for (double zoom : new double[]{16, 17, 18, 15}) {
            map.getController().setZoom(zoom);
            Projection p = map.getProjection();
            // The radius in pixels is the X of the point 200 metres due east (bearing 90) minus
            // the centre's X; if that is 50 pixels, the circle must be about 100 pixels wide,
            // within 2.
            long radius = p.getLongPixelXFromLongitude(pick.petCords.destinationPoint(200, 90).getLongitude())
                    - p.getLongPixelXFromLongitude(pick.petCords.getLongitude());
            assertEquals(2 * radius, pick.pet_pointer_radius.getLayoutParams().width, 2);
        }
    }

    @Test
    public void ownerMarksThePostAdopted() throws Exception {
        int id = publish("alice", "alicepass", fields("Mimi"), 1);
        signIn("alice", "alicepass");
        PostActivity a = open(id);
        // The owner sees the adoption notice and no report button on their own post.
        assertEquals(View.VISIBLE, a.notice_adoption.getVisibility());
        assertEquals(View.GONE, a.btn_report.getVisibility());

        a.btn_more.performClick();
        pick(a, 0);
        // The first item in the more menu asks to confirm "Mark as: Adopted", and confirming
        // closes the post on screen and on the backend.
        assertEquals(a.getString(R.string.Mark_as) + ": " + a.getString(R.string.Adopted), confirm(a));
        waitFor(() -> a.layout_closed.getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.Adopted), text(a, R.id.text_closed));
        assertEquals(View.GONE, a.notice_adoption.getVisibility());
        assertTrue(appSession().call("post_details", new JSONObject().put("id", id)).getJSONObject("post").getBoolean("adopted"));

        PostActivity again = open(id);
        assertEquals(View.VISIBLE, again.layout_closed.getVisibility());
        again.btn_more.performClick();
        pick(again, 0);
        // Asking again on a closed post gets the backend's "already marked" answer as a toast.
        assertEquals("already marked", toast());
    }

    @Test
    public void ownerDeletesThePost() throws Exception {
        int id = publish("alice", "alicepass", fields("Mimi"), 1);
        signIn("alice", "alicepass");
        PostActivity a = open(id);

        a.btn_more.performClick();
        // The second item in the more menu is delete; after confirming, the screen finishes and
        // the backend reports the post as no longer existing.
        pick(a, 1);
        assertEquals(a.getString(R.string.Delete_this_post), confirm(a));
        waitFor(a::isFinishing);
        assertEquals("no_longer_exists", appSession().call("post_details", new JSONObject().put("id", id)).getString("status"));
    }
}
