/*
 * Exercises the feed fragment inside MainActivity against the test backend. Posts are seeded
 * through the alice() and moderator() sessions and post(), then the activity is built and each
 * test waits for the asynchronously loaded cards before acting. The screen helpers all read
 * through MainFragment.instance, so they work only after that fragment has a view. titlesIn tells
 * post cards from the retry card by the like button that only post cards carry, which is how the
 * failure tests recognise the retry state. Some tests repoint Network.host or change private
 * fields by reflection to reach states a click alone can't.
 */
package com.velbetra.adoptini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.Picasso;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import Fragments.ChatsFragment;
import Fragments.MainFragment;
import classes.CatPost;
import dialogs.BottomPickerActivity;
import dialogs.FilterActivity;

/** The main feed (MainFragment in MainActivity): tabs, paging, refresh, retry, filters, likes. */
public class FeedTest extends AppTest {

    // ------------------------------------------------------------ jobs

    @Test
    public void feedShowsTheSelectedAnimalsApprovedPosts() throws Exception {
        // Tom is posted with the moderator session as the second argument and Waiting cat with
        // null, and only Tom is expected in the feed, so that argument decides what shows.
        alice().newPost(post("Tom the cat"), moderator());
        alice().newPost(post("Waiting cat"), null);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> titles().contains("Tom the cat"));
        assertFalse(titles().contains("Waiting cat"));
        // The count reads shown of total, here 1 of 1.
        assertEquals("1 of 1", text(R.id.text_records));

