/*
 * Tests of MyFirebaseMessagingService fed with pushes that the stub backend queued for this
 * install, covering message notifications, the chat list and open chat, seen and blocked updates,
 * and activity notifications that change the session. Before each test alice is signed in with her
 * token registered, and she has a chat with a new account bob that holds two messages, "Hello" and
 * "Hi". Other accounts act on the backend directly, and deliver() then replays the resulting
 * pushes. ChatsManager, NotifsManager and the service keep static state, so it is cleared before
 * and after every test.
 */
package com.velbetra.adoptini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import Fragments.ChatsFragment;
import Fragments.NotifsFragment;
import classes.Chat;
import classes.ChatsManager;
import classes.NotifsManager;

/** Pushes from the stub backend reaching MyFirebaseMessagingService, and the message notification. */
public class PushTest extends AppTest {

    /**
     * Account handles that call the backend outside the app's session, used to make pushes for
     * alice.
     */
    Other moderator;
    Other bob;
    /**
     * Id of the alice–bob chat created before each test.
     */
    int chatId;

    @Before
    public void chatWithBob() throws Exception {
        // Cleared first as well, because static state may remain from other test classes.
        clearState();
        moderator = new Other(backend, "moderator", "secret123");
        bob = Other.add(backend, "bobby", "Bob Stone");
        Other alice = new Other(backend, "alice", "alicepass");
        // alice accepts the messaging terms before starting a chat.
        alice.call("update_profile_accepted_terms_messaging");
        // alice starts a chat on bob's new post and bob replies, leaving two messages, as
        // aMessageToTheOpenChatOnlyAddsItThere expects.
        chatId = alice.startChat(bob.newPost("Kitten", moderator), "Hello");
        bob.send(chatId, "Hi");
        signIn("alice", "alicepass");
        // The token the app sends after login (User.update_fcm_token), with the app's session.
        appSession().call("update_fcm_token", new JSONObject().put("token", FirebaseMessaging.TOKEN));
    }

    @After
    public void clearState() {
        // These lists and service fields are static, so they outlive one app instance.
        ChatsManager.chats.clear();
        NotifsManager.notifs.clear();
        MyFirebaseMessagingService.messageNotifs = null;
        MyFirebaseMessagingService.notificationManager = null;
    }

    /** Delivers the backend's queued pushes for this install, each from a background thread as FCM does. */
    int deliver() throws Exception {
        // The queue is taken before the service is set up, and its size is what deliver() returns.
        List<Map<String, String>> pushes = backend.takePushes(FirebaseMessaging.TOKEN);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        for (Map<String, String> payload : pushes) {
            Thread thread = new Thread(() -> service.onMessageReceived(new RemoteMessage(payload)));
            thread.start();
            // The main looper is idled while the handler thread runs, in 20 ms join slices, so
            // work it posts to the main thread runs while it is still going, not only after it
            // ends.
            while (thread.isAlive()) {
                shadowOf(Looper.getMainLooper()).idle();
                thread.join(20);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The count lets tests check that exactly one push followed an action.
        return pushes.size();
    }

    static Notification shown(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow returns the notification posted under this id, or null if none is showing.
        return shadowOf(manager).getNotification(id);
    }

    static Chat listed(int chatId) throws Exception {
        for (Chat c : ChatTest.items(ChatsFragment.all_instance)) {
            if (c.id == chatId) {
                return c;
            }
        }
        // null means the chat is not in the fragment's list.
        return null;
    }

    @Test
    public void aMessagePushNotifiesOpensTheChatAndIsDismissed() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The fragment is created asynchronously, so the test waits for both the instance and the
        // loaded chat.
        waitFor(() -> ChatsFragment.all_instance != null && listed(chatId) != null);

        bob.send(chatId, "Are you there?");
        assertEquals(1, deliver());
        // A message notification is posted under the chat's id.
        Notification notification = shown(chatId);
        assertNotNull(notification);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Bob Stone: Are you there?"));
        assertEquals("Are you there?", listed(chatId).last_message.message);
        // The shared ChatsManager list is updated too; this chat is its only entry.
        assertEquals("Are you there?", ChatsManager.chats.get(0).last_message.message);

        // A second message on the same chat joins the same notification.
        bob.send(chatId, "Hello?");
        deliver();
        assertEquals("Hello?", listed(chatId).last_message.message);
        // counter counts the messages merged into this chat's notification, here 2.
        assertEquals(2, MyFirebaseMessagingService.getMessageNotif(chatId).counter);

        // Tapping it opens the chat.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Delivering the saved intent to MainActivity makes it start ChatActivity for that chat.
        controller.newIntent(tap);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(chatId, open.getIntExtra("chat_id", -1));

        // Dismissing it reaches OnCancelBroadcastReceiver, which forgets it.
        notification.deleteIntent.send();
        // Idling runs the broadcast receiver for the delete intent.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shown(chatId));
        assertNull(MyFirebaseMessagingService.getMessageNotif(chatId));
    }

    @Test
    public void aMessageToTheOpenChatOnlyAddsItThere() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("chat_id", chatId)).setup().get();
        // Two messages, "Hello" and "Hi", must be loaded before the push arrives.
        waitFor(() -> chat.remote != null && !chat.loading_messages && chat.messages.size() == 2);

