/*
 * Robolectric tests for the notifications tab: each test drives a live test backend through extra
 * accounts, then reads the fragment's private item list and views. The fragment is reached through
 * the static NotifsFragment.instance. NotifsManager.notifs and ChatsManager.chats are static too,
 * so they are emptied before and after every test to keep one test's entries out of the next. Rows
 * are found by notification type, scrolled into view until a holder is bound, and tapped to
 * capture the Intent they start. The tests cover targets and read marks, merging of pushed
 * notifications, and load failure, retry, pull to refresh, seen marks and the per-user cache.
 */
package com.velbetra.adoptini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

import Fragments.NotifsFragment;
import classes.ChatsManager;
import classes.Notif_info;
import classes.NotifsManager;

/** The notifications tab: list, targets and read marks, refresh, retry, seen badge, cache. */
public class NotifsTest extends AppTest {

    Other moderator;
    Other bob;
    Other alice;

    @Before
    public void users() throws Exception {
        // Caches are cleared here as well as in @After, so the first test also starts with empty
        // static lists.
        clearCaches();
        moderator = new Other(backend, "moderator", "secret123");
        bob = Other.add(backend, "bobby", "Bob Stone");
        alice = new Other(backend, "alice", "alicepass");
    }

    @After
    public void clearCaches() {
        ChatsManager.chats.clear();
        NotifsManager.notifs.clear();
    }

    /**
     * Reads the fragment's private "items" list by field name; the fragment's static instance must
     * be set first, which is why waits check it before calling this.
     */
    static ArrayList<Notif_info> items() throws Exception {
        return ChatTest.field(NotifsFragment.instance, "items");
    }

    static <T extends View> T panel(int id) {
        return NotifsFragment.instance.getView().findViewById(id);
    }

    JSONArray backendNotifs() throws Exception {
        return alice.call("get_notifications").getJSONArray("data");
    }

