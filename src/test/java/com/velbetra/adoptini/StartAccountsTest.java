package com.velbetra.adoptini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Predicate;

import classes.DeepLinking;
import dialogs.CustomDialog;

/** Jobs: app start and session restore, onboarding, log out, update check, shared links, side menu. */
public class StartAccountsTest extends AppTest {

    static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** The main screen as a returning user opens it (past the onboarding). */
    static MainActivity openMain() {
        Settings.mark_not_first_launch();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The next screen the app started for the given class (earlier unrelated starts are skipped). */
    static Intent next(Class<?> screen) {
        return next(i -> i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()));
    }

    static Intent next(String action) {
        return next(i -> action.equals(i.getAction()));
    }

    static Intent next(Predicate<Intent> wanted) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (wanted.test(intent)) {
                return intent;
            }
        }
        throw new AssertionError("not started");
    }

    /** The main screen with its side menu opened by the profile button. */
    static View openMainMenu() {
        openMain().btn_profile.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return MenuFragment.instance.getView();
    }

    /** Opens the app's confirm dialog from its intent and taps one of its two buttons. */
    static void answerDialog(Intent intent, int button) {
        ActivityController<CustomDialog> dialog = Robolectric.buildActivity(CustomDialog.class, intent).setup();
        dialog.get().findViewById(button).findViewById(R.id.card).performClick();
        dialog.pause().stop().destroy();
    }

    @Test
    public void firstLaunchClearsWhatAnEarlierInstallLeft() throws Exception {
        signIn("alice", "alicepass");
        Settings.setInt("selected_wilaya", 5);
        Settings.setInt("launched_times", 7);
        int wilayas = Settings.wilayas.size();

        app().onCreate();

        assertNull(Session.currentuser);
        assertEquals("", app().getSharedPreferences("session", Context.MODE_PRIVATE).getString("user", ""));
        assertEquals(0, Settings.getInt("selected_wilaya", 0));
        assertEquals(1, Settings.getInt("launched_times", 0));
        assertTrue(Settings.is_first_launch());
        assertEquals(wilayas, Settings.wilayas.size());
    }

    @Test
    public void storedUserStaysLoggedInAcrossARestartOnlyWithItsSessionCookie() throws Exception {
        signIn("alice", "alicepass");
        Settings.mark_not_first_launch();

        app().onCreate();
        assertEquals("Alice Martin", Session.currentuser.name);
        assertEquals("Alice Martin", ((TextView) openMainMenu().findViewById(R.id.text_username)).getText().toString());

        app().getSharedPreferences("cookies", Context.MODE_PRIVATE).edit().clear().commit();
        app().onCreate();
        assertNull(Session.currentuser);
        assertEquals("Session expired", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstLaunchShowsOnboardingAndGuestContinues() {
        Robolectric.buildActivity(MainActivity.class).setup();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next(WelcomeActivity.class)).setup().get();

        welcome.findViewById(R.id.btn_continue_as_guest).performClick();

        assertTrue(welcome.isFinishing());
        assertTrue(!Settings.is_first_launch());
    }

    @Test
    public void lastOnboardingPageLogsIn() {
        Robolectric.buildActivity(MainActivity.class).setup();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next(WelcomeActivity.class)).setup().get();
        TextView button = welcome.findViewById(R.id.btn_login);

        button.performClick();
        button.performClick();
        assertEquals(welcome.getString(R.string.login), button.getText().toString());
        assertTrue(!welcome.isFinishing());
        button.performClick();

        assertTrue(welcome.isFinishing());
        assertTrue(!Settings.is_first_launch());
        assertNotNull(next(LoginActivity.class));
    }

    @Test
    public void logoutAfterConfirmClearsTheLocalData() throws Exception {
        User alice = signIn("alice", "alicepass");
        classes.ChatsManager.init(app());
        classes.NotifsManager.init(app());
        app().getSharedPreferences("cached_session_" + alice.id, Context.MODE_PRIVATE).edit()
                .putString("chats", "[]").putString("notifs", "[]").commit();
        View menu = openMainMenu();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btn_logout).getVisibility());

        menu.findViewById(R.id.btn_logout).performClick();
        Intent confirm = next(CustomDialog.class);
        assertEquals(app().getString(R.string.Logout), confirm.getStringExtra("title"));
        answerDialog(confirm, R.id.btn_ok);
        waitFor(() -> Session.currentuser == null);

        assertEquals("", app().getSharedPreferences("session", Context.MODE_PRIVATE).getString("user", "x"));
        assertEquals("", app().getSharedPreferences("cached_session_" + alice.id, Context.MODE_PRIVATE).getString("chats", "x"));
        assertEquals("", app().getSharedPreferences("cached_session_" + alice.id, Context.MODE_PRIVATE).getString("notifs", "x"));
        assertEquals(app().getString(R.string.anonymous), ((TextView) menu.findViewById(R.id.text_username)).getText().toString());
        assertEquals(View.GONE, menu.findViewById(R.id.btn_logout).getVisibility());
    }

    @Test
    public void newerServerVersionShowsTheBadgeAndTheUpdateDialog() throws Exception {
        backend.versionCode = 25;
        MainActivity main = openMain();
        waitFor(() -> main.findViewById(R.id.notif_update).getVisibility() == View.VISIBLE);

        main.findViewById(R.id.image_logo).performClick();
        Intent dialog = next(CustomDialog.class);
        assertEquals(main.getString(R.string.New_update), dialog.getStringExtra("title"));
        answerDialog(dialog, R.id.btn_ok);

        assertEquals("market://details?id=com.velbetra.adoptini", next(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void sameServerVersionLeavesTheLogoOpeningAbout() throws Exception {
        MainActivity main = openMain();
        long answered = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > answered);

        assertEquals(View.GONE, main.findViewById(R.id.notif_update).getVisibility());
        main.findViewById(R.id.image_logo).performClick();
        assertNotNull(next(AboutActivity.class));
    }

    @Test
    public void sharedLinksOpenThePostOrTheProfile() {
        Settings.mark_not_first_launch();
        Uri[] links = new Uri[2];
        DeepLinking.make_post_link(42, "Kitten", "Playful", "http://127.0.0.1/p.png", "",
                task -> links[0] = task.getResult().getShortLink(), e -> { });
        User owner = new User();
        owner.id = 7;
        owner.name = "Owner";
        owner.picture = "http://127.0.0.1/u.png";
        DeepLinking.make_profile_link(owner, task -> links[1] = task.getResult().getShortLink(), e -> { });
        shadowOf(Looper.getMainLooper()).idle();

        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, links[0])).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42, next(PostActivity.class).getIntExtra("id", -1));
        MainActivity.instance.finish();

        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, links[1])).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, next(ProfileActivity.class).getIntExtra("id", -1));
    }

    @Test
    public void sideMenuOpensItsScreensAndTheAdminToolsForModerators() throws Exception {
        User mod = signIn("moderator", "secret123");
        View menu = openMainMenu();
        assertEquals("Mod Erator", ((TextView) menu.findViewById(R.id.text_username)).getText().toString());

        menu.findViewById(R.id.btn_share).performClick();
        Intent share = next(Intent.ACTION_CHOOSER);
        assertEquals(AboutActivity.store_url,
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        menu.findViewById(R.id.btn_feedback).performClick();
        assertEquals("mailto:" + AboutActivity.feedback_mail, next(Intent.ACTION_SENDTO).getDataString());
        menu.findViewById(R.id.btn_terms).performClick();
        assertEquals(backend.url() + "/terms", next(Intent.ACTION_VIEW).getDataString());
        menu.findViewById(R.id.btn_privacy).performClick();
        assertEquals(backend.url() + "/privacy", next(Intent.ACTION_VIEW).getDataString());
        menu.findViewById(R.id.btn_settings).performClick();
        assertNotNull(next(SettingsActivity.class));
        menu.findViewById(R.id.card_profile).performClick();
        assertEquals(mod.id.intValue(), next(ProfileActivity.class).getIntExtra("id", -1));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.panel_moderator).getVisibility());
        menu.findViewById(R.id.btn_approve_posts).performClick();
        assertNotNull(next(AdminActivity.class));
    }

    @Test
    public void sideMenuOffersLoginToGuestsAndNoAdminToolsToUsers() throws Exception {
        View menu = openMainMenu();
        assertEquals(app().getString(R.string.anonymous), ((TextView) menu.findViewById(R.id.text_username)).getText().toString());
        assertEquals(View.GONE, menu.findViewById(R.id.btn_logout).getVisibility());
        menu.findViewById(R.id.card_profile).performClick();
        assertNotNull(next(LoginActivity.class));
        MainActivity.instance.finish();

        signIn("alice", "alicepass");
        menu = openMainMenu();
        assertEquals(View.GONE, menu.findViewById(R.id.panel_moderator).getVisibility());
    }
}
