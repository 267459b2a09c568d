/*
 * Checks the main screen and the screens it opens: the wilaya filter on the feed and whether it
 * persists, the language and theme pickers in settings, the More tab entries, a deep link, native
 * ads in the feed and in the chat list, and the app-open ad manager. Static helpers drive the UI
 * the way a user does. pick takes a PickerView through its BottomPickerActivity and back, rows
 * binds every adapter position to read one text view, and next drains started intents until one of
 * a given class turns up. publish adds posts on the backend so the feed has content, and leaves
 * the moderator signed in to the app.
 */
package com.velbetra.adoptini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.TestNativeAd;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import classes.AppOpenManager;
import dialogs.BottomPickerActivity;
import dialogs.CustomDialog;
import Fragments.ChatsFragment;
import Fragments.MainFragment;
import Fragments.MoreFragment;

/** The main screen's jobs: wilaya filter, settings, More tab, ads and the app-open ad manager. */
public class MainScreenTest extends AppTest {

    // ---------------------------------------------------------------- helpers

    /** Taps a PickerView, lets its BottomPickerActivity slide in, taps a row, hands the result back. */
    static BottomPickerActivity pick(Activity host, View pickerView, int row) {
        // Other screens may be started before the picker, and the loop skips them. If no
        // BottomPickerActivity was started at all, getNextStartedActivity returns null and the
        // loop throws a NullPointerException.
        pickerView.findViewById(R.id.card).performClick();
        Intent started;
        do {
            started = shadowOf(host).getNextStartedActivity();
        } while (!started.getComponent().getClassName().equals(BottomPickerActivity.class.getName()));
        BottomPickerActivity picker = Robolectric.buildActivity(BottomPickerActivity.class, started).setup().get();
        // Advances the main looper by 600 ms, so anything the picker posted within that time has
        // run before its list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ListView list = picker.findViewById(R.id.list_view);
        // The row view comes straight from the adapter rather than from a laid-out ListView, and
        // tapping it must finish the picker.
        list.getAdapter().getView(row, null, list).performClick();
        assertTrue(picker.isFinishing());
        // The picker's result is not routed back by itself, so it is delivered to the host by
        // hand. The looper is then idled so any work the host posts from onActivityResult runs.
        shadowOf(host).receiveResult(started, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    /** The texts of view `id` in every row of a list, bound as the list binds them. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static List<String> rows(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        // Each position gets a fresh holder for its own view type, so ad rows and post rows are
        // bound with their own layouts, and the RecyclerView never needs a layout pass.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView text = holder.itemView.findViewById(id);
            // Rows that lack the view, or show it empty, are skipped, so the list can be shorter
            // than getItemCount. For example, four rows of which one has no such view give three
            // texts.
            if (text != null && text.length() > 0) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    static List<String> feed() {
        // Reads titles from MainFragment.instance, the main fragment created last.
        return rows(MainFragment.instance.getView().findViewById(R.id.recyclerView), R.id.title);
    }

    static Intent next(Activity host, Class<?> type) {
        Intent started;
        do {
            started = shadowOf(host).getNextStartedActivity();
        } while (started != null && !started.getComponent().getClassName().equals(type.getName()));
        return started;
    }

    /** Publishes a cat post in a wilaya as `user`; the moderator approves it, and stays signed in to the app. */
    static int publish(AppTest t, String user, String password, String title, String wilaya) throws Exception {
        // The moderator signs in first, so the appSession passed to newPost is the moderator's,
        // while the Other client posts as the given user; swapping these two steps would change
        // whose session newPost receives.
        t.signIn("moderator", "secret123");
        return new Other(t.backend, user, password).newPost(new JSONObject().put("title", title).put("description", "d")
                .put("breed_id", 1).put("color_id", 1).put("sex", "female").put("wilaya", wilaya).put("city", wilaya)
                .put("birth_date", "2023-01-01"), t.appSession());
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void wilayaFilterIsSavedAndReapplied() throws Exception {
        publish(this, "alice", "alicepass", "Cat in Alger", "alger");
        publish(this, "alice", "alicepass", "Cat in Oran", "oran");
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // Both posts must be in the feed before filtering, so the later equality check shows that
        // the filter removed one of them.
        waitFor(() -> feed().containsAll(Arrays.asList("Cat in Alger", "Cat in Oran")));

        // Row 0 of the location picker is the all-wilayas entry, shown as Anywhere elsewhere in
        // this class, so a wilaya's row is its index in wilayasNames plus one. That same row
        // number is what gets stored under selected_wilaya.
        int oran = Settings.wilayasNames.indexOf("Oran") + 1;
        pick(first.get(), first.get().findViewById(R.id.picker_location), oran);
        waitFor(() -> feed().equals(Arrays.asList("Cat in Oran")));
        assertEquals(oran, Settings.getInt("selected_wilaya", 0));

        // The first screen is destroyed before a new one is built, so the second screen can only
        // learn the wilaya from stored settings.
        first.pause().stop().destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView shown = again.findViewById(R.id.picker_location).findViewById(R.id.text);
        // The picker shows "oran" in lowercase, unlike the "Oran" entry in wilayasNames.
        assertEquals("oran", shown.getText().toString());
        waitFor(() -> feed().equals(Arrays.asList("Cat in Oran")));
    }

    @Test
    public void settingsChangeLanguageAndThemeOfTheScreens() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MenuFragment.instance.getView().findViewById(R.id.btn_settings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                next(main, SettingsActivity.class)).setup().get();

        // Language row 2 gives French here. Picking it finishes settings and recreates the main
        // screen, so MainActivity.instance is a new activity whose location text reads Partout.
        pick(settings, settings.findViewById(R.id.picker_language), 2);
        assertTrue(settings.isFinishing());
        assertNotSame(main, MainActivity.instance);
        TextView where = MainActivity.instance.findViewById(R.id.picker_location).findViewById(R.id.text);
        assertEquals("Partout", where.getText().toString());
        // Each language or theme pick finishes settings, so a new settings screen is built before
        // the next check.
        settings = Robolectric.buildActivity(SettingsActivity.class, next(main, SettingsActivity.class)).setup().get();
        assertEquals("Langue", ((TextView) settings.findViewById(R.id.picker_language)
                .findViewById(R.id.label)).getText().toString());
        // The light theme is still in effect after the language change.
        assertTrue(isLight(settings));

        MainActivity before = MainActivity.instance;
        // Theme row 2 gives a dark theme and also recreates the main screen, which is why the
        // instance is compared before and after.
        pick(settings, settings.findViewById(R.id.picker_theme), 2);
        assertNotSame(before, MainActivity.instance);
        assertFalse(isLight(MainActivity.instance));
        settings = Robolectric.buildActivity(SettingsActivity.class, next(main, SettingsActivity.class)).setup().get();
        assertFalse(isLight(settings));

        // Arabic lays the screens out right to left; "system" follows the device (English here).
        pick(settings, settings.findViewById(R.id.picker_language), 3);
        assertEquals(View.LAYOUT_DIRECTION_RTL, MainActivity.instance.getWindow().getDecorView().getLayoutDirection());
        settings = Robolectric.buildActivity(SettingsActivity.class, next(main, SettingsActivity.class)).setup().get();
        // Row 0 is the system language, which gives English here, and theme row 1 brings the light
        // theme back; the main screen's location text shows both took effect.
        pick(settings, settings.findViewById(R.id.picker_language), 0);
        pick(settings, settings.findViewById(R.id.picker_theme), 1);
        assertTrue(isLight(MainActivity.instance));
        assertEquals("Anywhere", ((TextView) MainActivity.instance.findViewById(R.id.picker_location)
                .findViewById(R.id.text)).getText().toString());
    }

    @Test
    @Config(qualifiers = "fr")
    public void theSystemLanguageFollowsAFrenchDevice() throws Exception {
        // The app starts with the "system" entry stored; texts built on the app's own context
        // (notifications, toasts) are French as the screens are.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 0 is the system entry.
        assertEquals(0, Settings.getLanguageIndex());
        assertEquals("Partout", main.getString(R.string.anywhere));
        // The application context must resolve the French string too, not only the activity.
        assertEquals("Partout", main.getApplicationContext().getString(R.string.anywhere));
    }

    static boolean isLight(Activity activity) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, the boolean attribute ends up in data, and any non-zero value
        // counts as true.
        activity.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
        return value.data != 0;
    }

    @Test
    public void moreTabShowsTheProfileCardAndOpensEachEntry() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View more = MoreFragment.instance.getView();
        // As a guest the card reads Anonymous, and tapping it opens the login screen.
        assertEquals("Anonymous", ((TextView) more.findViewById(R.id.text_username)).getText().toString());
        more.findViewById(R.id.card_profile).performClick();
        assertTrue(next(main, LoginActivity.class) != null);

        User alice = signIn("alice", "alicepass");
        // The tab is redrawn by calling updateUi by hand after signIn, before its name is read.
        MoreFragment.instance.updateUi();
        assertEquals("Alice Martin", ((TextView) more.findViewById(R.id.text_username)).getText().toString());
        more.findViewById(R.id.card_profile).performClick();
        // Signed in, the same card opens the user's own profile with the user's id as the id
        // extra; the default of -1 makes a missing extra fail the check.
        assertEquals(alice.id.intValue(), next(main, ProfileActivity.class).getIntExtra("id", -1));

        RecyclerView list = more.findViewById(R.id.recyclerView);
        // One entry per More row, in adapter order; null marks a row that is expected to open
        // nothing.
        Class<?>[] opens = {SearchUsersActivity.class, FavouritesPostsActivity.class, LostPetsActivity.class,
                FoundPetsActivity.class, HistoryPostsActivity.class, null, null, null, null};
        assertEquals(opens.length, list.getAdapter().getItemCount());
        for (int i = 0; i < opens.length; i++) {
            // Every row is created with view type 0, so the test relies on all More rows sharing
            // one layout.
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, i);
            row.itemView.findViewById(R.id.card).performClick();
            if (opens[i] != null) {
                assertTrue(opens[i].getSimpleName(), next(main, opens[i]) != null);
            } else {
                // A row that opens nothing shows the not-available toast and is drawn at half
                // opacity, checked within 0.01.
                assertEquals("Not available yet", ShadowToast.getTextOfLatestToast());
                assertEquals(0.5f, row.itemView.getAlpha(), 0.01);
            }
        }
    }

    @Test
    public void aLinkWithoutAQueryOpensOnlyTheMainScreen() throws Exception {
        // The encoded inner link has a path but no query. After idling, no PostActivity may have
        // been started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://links.example/?link=" + Uri.encode("https://adoptini.example/app")))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, next(main, PostActivity.class));
    }

    @Test
    public void feedShowsANativeAdWhoseNoticeExplainsWhyAds() throws Exception {
        publish(this, "alice", "alicepass", "First cat", "alger");
        publish(this, "alice", "alicepass", "Second cat", "alger");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With two posts the ad comes third. feed reads R.id.title, so the ad row adds its test
        // headline as a title.
        waitFor(() -> feed().equals(Arrays.asList("Second cat", "First cat", TestNativeAd.HEADLINE)));

        RecyclerView list = MainFragment.instance.getView().findViewById(R.id.recyclerView);
        // Position 2 is bound with its own view type, so the ad layout with its notice text is
        // created.
        RecyclerView.ViewHolder ad = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(2));
        list.getAdapter().bindViewHolder(ad, 2);
        ad.itemView.findViewById(R.id.text_notice).performClick();
        Intent dialog = next(main, CustomDialog.class);
        CustomDialog shown = Robolectric.buildActivity(CustomDialog.class, dialog).setup().get();
        assertEquals("Why ads?", ((TextView) shown.findViewById(R.id.title)).getText().toString());
        assertEquals(main.getString(R.string.why_ads_desc),
                ((TextView) shown.findViewById(R.id.description)).getText().toString());
        // The why-ads dialog offers only OK; its cancel button is hidden.
        assertEquals(View.GONE, shown.findViewById(R.id.btn_cancel).getVisibility());
        shown.findViewById(R.id.btn_ok).findViewById(R.id.card).performClick();
        assertTrue(shown.isFinishing());
    }

    @Test
    public void chatListShowsANativeAdAfterTheSecondChat() throws Exception {
        int first = publish(this, "alice", "alicepass", "First cat", "alger");
        int second = publish(this, "alice", "alicepass", "Second cat", "alger");
        for (int post : new int[]{first, second}) {
            // The app session still belongs to the moderator after publish, so the moderator opens
            // one chat on each post.
            appSession().startChat(post, "Hello");
        }
        // After signing in as the posts' owner, both chats list the moderator's name.
        signIn("alice", "alicepass");
        // The in-memory chat cache is static and would carry another test's chats into this one.
        classes.ChatsManager.chats.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until the all-chats fragment exists and has at least three rows with a name, then
        // checks the first three: two chats followed by the ad.
        waitFor(() -> ChatsFragment.all_instance != null && rows(ChatsFragment.all_instance.getView()
                .findViewById(R.id.recyclerView), R.id.text_username).size() >= 3);
        List<String> chats = rows(ChatsFragment.all_instance.getView().findViewById(R.id.recyclerView), R.id.text_username);
        assertEquals(Arrays.asList("Mod Erator", "Mod Erator", TestNativeAd.HEADLINE), chats.subList(0, 3));
    }

    @Test
    public void appOpenManagerShowsNoAdOnTheMainScreen() throws Exception {
        // The manager is built directly on the application instance.
        AppOpenManager manager = new AppOpenManager((App) RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // As it is, no screen is listed for app-open ads: coming to the foreground asks for none.
        manager.onStart();
        assertFalse(manager.isAdAvailable());
        // Asked directly, the request gets no fill, so there is still no ad to show.
        manager.showAdIfAvailable();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isAdAvailable());
        // The attempt to show an ad must leave the main screen open.
        assertFalse(main.isFinishing());
    }
}
