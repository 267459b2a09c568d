/*
 * Robolectric tests that drive ProfileActivity and the screens started from it (bottom picker,
 * report dialog, followers lists, user search, trusted users, QR share) against the stub backend.
 * Each test signs in through AppTest's helpers, and that choice decides whose view the app shows.
 * The tests assume the seeded accounts are profile 1 for the moderator and profile 2 for alice,
 * with the first added account taking id 3. The helpers chain together: open waits for a profile
 * to load, started drains the activity's started-intent queue until a match appears, pick replays
 * that intent into a real BottomPickerActivity and clicks a row, and row waits for RecyclerView
 * holders. Started activities are never launched automatically, so each test builds them from the
 * captured intent.
 */
package com.velbetra.adoptini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.Map;

import javax.imageio.ImageIO;

import dialogs.BottomPickerActivity;
import dialogs.ReportProfileActivity;

/** Viewing profiles and the jobs started from them: follow, share, report, lists, search, QR, moderation. */
public class ProfileTest extends AppTest {

    // ---------------------------------------------------------------- helpers

    static byte[] png() throws Exception {
        // Encodes a blank 60×40 RGB image as PNG bytes in memory, giving newPost a valid picture
        // without any file on disk.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    static ProfileActivity open(int id) throws Exception {
        // setup() runs the lifecycle up to resume, but the profile arrives asynchronously, so
        // callers only get the activity once loaded_user has been filled.
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("id", id)).setup().get();
        waitFor(() -> a.loaded_user != null);
        return a;
    }

    static String text(View v, int id) {
        // The cast is unchecked, so the id must name a TextView inside v; an id that is absent
        // makes findViewById return null and getText throw.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Waits for the activity to start an activity of the given class (or action), skipping others. */
    static Intent started(Activity from, String name) throws Exception {
        // A one-element array lets the lambda hand back the match, since a lambda may only capture
        // effectively final locals.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            // Each getNextStartedActivity call removes that intent from the shadow's queue, so
            // non-matching intents are consumed and a later started() call cannot see them.
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                // Matches an implicit intent by action (such as ACTION_CHOOSER) or an explicit one
                // by component class name; && binds tighter than ||, so the null check guards only
                // the component test.
                if (name.equals(i.getAction()) || i.getComponent() != null && name.equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            // When the queue runs dry without a match, returning false makes waitFor poll again,
            // which catches intents started later by asynchronous callbacks.
            return false;
        });
        return found[0];
    }

    /** Picks the item with this text in the BottomPickerActivity the activity starts. */
    static void pick(Activity from, String value) throws Exception {
        Intent intent = started(from, BottomPickerActivity.class.getName());
        // The captured intent is replayed into a new picker so its real adapter and click handlers
        // run.
        BottomPickerActivity picker = Robolectric.buildActivity(BottomPickerActivity.class, intent).setup().get();
        ListView list = picker.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter rather than taken from laid-out children,
            // so items beyond the visible area are still found and clicked.
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, R.id.text_value).equals(value)) {
                row.performClick();
                return;
            }
        }
        // Reaching the end without a match fails the test and names the missing item.
        throw new AssertionError("no item " + value);
    }

    /** Waits for the list's row at this position to show the view with this id; returns the row. */
    static View row(RecyclerView list, int position, int id) throws Exception {
        // The helper waits for both the holder and the view id inside it, because a position can
        // first hold a different layout, such as the empty-state row with text_follow.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null
                && list.findViewHolderForAdapterPosition(position).itemView.findViewById(id) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Delivers the pushes queued for this install as FCM does, from a background thread. */
    static void deliverPushes(backend.StubBackend backend) throws Exception {
        MyFirebaseMessagingService.messageNotifs = null; // its notification manager belongs to an earlier test's app
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        for (Map<String, String> payload : backend.takePushes(FirebaseMessaging.TOKEN)) {
            // Each payload runs on its own thread and is joined before the next one starts, so
            // pushes are handled one at a time in queue order, off the main thread.
            Thread t = new Thread(() -> service.onMessageReceived(new RemoteMessage(payload)));
            t.start();
            t.join();
        }
        // Work the service posted to the main looper runs only when the looper is idled, so
        // session and UI changes are visible after this.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void viewProfileShowsBadgesCountsMemberSinceAndNoEditButtons() throws Exception {
        signIn("alice", "alicepass");
        // alice follows profile 1 before it opens, so the loaded follower count is 1 and the
        // button reads Following.
        appSession().call("follow_user", new JSONObject().put("profile_id", 1));
        ProfileActivity a = open(1);

        assertEquals("Mod Erator", a.text_username.getText().toString());
        assertEquals("@moderator", a.text_profile_username.getText().toString());
        assertEquals(View.VISIBLE, a.badge_trusted.getVisibility());
        assertEquals(View.GONE, a.badge_vet.getVisibility());
        assertEquals("1", a.text_followers.getText().toString());
        assertEquals("0", a.text_following.getText().toString());
        assertEquals("0", a.text_posts.getText().toString());
        assertTrue(a.text_joined.getText().toString().startsWith(a.getString(R.string.member_since) + " "));
        assertEquals(a.getString(R.string.Following), text(a.btn_follow, R.id.text));
        // Neither edit button nor the moderator tools are shown to a plain user viewing someone
        // else's profile.
        assertEquals(View.GONE, a.btn_edit_profile.getVisibility());
        assertEquals(View.GONE, a.btn_edit_contact.getVisibility());
        assertEquals(View.GONE, a.panel_mods_tools.getVisibility());
        // Private contacts of another user stay hidden.
        assertEquals("(" + a.getString(R.string.Private) + ")", a.text_contact_me_public.getText().toString());
        assertEquals(a.getString(R.string.Contact_methods_are_hidden), a.text_contacts_privat.getText().toString());

        // An unknown id is answered "does_not_exist".
        Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("id", 99)).setup();
        // Only the toast is checked, by polling, because the failure answer arrives
        // asynchronously.
        waitFor(() -> "failed to load".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void contactsFollowThePrivacyRuleAndOpenTheirApps() throws Exception {
        backend.addAccount("bob", "bobpass", "Bob Stone", false);
        // Every signIn switches the app session, so each call below acts as whoever signed in
        // last.
        signIn("alice", "alicepass");
        // The same JSONObject is reused later with only the flag flipped, so all five contact
        // values stay identical between the two updates.
        JSONObject contacts = new JSONObject().put("phone", "213551234567").put("whatsapp", "213661234567")
                .put("telegram", "alice_cat").put("instagram", "alice.cat")
                .put("facebook", "https://www.facebook.com/alice").put("public_contact_methods", false);
        appSession().call("update_profile_contacts", contacts);
        signIn("bob", "bobpass");
        ProfileActivity hidden = open(2);
        // Without any sharing, bob sees an empty contacts list together with the privacy notice.
        assertEquals(0, hidden.listview_contacts.getAdapter().getCount());
        assertEquals(View.VISIBLE, hidden.text_contacts_privat.getVisibility());

        // Private contacts that alice shared with bob in a chat show to him.
        signIn("alice", "alicepass");
        JSONObject post = new JSONObject().put("title", "Mimi").put("breed_id", 1).put("color_id", 1).put("sex", "female");
        int postId = appSession().newPost(post, null, png(), 1);
        signIn("moderator", "secret123");
        // The moderator approves alice's post before bob starts a chat on it.
        appSession().call("approve_post", new JSONObject().put("post_id", postId));
        signIn("bob", "bobpass");
        int chat = appSession().startChat(postId, "hi");
        signIn("alice", "alicepass");
        // The message carries only the sharing flag and no text; after it, bob sees all five
        // private contacts with the shared notice.
        appSession().call("send_message", new JSONObject().put("chat_id", chat).put("is_shared_contact_methods", true));
        signIn("bob", "bobpass");
        ProfileActivity shared = open(2);
        assertEquals(shared.getString(R.string.contact_methods_shared), shared.text_contacts_privat.getText().toString());
        assertEquals(5, shared.listview_contacts.getAdapter().getCount());

        signIn("alice", "alicepass");
        // put mutates the same object and returns it, so the request now differs only in
        // public_contact_methods.
        appSession().call("update_profile_contacts", contacts.put("public_contact_methods", true));
        signIn("bob", "bobpass");
        ProfileActivity a = open(2);
        assertEquals("(" + a.getString(R.string.Public) + ")", a.text_contact_me_public.getText().toString());
        assertEquals(View.GONE, a.text_contacts_privat.getVisibility());
        ListView list = a.listview_contacts;
        assertEquals(5, list.getAdapter().getCount());
        // The expected order (phone, facebook, telegram, whatsapp, instagram) is the app's list
        // order, not the insertion order; bare numbers gain a "+" and handles become t.me, wa.me
        // and instagram.com links.
        String[] expected = {"tel:+213551234567", "https://www.facebook.com/alice", "https://t.me/alice_cat",
                "https://wa.me/+213661234567", "https://www.instagram.com/alice.cat"};
        for (int i = 0; i < expected.length; i++) {
            list.getAdapter().getView(i, null, list).findViewById(R.id.card).performClick();
            // The intent is read right after each click, so the queue holds only that click's
            // intent.
            Intent intent = shadowOf(a).getNextStartedActivity();
            // Only the phone row, at index 0, dials; every other row opens a view intent.
            assertEquals(i == 0 ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, intent.getAction());
            assertEquals(expected[i], intent.getData().toString());
        }
    }

    @Test
    public void followAndUnfollowUpdateTheButtonAndTheCount() throws Exception {
        ProfileActivity anonymous = open(1);
        // No one is signed in here, so following is refused with a toast.
        anonymous.btn_follow.findViewById(R.id.card).performClick();
        assertEquals(anonymous.getString(R.string.Login_to_follow), ShadowToast.getTextOfLatestToast());

        signIn("alice", "alicepass");
        ProfileActivity a = open(1);
        assertEquals(a.getString(R.string.Follow), text(a.btn_follow, R.id.text));
        a.btn_follow.findViewById(R.id.card).performClick();
        // The follow call is asynchronous, so the test polls for the label before it checks the
        // count.
        waitFor(() -> text(a.btn_follow, R.id.text).equals(a.getString(R.string.Following)));
        assertEquals("1", a.text_followers.getText().toString());

        a.btn_follow.findViewById(R.id.card).performClick();
        // When the user already follows, tapping opens a picker instead of unfollowing at once,
        // and choosing Unfollow confirms.
        pick(a, a.getString(R.string.Unfollow));
        waitFor(() -> text(a.btn_follow, R.id.text).equals(a.getString(R.string.Follow)));
        assertEquals("0", a.text_followers.getText().toString());
        // A fresh activity reloads from the backend, which shows the unfollow was stored and not
        // only reflected locally.
        assertEquals("0", open(1).text_followers.getText().toString());
    }

    @Test
    public void shareProfileHandsTheShortLinkToTheShareSheet() throws Exception {
        ProfileActivity a = open(1);
        a.btn_more.performClick();
        pick(a, a.getString(R.string.Share_this_profile));
        // The share sheet arrives as ACTION_CHOOSER with the real ACTION_SEND intent in
        // EXTRA_INTENT.
        Intent chooser = started(a, Intent.ACTION_CHOOSER);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith("https://links.example/?link="));
        // The link parameter is URL-encoded, so it is decoded before its ending "profileid=1" is
        // checked.
        assertTrue(link, java.net.URLDecoder.decode(link, "UTF-8").endsWith("profileid=1"));
    }

    @Test
    public void reportProfileWithAReason() throws Exception {
        ProfileActivity anonymous = open(2);
        anonymous.btn_more.performClick();
        pick(anonymous, anonymous.getString(R.string.Report_this_profile));
        // An anonymous user picking Report gets a login toast.
        assertEquals(anonymous.getString(R.string.Login_to_report), ShadowToast.getTextOfLatestToast());

        backend.addAccount("bob", "bobpass", "Bob Stone", false);
        signIn("bob", "bobpass");
        ProfileActivity a = open(2);
        a.btn_more.performClick();
        pick(a, a.getString(R.string.Report_this_profile));
        Intent intent = started(a, ReportProfileActivity.class.getName());
        // The default of -1 makes a missing id extra fail the assertion instead of passing as 0.
        assertEquals(2, intent.getIntExtra("id", -1));
        ReportProfileActivity report = Robolectric.buildActivity(ReportProfileActivity.class, intent).setup().get();
        // The loading overlay hides once the report reasons have arrived; clicking earlier would
        // act on an empty form.
        waitFor(() -> report.findViewById(R.id.panel_loading_overlay).getVisibility() == View.GONE);
        ((TextView) report.findViewById(R.id.text_description)).setText("fake account");
        report.findViewById(R.id.btn_ok).findViewById(R.id.card).performClick();
        // The dialog finishes itself after a successful submit, so isFinishing marks the request
        // as done.
        waitFor(report::isFinishing);
        assertEquals(a.getString(R.string.Profile_reported), ShadowToast.getTextOfLatestToast());
        JSONObject reasons = appSession().call("get_report_profile_reasons");
        // profiles_assigned_to of 1 on the first reason shows the report was recorded under that
        // reason.
        assertEquals(1, reasons.getJSONArray("reasons").getJSONObject(0).getInt("profiles_assigned_to"));

        // Reporting a moderator is answered "report_admin".
        ReportProfileActivity admin = Robolectric.buildActivity(ReportProfileActivity.class,
                new Intent().putExtra("id", 1)).setup().get();
        waitFor(() -> admin.findViewById(R.id.panel_loading_overlay).getVisibility() == View.GONE);
        admin.findViewById(R.id.btn_ok).findViewById(R.id.card).performClick();
        waitFor(admin::isFinishing);
        // For this case the app shows a ":)" toast and still closes the dialog.
        assertEquals(":)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportOrShareAProfileThatFailedToLoad() throws Exception {
        signIn("alice", "alicepass");
        // Id 99 never loads, so loaded_user stays empty and open() cannot be used here.
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("id", 99)).setup().get();
        waitFor(() -> "failed to load".equals(ShadowToast.getTextOfLatestToast()));
        a.btn_more.performClick();
        // No assertion follows the share pick; the test checks that it completes and that the menu
        // still works afterwards.
        pick(a, a.getString(R.string.Share_this_profile));
        a.btn_more.performClick();
        pick(a, a.getString(R.string.Report_this_profile));
        // Report still takes its id from the intent, so the unloaded profile's id 99 is passed on.
        assertEquals(99, started(a, ReportProfileActivity.class.getName()).getIntExtra("id", -1));
    }

    @Test
    public void followersAndFollowingListsOpenFromTheOwnProfile() throws Exception {
        backend.addAccount("bob", "bobpass", "Bob Stone", false);
        signIn("bob", "bobpass");
        // bob follows alice, giving her one follower; alice then opens her own profile.
        appSession().call("follow_user", new JSONObject().put("profile_id", 2));
        signIn("alice", "alicepass");
        ProfileActivity a = open(2);

        a.panel_followers.performClick();
        Intent intent = started(a, FollowersActivity.class.getName());
        FollowersActivity followers = Robolectric.buildActivity(FollowersActivity.class, intent).setup().get();
        assertEquals(a.getString(R.string.Followers), followers.title.getText().toString());
        // Position 0 is awaited with the user-row layout, because the list loads asynchronously.
        View bob = row(followers.recyclerView, 0, R.id.text_username);
        assertEquals("Bob Stone", text(bob, R.id.text_username));
        assertEquals("@bob", text(bob, R.id.text_profile_username));
        bob.findViewById(R.id.card).performClick();
        // bob is the third account after the moderator (1) and alice (2), so his row opens profile
        // 3.
        assertEquals(3, started(followers, ProfileActivity.class.getName()).getExtras().getInt("id"));

        a.panel_following.performClick();
        FollowersActivity following = Robolectric.buildActivity(FollowersActivity.class,
                started(a, FollowersActivity.class.getName())).setup().get();
        assertEquals(a.getString(R.string.Following), following.title.getText().toString());
        // alice follows no one, so position 0 holds the empty-state row with text_follow instead
        // of a user row.
        View empty = row(following.recyclerView, 0, R.id.text_follow);
        assertEquals(a.getString(R.string.You_are_not_following_anyone_yet), text(empty, R.id.text_follow));
    }

    @Test
    public void aReusedFollowerRowShowsTheDefaultPictureOfAUserWithNone() throws Exception {
        // Two new accounts each follow profile 2, alice, so her followers list has two rows.
        Other.add(backend, "bob", "Bob Stone").call("follow_user", new JSONObject().put("profile_id", 2));
        Other.add(backend, "carol", "Carol Day").call("follow_user", new JSONObject().put("profile_id", 2));
        signIn("alice", "alicepass");
        // No id extra is passed; the list shown is that of the signed-in alice, and the two
        // followers appear at positions 0 and 1.
        FollowersActivity a = Robolectric.buildActivity(FollowersActivity.class, new Intent().putExtra("get_followers", true)).setup().get();
        RecyclerView.ViewHolder first = a.recyclerView.getChildViewHolder(row(a.recyclerView, 0, R.id.text_username));
        RecyclerView.ViewHolder second = a.recyclerView.getChildViewHolder(row(a.recyclerView, 1, R.id.text_username));
        // An empty picture string stands for a user without a picture.
        a.users.get(1).picture = "";
        Picasso.get().invalidate(a.users.get(0).picture); // the first user's picture is not in memory yet

        // the second row's holder is bound to the first user, and back before the picture came
        RecyclerView.Adapter adapter = a.recyclerView.getAdapter();
        adapter.bindViewHolder(second, 0);
        // The first holder is bound to user 0 again, so its picture load is still wanted.
        adapter.bindViewHolder(first, 0);
        // The second holder now shows user 1 with no picture, so an earlier load for user 0 must
        // not land in it.
        adapter.bindViewHolder(second, 1);
        ImageView loaded = first.itemView.findViewById(R.id.image_profile), none = second.itemView.findViewById(R.id.image_profile);
        // The first holder eventually shows a drawable other than the default resource, meaning
        // the picture arrived.
        waitFor(() -> shadowOf(loaded.getDrawable()).getCreatedFromResId() != R.drawable.image_profile);
        // The second holder keeps the default resource despite the earlier bind to user 0.
        assertEquals(R.drawable.image_profile, shadowOf(none.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aPullWhileTheListLoadsStopsItsSpinner() throws Exception {
        signIn("alice", "alicepass");
        // Port 0 picks a free port; the socket never accepts, so requests to it hang.
        ServerSocket silent = new ServerSocket(0);
        // Pointing Network.host at the silent socket keeps the followers load pending.
        Network.host = "http://127.0.0.1:" + silent.getLocalPort();
        FollowersActivity followers = Robolectric.buildActivity(FollowersActivity.class,
                new Intent().putExtra("get_followers", true)).setup().get();
        // The gesture shows the spinner, then calls the listener.
        SwipeRefreshLayout swipe = followers.SwipeRefreshLayout;
        swipe.setRefreshing(true);
        // ChatTest.pull performs the swipe on the window's decor view while the first load is
        // still hanging.
        ChatTest.pull(followers.getWindow().getDecorView());
        // Closing the socket makes the hanging requests fail, which ends loading.
        silent.close();
        waitFor(() -> !followers.loading);
        // The spinner is cleared even though the load failed.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void searchUsersByNameAndType() throws Exception {
        SearchUsersActivity a = Robolectric.buildActivity(SearchUsersActivity.class).setup().get();
        a.edittext_search.setText("martin");
        a.findViewById(R.id.btn_search).performClick();
        View alice = row(a.recyclerView, 0, R.id.text_username);
        assertEquals("Alice Martin", text(alice, R.id.text_username));
        // Only alice matches "martin", so the list has a single entry.
        assertEquals(1, a.users.size());
        alice.findViewById(R.id.card).performClick();
        assertEquals(2, started(a, ProfileActivity.class.getName()).getExtras().getInt("id"));

        // The "Veterinarians" tab has no such user: the nothing-found row shows.
        ((ViewGroup) a.holder_tabs.getChildAt(2)).findViewById(R.id.card).performClick();
        // The nothing-found placeholder is a single list item flagged nothing_found, not an empty
        // list.
        waitFor(() -> a.users.size() == 1 && a.users.get(0).nothing_found);
        
    }

    @Test
    public void anEmptySearchLeavesPullToRefreshWorking() throws Exception {
        SearchUsersActivity a = Robolectric.buildActivity(SearchUsersActivity.class).setup().get();
        // Search is clicked with an empty query.
        a.findViewById(R.id.btn_search).performClick();
        assertTrue(a.SwipeRefreshLayout.isEnabled());
        a.SwipeRefreshLayout.setRefreshing(true); // a pull shows the spinner, then runs the listener
        // The refresh listener must stop the spinner that setRefreshing started, even after an
        // empty search.
        PostTest.pullToRefresh(a.SwipeRefreshLayout);
        assertFalse(a.SwipeRefreshLayout.isRefreshing());
    }

    @Test
    public void trustedUsersRowOpensTheProfile() throws Exception {
        TrustedActivity a = Robolectric.buildActivity(TrustedActivity.class).setup().get();
        // The moderator is the first row of the trusted list and carries the trusted badge.
        View mod = row(a.recyclerView, 0, R.id.text_username);
        assertEquals("Mod Erator", text(mod, R.id.text_username));
        assertEquals(View.VISIBLE, mod.findViewById(R.id.badge_trusted).getVisibility());
        mod.findViewById(R.id.card).performClick();
        assertEquals(1, started(a, ProfileActivity.class.getName()).getExtras().getInt("id"));
    }

    @Test
    public void profileQrCodeScreen() throws Exception {
        // The screen gets the username, id and picture URL as extras instead of loading the
        // profile.
        Intent intent = new Intent().putExtra("username", "alice").putExtra("id", 2)
                .putExtra("picture", backend.url() + "/media/avatars/2.png");
        ShareProfileActivity a = Robolectric.buildActivity(ShareProfileActivity.class, intent).setup().get();
        assertEquals("@alice", text(a.getWindow().getDecorView(), R.id.text_username));
        // The progress view hides once loading finishes, and a QR drawable must be set by then.
        waitFor(() -> a.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertNotNull(((ImageView) a.findViewById(R.id.qrcode)).getDrawable());
        a.findViewById(R.id.btn_scan).performClick();
        // Scanning only shows a not-available toast.
        assertEquals(a.getString(R.string.not_available_yet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moderatorSuspendsAndReactivatesAProfile() throws Exception {
        // The returned User is kept so the session can be switched back to alice without signing
        // in again.
        User alice = signIn("alice", "alicepass");
        // Registering FirebaseMessaging.TOKEN makes the backend queue alice's pushes for this
        // install.
        appSession().call("update_fcm_token", new JSONObject().put("token", FirebaseMessaging.TOKEN));
        signIn("moderator", "secret123");
        ProfileActivity a = open(2);
        assertEquals(View.VISIBLE, a.panel_mods_tools.getVisibility());

        a.btn_suspend.findViewById(R.id.card).performClick();
        waitFor(() -> "done".equals(ShadowToast.getTextOfLatestToast()));
        // The session is set back to alice so the suspend push, addressed to her, applies to the
        // current user.
        Session.SetUser(alice);
        deliverPushes(backend);
        assertTrue(Session.currentuser.suspended);

        // The toast is reset so the next waitFor cannot match the earlier "done".
        ShadowToast.reset();
        a.btn_activate.findViewById(R.id.card).performClick();
        waitFor(() -> "done".equals(ShadowToast.getTextOfLatestToast()));
        deliverPushes(backend);
        assertFalse(Session.currentuser.suspended);
    }
}
