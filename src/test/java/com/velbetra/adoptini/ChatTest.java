/*
 * Drives the app's chat screens under Robolectric against a live backend, then checks both the
 * views and the backend's own record of each action. Other accounts seed the users, posts and
 * chats first. Then a user signs in, the activity or fragment is built, and waitFor polls until
 * the asynchronous network work settles. Several tests point Network.host at an unreachable or
 * silent address to force failures, then restore it so retries can succeed. State shared across
 * tests lives in static singletons such as ChatsManager.chats, NotifsManager.notifs and the
 * fragments' static instances, so every test clears those caches, and reflection helpers read
 * fragment fields that the views do not expose.
 */
package com.velbetra.adoptini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;

import Fragments.BottomPickerFragment;
import Fragments.ChatsFragment;
import Fragments.MessagesFragment;
import Fragments.MessagingContainerFragment;
import Fragments.NotifsFragment;
import classes.Chat;
import classes.ChatsManager;
import classes.NotifsManager;
import classes.Post_Chat;
import dialogs.CustomDialog;

/** Chats: the chats tab, a chat (rules, send, history, contacts, states), reports, the messages screens. */
public class ChatTest extends AppTest {

    /**
     * Reads the private items list of whichever MessagesFragment is the static instance; with no
     * instance yet it throws, so polls check the instance for null first.
     */
    static ArrayList<Post_Chat> postChats() throws Exception {
        return field(MessagesFragment.instance, "items");
    }

    /**
     * Passed to every newPost call, and in the state test it suspends Bob's profile.
     */
    Other moderator;
    /**
     * Added with the display name Bob Stone, which headers and rows are asserted against.
     */
    Other bob;

    @Before
    public void users() throws Exception {
        // Clearing here as well as after each test means every test starts with empty static
        // lists, whatever ran before it.
        clearCaches();
        moderator = new Other(backend, "moderator", "secret123");
        bob = Other.add(backend, "bobby", "Bob Stone");
    }

    @After
    public void clearCaches() {
        // These lists are static and survive from one test to the next, so without clearing, an
        // earlier test's chats would show up in later list and count checks.
        ChatsManager.chats.clear();
        NotifsManager.notifs.clear();
    }

    /** Alice (accepting the messaging rules beforehand) has a chat on Bob's post that Bob answered. */
    int grantedChat() throws Exception {
        Other alice = new Other(backend, "alice", "alicepass");
        // The rules are accepted through the backend before signing in, so the chat screen opened
        // later need not ask for them.
        alice.call("update_profile_accepted_terms_messaging");
        int chat = alice.startChat(bob.newPost("Kitten", moderator), "Hello");
        // Bob's reply is what grants the chat; the first test shows that before any reply the
        // starter's input is disabled with a not-granted row.
        bob.send(chat, "Hi, she is here");
        // Signing in last makes alice the session user, so the app's own requests run as her.
        signIn("alice", "alicepass");
        return chat;
    }

    ChatActivity openChat(int chatId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("chat_id", chatId);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // setup alone does not finish loading: this waits until the remote user has arrived, the
        // message page has stopped loading and the loading overlay is hidden, so callers can read
        // messages at once.
        waitFor(() -> chat.remote != null && !chat.loading_messages && chat.findViewById(R.id.panel_loading_overlay).getVisibility() == View.GONE);
        return chat;
    }

    static View row(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition gives null for a position with no bound view, which
        // would throw here, so callers that scroll first wait for the holder.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder.itemView.findViewById(id);
    }

    /** Runs a CustomDialog the activity started and presses its OK button. */
    static CustomDialog pressOk(Activity from) {
        // getNextStartedActivity takes the intent off the queue, so a later call sees the next
        // started activity, not this one again.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(CustomDialog.class.getName(), intent.getComponent().getClassName());
        ActivityController<CustomDialog> dialog = Robolectric.buildActivity(CustomDialog.class, intent).setup();
        // The click goes to the card inside btn_ok, the same way the report screen's OK is pressed
        // below.
        dialog.get().findViewById(R.id.btn_ok).findViewById(R.id.card).performClick();
        // Takes the dialog through its whole lifecycle to destruction, so nothing of it stays live
        // for the next step; the instance is still returned for inspection.
        dialog.pause().stop().destroy();
        return dialog.get();
    }

    // ---------------------------------------------------------------- a chat