    /**
     * Returns the first row whose type matches, or -1; callers only ask for types they expect in
     * the list.
     */
    int indexOf(String type) throws Exception {
        for (int i = 0; i < items().size(); i++) {
            if (items().get(i).type.equals(type)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps a row; answers the screen it starts. */
    Intent open(MainActivity main, String type) throws Exception {
        // A RecyclerView binds holders only for laid-out rows, so the row is scrolled to and its
        // holder waited for before reading its views.
        RecyclerView list = panel(R.id.recyclerView);
        int position = indexOf(type);
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        row.findViewById(R.id.container).performClick();
        // The row's unread marker is hidden at once on tap; the backend read flag follows later,
        // as the test below waits for.
        assertEquals(View.GONE, row.findViewById(R.id.panel_read).getVisibility());
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void notificationsListAndOpenTheirTargets() throws Exception {
        int post = alice.newPost("Mine", moderator);
        bob.call("like_post", new JSONObject().put("post_id", post));
        bob.call("follow_user", new JSONObject().put("profile_id", alice.id));
        alice.call("report_profile", new JSONObject().put("profile_id", bob.id).put("report_reason_id", 1).put("description", ""));
        moderator.call("suspend_profile", new JSONObject().put("profile_id", alice.id));
        moderator.call("reactivate_profile", new JSONObject().put("profile_id", alice.id));
        User me = signIn("alice", "alicepass");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The null check comes first because items() dereferences the static fragment instance,
        // and the && short-circuits until it exists.
        waitFor(() -> NotifsFragment.instance != null && items().size() == 7);
        assertEquals("reactivated", items().get(0).type);
        assertEquals(View.GONE, panel(R.id.panel_no_notifs).getVisibility());

        RecyclerView list = panel(R.id.recyclerView);
        int follow = indexOf("follow");
        list.scrollToPosition(follow);
        waitFor(() -> list.findViewHolderForAdapterPosition(follow) != null);
        TextView followText = list.findViewHolderForAdapterPosition(follow).itemView.findViewById(R.id.text_title);
        // The follow row's title is the follower's username followed by the localized "started
        // following you" string.
        assertEquals("bobby " + main.getString(R.string.started_following_you), followText.getText().toString());

        Intent liked = open(main, "liked");
        assertEquals(PostActivity.class.getName(), liked.getComponent().getClassName());
        assertEquals(post, liked.getIntExtra("id", -1));
        Intent followed = open(main, "follow");
        assertEquals(ProfileActivity.class.getName(), followed.getComponent().getClassName());
        assertEquals((int) me.id, followed.getIntExtra("id", -1));
        Intent reported = open(main, "report_submitted");
        // A report_submitted row opens the reported profile, so its extra carries the second
        // user's id.
        assertEquals(bob.id, reported.getIntExtra("id", -1));
        Intent terms = open(main, "reactivated");
        assertEquals(Network.host + "/terms", terms.getDataString());

        // Each opened one is marked read on the backend (after the app's one second delay).
        waitFor(() -> {
            int read = 0;
            for (int i = 0; i < backendNotifs().length(); i++) {
                read += backendNotifs().getJSONObject(i).getBoolean("read") ? 1 : 0;
            }
            // Four rows were opened (liked, follow, report_submitted, reactivated), so exactly
            // four of the seven backend entries must be read.
            return read == 4;
        });
    }

    @Test
    public void anotherNotificationOnALikedPostKeepsTheLike() throws Exception {
        int post = alice.newPost("Mine", moderator);
        signIn("alice", "alicepass");
        // Registering the FCM token on the app's session makes backend actions for this user
        // produce pushes that the test can deliver.
        appSession().call("update_fcm_token", new JSONObject().put("token", FirebaseMessaging.TOKEN));
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> NotifsFragment.instance != null && items().size() == 2);
        bob.call("like_post", new JSONObject().put("post_id", post));
        // Delivering the pushes after each action updates the list without a refresh.
        ProfileTest.deliverPushes(backend);
        moderator.call("decline_post", new JSONObject().put("post_id", post));
        ProfileTest.deliverPushes(backend);
        // Only likes on a post are merged into one entry; the decline is listed beside the like.
        assertEquals("declined", items().get(0).type);
        assertEquals("liked", items().get(1).type);
        // The static NotifsManager list must match the fragment's list, position by position.
        assertEquals("liked", NotifsManager.notifs.get(1).type);
    }

    @Test
    public void notificationsRetryRefreshMarkSeenAndStayCachedPerUser() throws Exception {
        alice.newPost("Mine", moderator);
        User me = signIn("alice", "alicepass");
        // The real host is kept so it can be restored after requests are pointed at a local port
        // where nothing answers.
        String host = Network.host;
        Network.host = "http://127.0.0.1:1";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> NotifsFragment.instance != null && panel(R.id.panel_failed_to_load).getVisibility() == View.VISIBLE);

        Network.host = host;
        panel(R.id.btn_reload).performClick();
        waitFor(() -> items().size() == 2);
        // The tab badge shows while any loaded notification is unseen.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_tab_2_notif).getVisibility());

        // Opening the tab marks all seen, here and on the backend.
        main.findViewById(R.id.btn_tab_2).performClick();
        waitFor(() -> backendNotifs().getJSONObject(0).getBoolean("seen") && backendNotifs().getJSONObject(1).getBoolean("seen"));
        assertEquals(View.GONE, main.findViewById(R.id.btn_tab_2_notif).getVisibility());

        bob.call("follow_user", new JSONObject().put("profile_id", alice.id));
        ChatTest.pull(NotifsFragment.instance.getView());
        waitFor(() -> items().size() == 3);
        assertEquals("follow", items().get(0).type);
        // The newly pulled follow is unseen, so the badge comes back even though the tab was
        // opened before.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_tab_2_notif).getVisibility());
        // The cache lives in a SharedPreferences file named after the user id, so another account
        // reads a different file.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("cached_session_" + me.id, 0)
                .getString("notifs", "").contains("\"follow\""));

        // A new start shows the cached list without asking the backend.
        Network.host = "http://127.0.0.1:1";
        // With the host unreachable and the static list emptied, the three items can only come
        // from the stored cache.
        NotifsManager.notifs.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> items().size() == 3);
        assertEquals("follow", items().get(0).type);
        Network.host = host;
    }
}