        int id = bob.send(chatId, "Are you there?");
        deliver();
        // No notification is posted for the chat that is open.
        assertNull(shown(chatId));
        // The newest message sits at index 0.
        assertEquals("Are you there?", chat.messages.get(0).message);
        // The open chat reads it at once.
        waitFor(() -> bob.chats().getJSONObject(0).getInt("last_seen_message_by_remote") == id);
    }

    @Test
    public void seenAndBlockedPushesUpdateTheListAndTheChat() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ChatsFragment.all_instance != null && listed(chatId) != null);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("chat_id", chatId)).setup().get();
        waitFor(() -> chat.remote != null && !chat.loading_messages);
        EditText input = chat.findViewById(R.id.text_messageinput);
        input.setText("Ping");
        chat.findViewById(R.id.btn_send).performClick();
        // The test waits until the sent message has a server id above 0 and the chat list shows it
        // as last.
        waitFor(() -> chat.messages.get(0).id > 0 && listed(chatId).last_message.id == chat.messages.get(0).id);
        int sent = chat.messages.get(0).id;
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        // The sent tick marks delivery before bob has read the message.
        waitFor(() -> ChatTest.row(list, 0, R.id.image_sent).getVisibility() == View.VISIBLE);

        // bob reading the chat makes a seen push for alice.
        bob.call("mark_message_as_read", new JSONObject().put("chat_id", chatId));
        assertEquals(1, deliver());
        waitFor(() -> ChatTest.row(list, 0, R.id.image_seen).getVisibility() == View.VISIBLE);
        // The list stores the id of the last message bob has seen.
        assertEquals(sent, listed(chatId).last_seen_message_by_remote);

        // bob reporting the chat makes a blocked push.
        bob.call("report_chat", new JSONObject().put("chat_id", chatId).put("report_reason_id", 1).put("description", ""));
        assertEquals(1, deliver());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.cont_blocked).getVisibility());
        assertTrue(listed(chatId).blocked);
    }

    @Test
    public void notificationPushesAreShownListedAndUpdateTheSession() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // loading is read through ChatTest.field, and the test waits until the first notifications
        // load ends.
        waitFor(() -> NotifsFragment.instance != null && !(Boolean) ChatTest.field(NotifsFragment.instance, "loading"));

        bob.call("follow_user", new JSONObject().put("profile_id", Session.currentuser.id));
        assertEquals(1, deliver());
        // A follow notification is posted under the negative of the follower's id.
        assertNotNull(shown(-bob.id));
        assertEquals("follow", NotifsTest.items().get(0).type);
        assertEquals("follow", NotifsManager.notifs.get(0).type);
        // The notifications tab badge becomes visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_tab_2_notif).getVisibility());

        moderator.call("suspend_profile", new JSONObject().put("profile_id", Session.currentuser.id));
        deliver();
        // The suspend push sets suspended on the current user, and the reactivate push clears it.
        assertTrue(Session.currentuser.suspended);
        moderator.call("reactivate_profile", new JSONObject().put("profile_id", Session.currentuser.id));
        deliver();
        assertFalse(Session.currentuser.suspended);
        assertEquals("reactivated", NotifsTest.items().get(0).type);

        // A push meant for another user is dropped.
        bob.call("unfollow_user", new JSONObject().put("profile_id", Session.currentuser.id));
        bob.call("follow_user", new JSONObject().put("profile_id", Session.currentuser.id));
        // The payload is copied into a HashMap so it can be edited.
        Map<String, String> payload = new java.util.HashMap<>(backend.takePushes(FirebaseMessaging.TOKEN).get(0));
        // to_pk is set to bob's id, so the push is addressed to someone other than the signed-in
        // alice.
        payload.put("to_pk", String.valueOf(bob.id));
        // This push is handled on the test thread instead of through deliver().
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(payload));
        shadowOf(Looper.getMainLooper()).idle();
        // The newest item is still "reactivated", so the push was dropped.
        assertEquals("reactivated", NotifsTest.items().get(0).type);
    }
}