    @Test
    public void messagingFromAPostAsksForTheRulesAndStartsTheChat() throws Exception {
        int post = bob.newPost("Kitten", moderator);
        signIn("alice", "alicepass");
        // This intent has no chat id, only a post and a first message, so the screen has to start
        // a new chat on the post.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("post_id", post).putExtra("first_message", "Is she still there?");

        // Cancelling the rules closes the chat.
        ChatActivity first = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("chat_id", 999)).setup().get();
        // The latest dialog is the rules dialog this first screen showed during setup, because
        // alice has not accepted the rules yet.
        ShadowDialog.getLatestDialog().cancel();
        // Idling the main looper runs the work the cancel posted, so the finishing state and the
        // toast are in place before the assertions.
        shadowOf(first.getMainLooper()).idle();
        assertTrue(first.isFinishing());
        assertEquals(first.getString(R.string.notice_accept_terms), ShadowToast.getTextOfLatestToast());

        // A second screen, built from the post intent, shows its own rules dialog, which is now
        // the latest one.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        Dialog rules = ShadowDialog.getLatestDialog();
        rules.findViewById(R.id.btn_ok).performClick();
        // Accepting the rules and starting the chat run asynchronously, so this waits for both the
        // dialog to close and the remote user to load.
        waitFor(() -> !rules.isShowing() && chat.remote != null);
        assertTrue(Session.currentuser.accepted_terms_messaging);
        // Checks that the acceptance reached the backend and not only the local user, by reading
        // alice's profile through a separate login.
        assertTrue(new Other(backend, "alice", "alicepass").call("get_profile", new JSONObject().put("id", Session.currentuser.id))
                .getJSONObject("user").getBoolean("accepted_terms_messaging"));

        View header = chat.findViewById(R.id.profile_container);
        assertEquals("Bob Stone", text(header.findViewById(R.id.text_username)));
        assertEquals("@bobby", text(header.findViewById(R.id.text_profile_username)));
        // Until the owner answers, the starter can't write more and sees the not-granted row.
        EditText input = chat.findViewById(R.id.text_messageinput);
        assertFalse(input.isEnabled());
        assertEquals(chat.getString(R.string.You_can_not_send_more_messages_yet), input.getHint().toString());
        // In this ungranted chat, the first entry of messages_end is the not-granted row; in a
        // granted chat, the same slot carries the post, as the history test shows.
        assertTrue(chat.messages_end.get(0).is_not_granted_message);