        // the dogs tab has no post: the nothing-found panel shows and the count hides
        ViewGroup tabs = (ViewGroup) feedView(R.id.holder_animals);
        tabs.getChildAt(1).findViewById(R.id.card).performClick();
        waitFor(() -> feedView(R.id.panel_nothing_found).getVisibility() == View.VISIBLE);
        assertTrue(titles().isEmpty());
        assertEquals(View.INVISIBLE, feedView(R.id.text_records).getVisibility());
    }

    @Test
    public void reusedPostCardsShowTheirOwnPhotoOrIcon() throws Exception {
        // Both posts start with a photo; the test later blanks one post's photo in the fragment's
        // own list to get a post without a photo.
        alice().newPost(post("Photo cat"), moderator(), ProfileTest.png(), 1);
        alice().newPost(post("Bare cat"), moderator(), ProfileTest.png(), 1);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> titles().containsAll(Arrays.asList("Photo cat", "Bare cat")));
        RecyclerView list = (RecyclerView) feedView(R.id.recyclerView);
        RecyclerView.ViewHolder photo = list.getChildViewHolder(postRow("Photo cat")), bare = list.getChildViewHolder(postRow("Bare cat"));
        int photoAt = photo.getAdapterPosition(), bareAt = bare.getAdapterPosition();
        // posts is private, so reflection reaches the list behind the adapter, and a post is
        // changed in place without a reload.
        Field field = MainFragment.class.getDeclaredField("posts");
        field.setAccessible(true);
        List<CatPost> posts = (List<CatPost>) field.get(MainFragment.instance);
        posts.get(bareAt).photo_1 = ""; // a post without photos
        // Dropping the photo's cached entry makes the next load asynchronous, so a load can still
        // be in flight when its holder is rebound.
        Picasso.get().invalidate(Network.host + posts.get(photoAt).photo_1); // the photo is not in memory yet

        // the second card's holder is bound to the photo post, and back before the photo came
        RecyclerView.Adapter adapter = list.getAdapter();
        // The bare holder starts loading the photo post's image and then returns to its own post
        // before that image arrives. The late image must not land on it, so its photo view stays
        // invisible while the photo holder's becomes visible.
        adapter.bindViewHolder(bare, photoAt);
        adapter.bindViewHolder(photo, photoAt);
        adapter.bindViewHolder(bare, bareAt);
        waitFor(() -> photo.itemView.findViewById(R.id.photo_1).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, bare.itemView.findViewById(R.id.photo_1).getVisibility());
        // then the two cards swap holders
        adapter.bindViewHolder(bare, photoAt);
        adapter.bindViewHolder(photo, bareAt);
        // The bare holder now shows the photo post and must be back to CENTER_CROP instead of
        // keeping whatever scale type the bare post set.
        assertEquals(ImageView.ScaleType.CENTER_CROP, ((ImageView) bare.itemView.findViewById(R.id.photo_1)).getScaleType());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // Twelve posts are made; Cat 12 shows first, and Cat 1 is expected only after scrolling
        // loads the next page.
        for (int i = 1; i <= 12; i++) {
            alice().newPost(post("Cat " + i), moderator());
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> titles().contains("Cat 12"));
        RecyclerView list = (RecyclerView) feedView(R.id.recyclerView);
        waitFor(() -> {
            // A scroll starts only while the list is idle, so repeated polls don't restart one
            // already running. Each new scroll targets the current last item, which moves as pages
            // arrive.
            if (list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
            }
            return titles().contains("Cat 1");
        });
        // The count reaches 12 of 12 once both pages are in.
        waitFor(() -> text(R.id.text_records).equals("12 of 12"));
    }

    @Test
    public void pullToRefreshShowsNewPosts() throws Exception {
        alice().newPost(post("First cat"), moderator());
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> titles().contains("First cat"));
        // This post is made after the feed has loaded, so only a refresh can bring it in.
        alice().newPost(post("Second cat"), moderator());

        // a pull-down gesture ends in the layout's OnRefreshListener; call the one MainFragment set
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) feedView(R.id.SwipeRefreshLayout);
        // mListener is the private field where SwipeRefreshLayout keeps the listener set on it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Only the total is pinned: it must now read of 2, whatever number is shown first.
        waitFor(() -> titles().contains("Second cat") && text(R.id.text_records).endsWith("of 2"));
    }

    @Test
    public void failedLoadShowsARetryCardThatReloads() throws Exception {
        alice().newPost(post("Tom the cat"), moderator());
        // The first load is sent to port 1 on the loopback address, where the test expects the
        // connection to fail.
        Network.host = "http://127.0.0.1:1";
        Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = (RecyclerView) feedView(R.id.recyclerView);
        // A single child with no like button, in a one-item adapter, means the retry card is the
        // only thing shown.
        waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.btn_like) == null
                && list.getAdapter().getItemCount() == 1);

        Network.host = backend.url();
        // With the host pointing at the backend again, clicking the retry card reloads and the
        // post appears.
        list.getChildAt(0).findViewById(R.id.card).performClick();
        waitFor(() -> titles().contains("Tom the cat"));
    }

    @Test
    public void answersCutOffMidBodyShowTheRetryStates() throws Exception {
        // A server that answers each request 200 and drops the connection partway through the body.
        ServerSocket server = new ServerSocket(0);
        // For each connection the thread reads the headers up to the blank line and skips the
        // request body. It then writes a 200 whose chunk header announces 0x40, that is 64 bytes,
        // but sends only the 20-byte start of a JSON object before the socket closes.
        Thread answers = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    int length = 0;
                    // readLine gives null if the client hangs up before the blank line; the
                    // resulting NullPointerException lands in the catch like any other error.
                    for (String line; !(line = in.readLine()).isEmpty(); ) {
                        // "content-length:" is 15 characters, so substring(15) leaves just the
                        // value.
                        length = line.toLowerCase().startsWith("content-length:") ? Integer.parseInt(line.substring(15).trim()) : length;
                    }
                    in.skip(length);
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n40\r\n{\"status\":\"success\","
                            .getBytes(StandardCharsets.ISO_8859_1));
                } catch (Exception e) {
                    // the next request, or the end once the server is closed
                }
            }
        });
        // A daemon thread still blocked in accept can't keep the JVM running after the test.
        answers.setDaemon(true);
        answers.start();
        // Alice is signed in so the chats list loads as well and can show its own failed state
        // against the same server.
        signIn("alice", "alicepass");
        Network.host = "http://127.0.0.1:" + server.getLocalPort();
        Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = (RecyclerView) feedView(R.id.recyclerView);
        // Both failures come from answers that began with 200 and broke off: the feed must show
        // only its retry card and the chats list its failed-to-load panel.
        waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.card) != null
                && list.getChildAt(0).findViewById(R.id.btn_like) == null && ChatsFragment.all_instance != null
                && ChatsFragment.all_instance.getView().findViewById(R.id.panel_failed_to_load).getVisibility() == View.VISIBLE);
        // Closing the socket makes accept throw and ends the loop on its next check.
        server.close();
    }

    @Test
    public void filterNarrowsTheFeedAndClearBringsItBack() throws Exception {
        alice().newPost(post("Tom"), moderator());
        alice().newPost(post("Luna").put("sex", "female"), moderator());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> titles().contains("Tom") && titles().contains("Luna"));

        FilterActivity filter = openFilter(main);
        // The filter's options come from the server, and the overlay hides once they arrive.
        waitFor(() -> filter.findViewById(R.id.panel_loading_overlay).getVisibility() == View.GONE);
        filter.findViewById(R.id.picker_gender).findViewById(R.id.card).performClick();
        // The gender picker is another activity, built here from the intent the filter screen
        // started.
        Intent pick = shadowOf(filter).getNextStartedActivity();
        BottomPickerActivity picker = Robolectric.buildActivity(BottomPickerActivity.class, pick).setup().get();
        waitFor(() -> ((ListView) picker.findViewById(R.id.list_view)).getAdapter() != null);
        ListView rows = picker.findViewById(R.id.list_view);
        rows.getAdapter().getView(2, null, rows).performClick();   // "Female"
        filter.findViewById(R.id.btn_apply).findViewById(R.id.card).performClick();
        // The filter's own result intent is passed back, so whatever it put there reaches
        // MainActivity.
        returnResult(main, filter);

        waitFor(() -> titles().equals(Collections.singletonList("Luna")));
        // One chip per active filter, so choosing Female yields exactly one.
        ViewGroup chips = (ViewGroup) feedView(R.id.holder_filters);
        assertEquals(1, chips.getChildCount());
        assertEquals("Female", ((TextView) chips.getChildAt(0).findViewById(R.id.text)).getText().toString());

        FilterActivity again = openFilter(main);
        // Clear is pressed on a fresh filter screen; afterwards both posts return and the chips
        // are gone.
        again.findViewById(R.id.btn_clear).findViewById(R.id.card).performClick();
        returnResult(main, again);
        waitFor(() -> titles().contains("Tom") && titles().contains("Luna"));
        assertEquals(0, chips.getChildCount());
    }

    @Test
    public void filterReopenedWhileItsOptionsLoadStillLoads() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> MainFragment.instance != null && MainFragment.instance.getView() != null);
        FilterActivity again;
        synchronized (backend) {   // holds the answer to get_filters until both dialogs are open
            // The first dialog is closed by its back view while its options are still held; the
            // second must still finish loading once the lock is released.
            openFilter(main).findViewById(R.id.back_view).performClick();
            again = openFilter(main);
        }
        waitFor(() -> again.findViewById(R.id.panel_loading_overlay).getVisibility() == View.GONE);
    }

    @Test
    public void likeAndUnlikeAPostFromTheFeed() throws Exception {
        // The moderator session is used both to post and as the second argument, so alice likes a
        // post that isn't hers.
        int id = moderator().newPost(post("Tom"), moderator());
        signIn("alice", "alicepass");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> titles().contains("Tom"));
        View like = postRow("Tom").findViewById(R.id.btn_like);

        like.performClick();
        waitFor(() -> "Post added to favorites".equals(ShadowToast.getTextOfLatestToast()));
        // details reads the post as alice, so liked reflects her own like.
        assertTrue(details(id).getBoolean("liked"));

        like.performClick();
        waitFor(() -> "Post removed from favorites".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(details(id).getBoolean("liked"));
    }

    @Test
    public void likingNeedsALoggedInUser() throws Exception {
        // No one signs in here, so the click must only toast and leave the like count at 0.
        int id = moderator().newPost(post("Tom"), moderator());
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> titles().contains("Tom"));

        postRow("Tom").findViewById(R.id.btn_like).performClick();
        waitFor(() -> "Log in to like posts".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, details(id).getInt("likes"));
    }

    @Test
    public void aLikeTheServerRefusesIsReported() throws Exception {
        int id = moderator().newPost(post("Tom"), moderator());
        signIn("alice", "alicepass");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> titles().contains("Tom"));
        // Deleting the post after the feed is shown leaves a card whose like the server refuses.
        assertEquals("success", moderator().call("delete_post", new JSONObject().put("post_id", id)).getString("status"));

        postRow("Tom").findViewById(R.id.btn_like).performClick();
        waitFor(() -> "Failed to add post to favourites".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ------------------------------------------------------------ screen helpers

    private static View feedView(int id) {
        // Works only once MainFragment.instance exists and has created its view.
        return MainFragment.instance.getView().findViewById(id);
    }

    private static String text(int id) {
        return ((TextView) feedView(id)).getText().toString();
    }

    /** The titles of the post cards the feed shows now. */
    private static List<String> titles() {
        return titlesIn((RecyclerView) feedView(R.id.recyclerView));
    }

    /**
     * Only rows that have a like button are counted, so the retry card is skipped; only rows
     * attached right now are seen, not the whole adapter.
     */
    static List<String> titlesIn(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.btn_like) != null) {
                titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
            }
        }
        return titles;
    }

    /**
     * Only attached rows are searched, so a card scrolled out of view fails with an AssertionError
     * naming the title.
     */
    private static View postRow(String title) {
        RecyclerView list = (RecyclerView) feedView(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.title);
            if (text != null && text.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Robolectric records the start intent but does not run the screen, so it is built from that
     * intent.
     */
    private static FilterActivity openFilter(MainActivity main) {
        feedView(R.id.btn_filter).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(FilterActivity.class, intent).setup().get();
    }

    /** Hands the filter screen's result back to MainActivity, as the system does when it closes. */
    private static void returnResult(MainActivity main, FilterActivity filter) {
        ShadowActivity shadow = shadowOf(filter);
        // The click that applied or cleared must already have closed the screen before its result
        // is taken.
        assertTrue(filter.isFinishing());
        shadowOf(main).receiveResult(filter.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    /**
     * Uses alice's session, so liked in the answer is from her point of view; a failed call stops
     * the test at the status check.
     */
    private JSONObject details(int id) throws Exception {
        JSONObject answer = alice().call("post_details", new JSONObject().put("id", id));
        assertEquals("success", answer.getString("status"));
        return answer.getJSONObject("post");
    }

    // ------------------------------------------------------------ backend data

    /** The fields NewPostActivity sends for a cat up for adoption; callers override some. */
    static JSONObject post(String title) throws Exception {
        // A new object is built on each call, so a caller's change, such as sex female for Luna,
        // affects only its own post.
        return new JSONObject().put("title", title).put("description", "A calm pet").put("breed_id", 1)
                .put("color_id", 1).put("hair_length", 0).put("sex", "male").put("health", "fit")
                .put("wilaya", "alger").put("city", "alger").put("location", "").put("for_sale", false)
                .put("lost", false).put("found", false).put("price", 0).put("know_birth_date", true)
                .put("birth_date", "2023-01-01");
    }
}
