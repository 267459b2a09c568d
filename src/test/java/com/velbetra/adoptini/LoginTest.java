/*
 * Drives the login screen under Robolectric through its three sign-in routes and checks where each
 * one ends: the session's current user, the name on the side menu and, for the username route, a
 * push token reaching the backend. Each route starts from openLogin, taps a button, answers the
 * intent that tap started with a made-up result, and then waits until the login screen is
 * finishing. Server-side effects are checked through Other clients on the shared backend.
 * pushReaches creates one extra account on its first call and keeps it in the bob field, so later
 * probes in the same test reuse it.
 */
package com.velbetra.adoptini;

import static com.velbetra.adoptini.StartAccountsTest.next;
import static com.velbetra.adoptini.StartAccountsTest.openMainMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import dialogs.CustomDialog;

/** Jobs: log in with Google, Facebook or username and password; the push token reaches the server. */
public class LoginTest extends AppTest {

    @After
    public void forgetFacebook() {
        // AccessToken holds the current token statically, so it is cleared after each test to keep
        // the Facebook test's token from carrying into the next one.
        AccessToken.setCurrentAccessToken(null);
    }

    /** The login screen, opened from the side menu's profile card as a guest opens it. */
    LoginActivity openLogin() {
        // The tap on the profile card only requests the screen; the activity is then built from
        // the intent that tap queued, so it gets the same extras a real launch would.
        openMainMenu().findViewById(R.id.card_profile).performClick();
        return Robolectric.buildActivity(LoginActivity.class, next(LoginActivity.class)).setup().get();
    }

    static String menuName() {
        // Reads the label through the static MenuFragment.instance, so it only makes sense once a
        // main menu has been opened, as openLogin does.
        return ((TextView) MenuFragment.instance.getView().findViewById(R.id.text_username)).getText().toString();
    }

    @Test
    public void googleLoginSavesTheNewUserAndWelcomesThem() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.btn_google).performClick();

        // The Google button starts a sign-in intent found by its action; it is answered with
        // RESULT_OK and an id_token extra, and that same string becomes both the session user's
        // name and the menu label.
        Intent google = next("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        shadowOf(login).receiveResult(google, Activity.RESULT_OK, new Intent().putExtra("id_token", "gina-google"));
        waitFor(login::isFinishing);

        assertEquals("gina-google", Session.currentuser.name);
        assertEquals("gina-google", menuName());
        // Only the Google route is also checked for the welcome CustomDialog, which is matched by
        // its title extra.
        assertEquals(login.getString(R.string.welcome_to_adoptini), next(CustomDialog.class).getStringExtra("title"));
    }

    @Test
    public void facebookLoginSavesTheUser() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.btn_fb).performClick();

        Intent facebook = next("com.facebook.login.LOGIN");
        // Facebook is answered the same way, with an access_token extra instead.
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK, new Intent().putExtra("access_token", "fabien-fb"));
        waitFor(login::isFinishing);

        assertEquals("fabien-fb", Session.currentuser.name);
        assertEquals("fabien-fb", menuName());
    }

    @Test
    public void usernameLoginSavesTheUserClosesBothScreensAndRegistersThePushToken() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.btn_username).performClick();
        // The intent is kept because the login screen started the username screen for a result,
        // and that result is handed back to it further down.
        Intent request = next(LoginUsernameActivity.class);
        LoginUsernameActivity screen = Robolectric.buildActivity(LoginUsernameActivity.class, request).setup().get();

        ((TextView) screen.findViewById(R.id.text_username)).setText("alice");
        ((TextView) screen.findViewById(R.id.text_password)).setText("alicepass");
        screen.findViewById(R.id.btn_login).performClick();
        waitFor(screen::isFinishing);

        // The username screen only sets RESULT_OK and finishes itself. The login screen closes
        // when it gets that result, so the result is delivered by hand before isFinishing is
        // asserted.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        // The session holds the account's full name, not the username that was typed.
        assertEquals("Alice Martin", Session.currentuser.name);
        assertEquals("Alice Martin", menuName());
        // The id is read once, before waiting, because the condition is checked repeatedly and
        // each check calls pushReaches.
        int alice = Session.currentuser.id;
        waitFor(() -> pushReaches(alice, FirebaseMessaging.TOKEN));
    }

    @Test
    public void usernameLoginChecksTheFieldsAndShowsTheServerRefusals() throws Exception {
        // Built without an intent and without the login screen, because only this screen's checks
        // and the server's refusals are under test.
        LoginUsernameActivity screen = Robolectric.buildActivity(LoginUsernameActivity.class).setup().get();
        String badName = screen.getString(R.string.Please_enter_a_valid_username);
        // The client-side checks come in this order: an empty username, then a password padded
        // with spaces, then a username with consecutive dots.
        assertEquals(badName, tryLogin(screen, "", "alicepass"));
        assertEquals(screen.getString(R.string.Please_enter_a_valid_password), tryLogin(screen, "alice", " 12345 "));
        assertEquals(badName, tryLogin(screen, "ali..ce", "alicepass"));

        // A well-formed but wrong password gets past the client checks, and the server's refusal
        // comes back as a toast.
        assertEquals(screen.getString(R.string.username_or_password_wrong), tryLogin(screen, "alice", "wrongpass"));

        // An account that signed up through Google and only later set a username is refused with
        // the not-available message rather than the wrong-password one.
        Other gary = new Other(backend);
        gary.call("login_with_google", new JSONObject().put("token", "g-9|Gary"));
        gary.call("update_profile_username", new JSONObject().put("username", "garyg"));
        assertEquals(screen.getString(R.string.not_available_yet), tryLogin(screen, "garyg", "anything"));
        // None of the refused attempts may leave a user in the session.
        assertNull(Session.currentuser);
    }

    String tryLogin(LoginUsernameActivity screen, String username, String password) throws Exception {
        // Toasts are reset first, so the wait only ends on this attempt's toast; otherwise an
        // earlier toast would end it at once.
        ShadowToast.reset();
        ((TextView) screen.findViewById(R.id.text_username)).setText(username);
        ((TextView) screen.findViewById(R.id.text_password)).setText(password);
        screen.findViewById(R.id.btn_login).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void newPushTokenIsSentToTheServer() throws Exception {
        User alice = signIn("alice", "alicepass");

        // onNewToken is called directly on a service that Robolectric builds, as the messaging
        // library would call it when the token changes.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-2");

        waitFor(() -> pushReaches(alice.id, "token-2"));
    }

    /**
     * Whether the server now pushes to this token for the user: another user follows them, which
     * queues a push, and unfollows again.
     */
    boolean pushReaches(int userId, String token) throws Exception {
        // JUnit creates a new test instance for each test method, so the field is empty at the
        // start of each test and is filled only on the first probe.
        if (bob == null) {
            bob = Other.add(backend, "bobby", "Bob");
        }
        // Following queues a push for the followed user, and unfollowing undoes the relation, so
        // repeated polls leave no follow behind.
        bob.call("follow_user", new JSONObject().put("profile_id", userId));
        bob.call("unfollow_user", new JSONObject().put("profile_id", userId));
        // The result is true as soon as any push has been queued for that token.
        return !backend.takePushes(token).isEmpty();
    }

    Other bob;
}