        JSONObject bobsChat = bob.chats().getJSONObject(0);
        // On Bob's side the last message is the intent's first message, so the chat was started
        // with it.
        assertEquals("Is she still there?", bobsChat.getJSONObject("last_message").getString("message"));
        // The local ChatsManager list holds the same chat at index 0, since it is alice's only
        // chat.
        assertEquals(bobsChat.getInt("id"), ChatsManager.chats.get(0).id);
        assertEquals("Is she still there?", ChatsManager.chats.get(0).last_message.message);
    }

    @Test
    public void aMessageTypedBeforeTheChatStartsIsKeptUntilItHas() throws Exception {
        int post = bob.newPost("Kitten", moderator);
        new Other(backend, "alice", "alicepass").call("update_profile_accepted_terms_messaging");
        signIn("alice", "alicepass");
        // Keeps the real host so it can be restored once the silent socket has held up the first
        // attempts.
        String host = Network.host;
        // A ServerSocket on port 0 binds a free port; the OS queues connections to it but nothing
        // ever answers, so requests hang instead of failing fast.
        ServerSocket silent = new ServerSocket(0);
        Network.host = "http://127.0.0.1:" + silent.getLocalPort();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ChatActivity.class).putExtra("post_id", post).putExtra("first_message", "Is she still there?")).setup().get();
        EditText input = chat.findViewById(R.id.text_messageinput);
        input.setText("Hello?");
        // Sending before the chat exists must leave the typed text in the input rather than clear
        // it.
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals("Hello?", input.getText().toString());
        // With the real host restored, the screen's later attempts can reach the backend and start
        // the chat.
        Network.host = host;
        silent.close();
        waitFor(() -> chat.remote != null && !chat.loading_messages);
        // Bob's last message is still the intent's first message, so the text typed early was not
        // sent after it.
        assertEquals("Is she still there?", bob.chats().getJSONObject(0).getJSONObject("last_message").getString("message"));
    }

    @Test
    public void aChatShowsHistoryPagesSendsAndMarksRead() throws Exception {
        int chatId = grantedChat();
        // last ends as the id of Bob's newest message, used below for the read mark and to show
        // that alice's own send gets a higher id.
        int last = 0;
        for (int i = 1; i <= 24; i++) {
            last = bob.send(chatId, "m" + i);
        }
        ChatActivity chat = openChat(chatId);
        // 24 messages from Bob plus alice's Hello and Bob's reply make 26; the first page holds
        // 20, newest first, so index 0 is m24.
        assertEquals(20, chat.messages.size());
        assertEquals("m24", chat.messages.get(0).message);
        // Opening the chat tells the backend the messages were read.
        final int lastId = last;
        // The read mark is checked from Bob's side: last_seen_message_by_remote must reach the id
        // of his newest message.
        waitFor(() -> bob.chats().getJSONObject(0).getInt("last_seen_message_by_remote") == lastId);

        RecyclerView list = chat.findViewById(R.id.recyclerView);
        // Scrolling to the end loads the next page: 20 + 6 = 26 is the whole history, with alice's
        // opening Hello last at index 25.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor(() -> chat.messages.size() == 26);
        assertEquals("Hello", chat.messages.get(25).message);
        // Once the history is complete, the first entry of messages_end carries the chat's post.
        assertEquals("Kitten", chat.messages_end.get(0).post.title);

        EditText input = chat.findViewById(R.id.text_messageinput);
        // Input made only of spaces hides the send button.
        input.setText("   ");
        assertEquals(View.GONE, chat.findViewById(R.id.btn_send).getVisibility());
        // The text is sent trimmed: the backend and the chats list both receive it without the
        // surrounding spaces.
        input.setText(" Still there? ");
        chat.findViewById(R.id.btn_send).performClick();
        // The input clears at once, before the send has completed.
        assertEquals("", input.getText().toString());
        // The new message takes index 0 with an id above Bob's last one, and its sent icon becomes
        // visible; the row is looked up with a null check because it may not be bound yet.
        waitFor(() -> chat.messages.get(0).id > lastId && row(list, 0, R.id.image_sent) != null
                && row(list, 0, R.id.image_sent).getVisibility() == View.VISIBLE);
        // Reads the newest stored message as Bob, asking for page 0 with offset 0 and
        // last_message_id 0.
        JSONObject newest = bob.call("request_messages", new JSONObject().put("chat_id", chatId).put("offset", 0)
                .put("last_message_id", 0)).getJSONArray("messages").getJSONObject(0);
        assertEquals("Still there?", newest.getString("message"));
        assertEquals("Still there?", ChatsManager.chats.get(0).last_message.message);
    }

    @Test
    public void aFailedHistoryPageIsAskedForAgainAfterAPause() throws Exception {
        int chatId = grantedChat();
        for (int i = 1; i <= 24; i++) {
            bob.send(chatId, "m" + i);
        }
        ChatActivity chat = openChat(chatId);
        String host = Network.host;
        // Port 1 on localhost normally refuses connections, so the next page request fails
        // quickly.
        Network.host = "http://127.0.0.1:1";
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        // Once the page request has failed, request_messages.delay reaching 5000 shows that a
        // later retry was scheduled.
        waitFor(() -> chat.request_messages.delay == 5000);
        Network.host = host;
        // With the host restored, the retry loads the remaining 6 messages: 20 + 6 = 26.
        waitFor(() -> chat.messages.size() == 26);
    }

    @Test
    public void openingAnotherChatKeepsTheNewOneLive() throws Exception {
        int first = grantedChat();
        // Adds a second chat for alice on another of Bob's posts through the backend, without
        // signing in again.
        int second = new Other(backend, "alice", "alicepass").startChat(bob.newPost("Puppy", moderator), "Hi");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        // The first screen is set up and then paused, as when another screen comes over it.
        ActivityController<ChatActivity> old = Robolectric.buildActivity(ChatActivity.class, intent.putExtra("chat_id", first)).setup().pause();
        // Copies intent before setting the second id, because putExtra changes the same object the
        // old screen was built from.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, new Intent(intent).putExtra("chat_id", second)).setup();
        // Starting a chat screen while an older one exists finishes the older one.
        assertTrue(old.get().isFinishing());
        old.stop().destroy();
        // After the old screen is destroyed, the static instance and the foreground flag must
        // still belong to the new screen, so the old screen's teardown must not clear them.
        assertSame(chat.get(), ChatActivity.instance);
        assertTrue(ChatActivity.is_on_foreground);
        chat.pause().stop().destroy();
    }

    @Test
    public void contactMethodsAreSharedOnce() throws Exception {
        int chatId = grantedChat();
        ChatActivity chat = openChat(chatId);
        // Two rounds: the first shares the contact methods, and the second must be refused with
        // the Already shared toast.
        for (int round = 0; round < 2; round++) {
            chat.findViewById(R.id.btn_more_actions).performClick();
            shadowOf(chat.getMainLooper()).idle();
            BottomPickerFragment picker = null;
            // Looks for the bottom picker in the activity's fragment manager; if several match,
            // the last one wins.
            for (Fragment f : chat.getSupportFragmentManager().getFragments()) {
                if (f instanceof BottomPickerFragment) {
                    picker = (BottomPickerFragment) f;
                }
            }
            ListView options = picker.getView().findViewById(R.id.list_view);
            // Gets the first option's view from the adapter and clicks it; the warning that
            // follows shows this is the option that shares contact methods.
            options.getAdapter().getView(0, null, options).performClick();
            // peekNextStartedActivity leaves the warning intent in the queue, so pressOk can still
            // take it.
            Intent warning = shadowOf(chat).peekNextStartedActivity();
            assertTrue(warning.getStringExtra("Desc").contains("Bob Stone"));
            pressOk(chat);
            if (round == 0) {
                waitFor(() -> chat.messages.get(0).is_shared_contact_methods);
            } else {
                waitFor(() -> chat.getString(R.string.Already_shared).equals(ShadowToast.getTextOfLatestToast()));
            }
        }
        // Counts the share messages among the loaded messages; after two attempts there must be
        // exactly one.
        int shared = 0;
        for (classes.Message m : chat.messages) {
            shared += m.is_shared_contact_methods ? 1 : 0;
        }
        assertEquals(1, shared);
        // Bob's view of alice's profile confirms that the backend recorded the share.
        assertTrue(bob.call("get_profile", new JSONObject().put("id", Session.currentuser.id)).getBoolean("shared_contact_methods_with_me"));
    }

    @Test
    public void blockedMissingAndSuspendedChatsShowTheirState() throws Exception {
        int chatId = grantedChat();
        // Bob reports the chat with reason 1 and an empty description; when alice opens it, the
        // blocked panel shows and the input is hidden.
        bob.call("report_chat", new JSONObject().put("chat_id", chatId).put("report_reason_id", 1).put("description", ""));
        ChatActivity blocked = openChat(chatId);
        assertEquals(View.VISIBLE, blocked.findViewById(R.id.cont_blocked).getVisibility());
        assertEquals(View.GONE, blocked.findViewById(R.id.cont_input).getVisibility());

        ChatActivity missing = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("chat_id", 999)).setup().get();
        // No test created chat 999; the screen answers by starting a CustomDialog whose title says
        // the chat no longer exists.
        waitFor(() -> shadowOf(missing).peekNextStartedActivity() != null);
        assertEquals(missing.getString(R.string.Chat_no_longer_exists), shadowOf(missing).peekNextStartedActivity().getStringExtra("title"));
        // Pressing OK on that dialog finishes the chat screen.
        pressOk(missing);
        assertTrue(missing.isFinishing());

        // The moderator suspends Bob; opening the chat with him then closes the screen with the
        // notice about the remote user.
        moderator.call("suspend_profile", new JSONObject().put("profile_id", bob.id));
        ChatActivity remoteSuspended = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("chat_id", chatId)).setup().get();
        waitFor(remoteSuspended::isFinishing);
        assertEquals(remoteSuspended.getString(R.string.suspended_chate_remote_notice), ShadowToast.getTextOfLatestToast());

        // A local flag is enough here: the screen is already finishing right after setup, with no
        // wait for a network answer.
        Session.currentuser.suspended = true;
        ChatActivity suspended = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("chat_id", chatId)).setup().get();
        assertTrue(suspended.isFinishing());
        assertEquals(suspended.getString(R.string.suspended_chat_notice), ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- reporting a chat

    @Test
    public void reportingAChatBlocksIt() throws Exception {
        int chatId = grantedChat();
        ChatActivity chat = openChat(chatId);
        chat.findViewById(R.id.btn_report).performClick();
        // The report screen is started for a result, and its intent carries the chat id under the
        // key id.
        Intent report = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(chatId, report.getIntExtra("id", -1));

        ReportChatActivity screen = Robolectric.buildActivity(ReportChatActivity.class, report).setup().get();
        waitFor(() -> screen.findViewById(R.id.panel_loading_overlay).getVisibility() == View.GONE);
        // Presses OK as soon as loading ends, so the report is sent with whatever the screen
        // starts with.
        screen.findViewById(R.id.btn_ok).findViewById(R.id.card).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(screen.getString(R.string.Post_reported), ShadowToast.getTextOfLatestToast());
        // The result is handed back to the chat screen by the test; RESULT_OK makes the chat show
        // its blocked panel.
        shadowOf(chat).receiveResult(report, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.cont_blocked).getVisibility());
        assertTrue(bob.chats().getJSONObject(0).getBoolean("blocked"));

        // Reporting a moderator is taken as done but blocks nothing.
        Other alice = new Other(backend, "alice", "alicepass");
        // Alice starts a chat on a post by the moderator, so the moderator is the remote user
        // being reported.
        int modChat = alice.startChat(moderator.newPost("Puppy", moderator), "Hello");
        ReportChatActivity again = Robolectric.buildActivity(ReportChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReportChatActivity.class).putExtra("id", modChat)).setup().get();
        waitFor(() -> again.findViewById(R.id.panel_loading_overlay).getVisibility() == View.GONE);
        again.findViewById(R.id.btn_ok).findViewById(R.id.card).performClick();
        waitFor(again::isFinishing);
        // The screen finishes with RESULT_CANCELED, and the chat stays unblocked on the
        // moderator's side.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertFalse(moderator.chats().getJSONObject(0).getBoolean("blocked"));
    }

    // ---------------------------------------------------------------- the chats tab

    static ChatsFragment chatsTab() {
        // all_instance stays null until MainActivity builds the tab, so polls check it for null
        // before using it.
        return ChatsFragment.all_instance;
    }

    static String text(View row) {
        // Casts the view to TextView, so it throws for any other kind of view.
        return ((TextView) row).getText().toString();
    }

    /** A fragment's private state, where its views don't tell it plainly. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        // setAccessible is needed because the fields read this way are private.
        f.setAccessible(true);
        // The cast is unchecked: a wrong T fails only where the caller first uses the value.
        return (T) f.get(owner);
    }

    static ArrayList<Chat> items(ChatsFragment list) throws Exception {
        return field(list, "items");
    }

    /** Pulls a list down, as the user's swipe does. */
    static void pull(View fragmentView) throws Exception {
        SwipeRefreshLayout swipe = fragmentView.findViewById(R.id.SwipeRefreshLayout);
        // mListener is SwipeRefreshLayout's private listener field; calling its onRefresh runs the
        // app's refresh without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /**
     * Entries flagged is_ad are mixed into the items and skipped here, so counts such as 20 and 22
     * hold however many ads are inserted.
     */
    static int chatRows(ChatsFragment list) throws Exception {
        int n = 0;
        for (Chat c : items(list)) {
            n += c.is_ad ? 0 : 1;
        }
        return n;
    }

    static int indexOf(ChatsFragment list, int chatId) throws Exception {
        // items is read again by reflection on each pass, so the loop always sees the current
        // list; -1 means the chat is not loaded.
        for (int i = 0; i < items(list).size(); i++) {
            if (items(list).get(i).id == chatId) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void theChatsTabListsPagesAndOpensChats() throws Exception {
        Other alice = new Other(backend, "alice", "alicepass");
        int sentChat = 0;
        // 21 chats started by alice plus one received from Bob make 22; the first page shows 20,
        // and the rest arrive after scrolling. sentChat ends on the chat about cat 21.
        for (int i = 1; i <= 21; i++) {
            sentChat = alice.startChat(bob.newPost("Cat " + i, moderator), "About cat " + i);
        }
        // Bob's chat is created last, so it is the newest and sorts to the top.
        int received = bob.startChat(alice.newPost("Mine", moderator), "Is it free?");
        signIn("alice", "alicepass");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> chatsTab() != null && chatRows(chatsTab()) == 20);

        ChatsFragment tab = chatsTab();
        RecyclerView list = tab.getView().findViewById(R.id.recyclerView);
        int top = indexOf(tab, received);
        assertEquals(0, top);
        assertEquals("Bob Stone", text(row(list, top, R.id.text_username)));
        assertEquals("@bobby", text(row(list, top, R.id.text_profile_username)));
        // Rows for chats on the user's own post prefix the post title with your_post.
        assertEquals(main.getString(R.string.your_post) + ": Mine", text(row(list, top, R.id.text_post_title)));
        assertEquals("Is it free?", text(row(list, top, R.id.message)));
        // The received chat shows the unread marker, while alice's own chat shows the You prefix
        // and the sent icon, with no unread marker.
        assertEquals(View.VISIBLE, row(list, top, R.id.unread_messages).getVisibility());
        int mine = indexOf(tab, sentChat);
        assertEquals(main.getString(R.string.You) + ": About cat 21", text(row(list, mine, R.id.message)));
        assertEquals(View.VISIBLE, row(list, mine, R.id.image_sent).getVisibility());
        assertEquals(View.GONE, row(list, mine, R.id.unread_messages).getVisibility());

        // Scrolling to the end loads the second page, which brings the two remaining chats.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor(() -> chatRows(tab) == 22);

        // Opening a chat marks it read here and starts the chat screen.
        list.scrollToPosition(0);
        // After scrolling back to the top, the first row may not be bound yet, so this waits for
        // it.
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        row(list, 0, R.id.container).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(received, open.getIntExtra("chat_id", -1));
        // Tapping a chat marks it read locally by setting last_seen_message_by_me to the id of its
        // last message.
        Chat first = items(tab).get(0);
        assertEquals(first.last_message.id, first.last_seen_message_by_me);
    }

    @Test
    public void theChatsTabRefreshesRetriesAndKeepsACachePerUser() throws Exception {
        int chatId = grantedChat();
        String host = Network.host;
        // Port 1 makes the first load fail, so the tab shows its failed panel.
        Network.host = "http://127.0.0.1:1";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> chatsTab() != null && chatsTab().getView().findViewById(R.id.panel_failed_to_load).getVisibility() == View.VISIBLE);

        Network.host = host;
        // The reload button tries again, now against the real host.
        chatsTab().getView().findViewById(R.id.btn_reload).performClick();
        waitFor(() -> chatRows(chatsTab()) == 1);
        assertEquals(View.GONE, chatsTab().getView().findViewById(R.id.panel_failed_to_load).getVisibility());
        // The chats are cached in shared preferences named after the user id, as a string under
        // chats that holds Bob's reply.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("cached_session_" + Session.currentuser.id, 0)
                .getString("chats", "").contains("Hi, she is here"));

        // A pull fetches the first page again.
        bob.send(chatId, "Still interested?");
        // A pull fetches the first page again, which now brings Bob's newer message.
        pull(chatsTab().getView());
        waitFor(() -> "Still interested?".equals(items(chatsTab()).get(0).last_message.message));

        // A new start shows the cached chats without asking the backend.
        Network.host = "http://127.0.0.1:1";
        // Clearing all_instance lets the wait tell the new tab apart from the old one.
        ChatsFragment.all_instance = null;
        ChatsManager.chats.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> chatsTab() != null && items(chatsTab()).size() == 1);
        assertEquals("Still interested?", items(chatsTab()).get(0).last_message.message);
        Network.host = host;

        // A suspended user can't open a chat from the list.
        Session.currentuser.suspended = true;
        // With the session user suspended, tapping a row shows the suspended notice instead of
        // opening the chat.
        RecyclerView list = chatsTab().getView().findViewById(R.id.recyclerView);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        row(list, 0, R.id.container).performClick();
        assertEquals(main.getString(R.string.suspended_chat_notice), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chatsLoadedBeforeTheCacheWasReadAreTheOnesCached() throws Exception {
        int chatId = grantedChat();
        // Keeps alice's user object so she can be put back in the session later.
        User alice = Session.currentuser;
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> chatsTab() != null && chatRows(chatsTab()) == 1);

        // A new start with the session expired: the guest's chats tab reads no cache.
        Session.removeUser();
        ChatsManager.chats.clear();
        // inited is a private static flag of ChatsManager; setting it to false makes the manager
        // act as if it had not been set up yet.
        Field inited = ChatsManager.class.getDeclaredField("inited");
        inited.setAccessible(true);
        inited.set(null, false);
        ChatsFragment.all_instance = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        // The guest's tab finishes loading with nothing to show.
        waitFor(() -> chatsTab() != null && !chatsTab().loading);

        // Signed in again, a pull brings the newer message, and that is what is kept.
        bob.send(chatId, "Still interested?");
        // SetUser puts alice back without building a new activity, so the pull runs in the tab the
        // guest start built.
        Session.SetUser(alice);
        pull(chatsTab().getView());
        waitFor(() -> !chatsTab().loading && chatRows(chatsTab()) == 1);
        // The cache for alice gets the chats the pull brought in, not the ones loaded before the
        // guest start.
        assertEquals("Still interested?", ChatsManager.chats.get(0).last_message.message);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("cached_session_" + alice.id, 0)
                .getString("chats", "").contains("Still interested?"));
    }

    @Test
    public void afterLogoutTheNextUserSeesAndKeepsOnlyTheirOwnChatsAndNotifications() throws Exception {
        // Alice's only chat is Bob's chat on her post, and carol's only chat is Bob's chat on her
        // Puppy post; the checks after each sign-in rely on this.
        bob.startChat(new Other(backend, "alice", "alicepass").newPost("Mine", moderator), "From Bob");
        bob.startChat(Other.add(backend, "carol", "Carol Diaz").newPost("Puppy", moderator), "Is it free?");
        signIn("alice", "alicepass");
        View menu = StartAccountsTest.openMainMenu();
        waitFor(() -> chatsTab() != null && chatRows(chatsTab()) == 1
                && NotifsFragment.instance != null && !NotifsTest.items().isEmpty());
        menu.findViewById(R.id.btn_logout).performClick();
        // Confirms the logout in its CustomDialog.
        StartAccountsTest.answerDialog(StartAccountsTest.next(CustomDialog.class), R.id.btn_ok);
        waitFor(() -> Session.currentuser == null);

        // A new main screen shows the guest none of alice's chats or notifications.
        ChatsFragment alicesChats = chatsTab();
        NotifsFragment alicesNotifs = NotifsFragment.instance;
        menu = StartAccountsTest.openMainMenu();
        waitFor(() -> chatsTab() != alicesChats && NotifsFragment.instance != alicesNotifs);
        assertEquals(0, chatRows(chatsTab()));
        assertEquals(0, NotifsTest.items().size());

        menu.findViewById(R.id.card_profile).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                StartAccountsTest.next(LoginActivity.class)).setup().get();
        login.findViewById(R.id.btn_username).performClick();
        LoginUsernameActivity form = Robolectric.buildActivity(LoginUsernameActivity.class,
                StartAccountsTest.next(LoginUsernameActivity.class)).setup().get();
        ((TextView) form.findViewById(R.id.text_username)).setText("carol");
        ((TextView) form.findViewById(R.id.text_password)).setText("carolpass");
        // Signs carol in through the username form; her one chat and her notifications then load
        // and are cached under her own id.
        form.findViewById(R.id.btn_login).performClick();
        waitFor(() -> chatRows(chatsTab()) == 1 && !NotifsTest.items().isEmpty());
        SharedPreferences carols = RuntimeEnvironment.getApplication()
                .getSharedPreferences("cached_session_" + Session.currentuser.id, 0);
        assertTrue(carols.getString("chats", "").contains("Puppy"));
        assertTrue(carols.getString("notifs", "").contains("Puppy"));
    }

    // ---------------------------------------------------------------- received messages by post; received/sent tabs

    @Test
    public void receivedMessagesAreGroupedByPostAndEachPostShowsItsOwnChats() throws Exception {
        Other alice = new Other(backend, "alice", "alicepass");
        Other carol = Other.add(backend, "carol", "Carol Diaz");
        // Dan's chat is on alice's other post, Second, which is created before Mine, so Mine is
        // newer and comes first in the strip.
        Other.add(backend, "danny", "Dan Reed").startChat(alice.newPost("Second", moderator), "From Dan");
        int post = alice.newPost("Mine", moderator);
        bob.startChat(post, "From Bob");
        carol.startChat(post, "From Carol");
        signIn("alice", "alicepass");

        Robolectric.buildActivity(MessagesActivity.class).setup();
        // Waits for both lists: two posts with chats in the strip, and the first post's list
        // showing its two chats.
        waitFor(() -> MessagesFragment.instance != null && postChats().size() == 2
                && ChatsFragment.instance != null && chatRows(ChatsFragment.instance) == 2);
        assertEquals(2, (int) postChats().get(0).chats_number);
        assertEquals("Mine", postChats().get(0).title);
        // Carol wrote after Bob, so her chat tops the post's list.
        assertEquals("Carol Diaz", items(ChatsFragment.instance).get(0).remote.name);

        // Tapping the second post starts its own list from the first page.
        RecyclerView strip = field(MessagesFragment.instance, "recyclerView");
        waitFor(() -> strip.findViewHolderForAdapterPosition(1) != null);
        // Tapping the second post, Second, loads that post's chats in place of Mine's.
        row(strip, 1, R.id.container).performClick();
        waitFor(() -> !ChatsFragment.instance.loading);
        assertEquals(1, chatRows(ChatsFragment.instance));
        assertEquals("Dan Reed", items(ChatsFragment.instance).get(0).remote.name);
    }

    @Test
    public void theMessagesScreenWithoutAUserShowsOnlyItsEmptyPanel() throws Exception {
        Session.removeUser();
        ActivityController<MessagesActivity> screen = Robolectric.buildActivity(MessagesActivity.class).setup();
        MessagesFragment messages = MessagesFragment.instance;
        assertEquals(View.VISIBLE, messages.getView().findViewById(R.id.panel_no_messages_2).getVisibility());
        // With no user, nothing is waiting in items_loading.
        assertEquals(0, ChatTest.<ArrayList<Post_Chat>>field(messages, "items_loading").size());

        // A post chat arriving after the screen has closed goes nowhere.
        screen.pause().stop().destroy();
        // This call must return without throwing after the screen has been destroyed.
        MessagesFragment.add_post_chat(new Post_Chat());
    }

    @Test
    public void theReceivedAndSentTabsStillSwitchAfterAScreenOverThemAndARotation() throws Exception {
        chatsBothWays();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The tabs fragment is added under the tag tabs, so it can be found again after the
        // activity is recreated.
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, MessagingContainerFragment.newInstance(), "tabs").commitNow();
        // A screen over the tabs and a rotation under it, then back; once more without the rotation.
        for (int round = 0; round < 2; round++) {
            FragmentManager fm = controller.get().getSupportFragmentManager();
            // A plain fragment replaces the tabs and goes on the back stack, taking the tabs off
            // the screen.
            fm.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
            fm.executePendingTransactions();
            if (round == 0) {
                // Only the first round recreates the activity under the covering fragment.
                controller.recreate();
            }
            // After recreate, the current activity has a new fragment manager, so it is fetched
            // again before popping.
            controller.get().getSupportFragmentManager().popBackStackImmediate();
        }
        // Looks the tabs up again by tag, since the recreated activity holds a new fragment.
        View tabs = controller.get().getSupportFragmentManager().findFragmentByTag("tabs").getView();
        waitFor(() -> ChatsFragment.received_instance != null && chatRows(ChatsFragment.received_instance) == 1);

        // Tapping the sent tab must still work after the recreation and the back stack pops.
        tabs.findViewById(R.id.tab_sent).performClick();
        waitFor(() -> tabs.findViewById(R.id.fragment_received_messages).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.fragment_sent_messages).getVisibility());
    }

    /** Alice, signed in, has a chat on her post "Mine" and one she started on Bob's "Yours". */
    void chatsBothWays() throws Exception {
        Other alice = new Other(backend, "alice", "alicepass");
        bob.startChat(alice.newPost("Mine", moderator), "Is it free?");
        alice.startChat(bob.newPost("Yours", moderator), "Can I adopt?");
        signIn("alice", "alicepass");
    }

    @Test
    public void aPostsChatsDoNotReplaceTheChatsTabsCache() throws Exception {
        chatsBothWays();
        Robolectric.buildActivity(MessagesActivity.class).setup();
        // The messages screen lists only the one chat on alice's post.
        waitFor(() -> ChatsFragment.instance != null && chatRows(ChatsFragment.instance) == 1);

        // A new start shows all the user's chats, not the post's one.
        ChatsManager.chats.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> chatsTab() != null && !chatsTab().loading);
        // Both of alice's chats show, so the post's list did not overwrite the tab's cache.
        assertEquals(2, chatRows(chatsTab()));
    }

    @Test
    public void receivedAndSentTabsListTheirChats() throws Exception {
        chatsBothWays();

        // Nothing in the app creates the tabs yet: they go into an activity's own fragment manager.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessagingContainerFragment tabs = MessagingContainerFragment.newInstance();
        // commitNow adds the tabs at once, so their views exist for the checks that follow.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tabs).commitNow();
        waitFor(() -> ChatsFragment.received_instance != null && chatRows(ChatsFragment.received_instance) == 1
                && ChatsFragment.sent_instance != null && chatRows(ChatsFragment.sent_instance) == 1);
        assertEquals("Is it free?", items(ChatsFragment.received_instance).get(0).last_message.message);
        assertEquals("Can I adopt?", items(ChatsFragment.sent_instance).get(0).last_message.message);
        View sent = tabs.getView().findViewById(R.id.fragment_sent_messages);
        // Received is the tab shown first, so the sent list starts hidden.
        assertEquals(View.GONE, sent.getVisibility());

        tabs.getView().findViewById(R.id.tab_sent).performClick();
        waitFor(() -> tabs.getView().findViewById(R.id.fragment_received_messages).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, sent.getVisibility());
        // The chosen tab, index 1, is saved under messaging_last_tab.
        assertEquals(1, Settings.getInt("messaging_last_tab", 0));
    }
}
