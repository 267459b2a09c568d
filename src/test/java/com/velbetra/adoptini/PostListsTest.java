/*
 * Robolectric tests for the screens that host MainFragment's post list: favourites, history, lost,
 * found, one user's posts and the moderation list. Each test creates posts on the backend, some
 * approved by the moderator account and some left pending, and opens the screen. It then waits
 * until the titles in the screen's list equal exactly the posts that screen should show. Helpers
 * find the list inside the frame_posts container, locate a row by its title, and act on moderation
 * rows. Confirmation goes through CustomDialog, a separate activity that review builds from the
 * Intent the tap started.
 */
package com.velbetra.adoptini;

import static com.velbetra.adoptini.FeedTest.post;
import static com.velbetra.adoptini.FeedTest.titlesIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import dialogs.CustomDialog;

/** The post lists that reuse MainFragment: favourites, history, lost, found, one user's, and moderation. */
public class PostListsTest extends AppTest {

    @Test
    public void favouritesAskForLoginThenListLikedPosts() throws Exception {
        // Two approved posts exist but only one is liked, so the favourites list must show that
        // one alone.
        int liked = moderator().newPost(post("Tom"), moderator());
        moderator().newPost(post("Felix"), moderator());
        assertEquals("success", alice().call("like_post", new JSONObject().put("post_id", liked)).getString("status"));
        Robolectric.buildActivity(MainActivity.class).setup();

        Activity favs = Robolectric.buildActivity(FavouritesPostsActivity.class).setup().get();
        // The app is not signed in yet, so the favourites screen shows its empty panel with the
        // login hint text.
        waitFor(() -> favs.findViewById(R.id.panel_nothing_found).getVisibility() == View.VISIBLE);
        assertEquals("You have no favourites yet.\nTap the heart on the posts you like to find them here.",
                ((TextView) favs.findViewById(R.id.text_nothing_found)).getText().toString());

        // logging in refreshes the open favourites list
        LoginUsernameActivity login = Robolectric.buildActivity(LoginUsernameActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.text_username)).setText("alice");
        ((TextView) login.findViewById(R.id.text_password)).setText("alicepass");
        login.findViewById(R.id.btn_login).performClick();
        // The favourites activity was built before the login and is not rebuilt, so its list
        // changing proves the login refreshed it.
        waitFor(() -> titles(favs).equals(Collections.singletonList("Tom")));
        assertEquals(View.GONE, favs.findViewById(R.id.panel_nothing_found).getVisibility());
    }

    @Test
    public void historyListsTheSeenPostsOfTheLoggedInUser() throws Exception {
        int seen = moderator().newPost(post("Seen cat"), moderator());
        moderator().newPost(post("Unseen cat"), moderator());
        // Fetching a post's details as this user is what puts it in the history, so only "Seen
        // cat" qualifies.
        assertEquals("success", alice().call("post_details", new JSONObject().put("id", seen)).getString("status"));

        Activity loggedOut = Robolectric.buildActivity(HistoryPostsActivity.class).setup().get();
        // Logged out, the history has nothing to list.
        waitFor(() -> loggedOut.findViewById(R.id.panel_nothing_found).getVisibility() == View.VISIBLE);

        signIn("alice", "alicepass");
        Activity history = Robolectric.buildActivity(HistoryPostsActivity.class).setup().get();
        waitFor(() -> titles(history).equals(Collections.singletonList("Seen cat")));
    }

    @Test
    public void lostPetsListsOnlyLostPosts() throws Exception {
        addLostFoundAndAdoptionPosts();
        Activity lost = Robolectric.buildActivity(LostPetsActivity.class).setup().get();
        waitFor(() -> titles(lost).equals(Collections.singletonList("Lost cat")));
        // Lost rows show the post-type button, which sets them apart from adoption rows in a mixed
        // list.
        assertEquals(View.VISIBLE, list(lost).getChildAt(0).findViewById(R.id.btn_post_type).getVisibility());
    }

    @Test
    public void foundPetsListsOnlyFoundPosts() throws Exception {
        addLostFoundAndAdoptionPosts();
        Activity found = Robolectric.buildActivity(FoundPetsActivity.class).setup().get();
        waitFor(() -> titles(found).equals(Collections.singletonList("Found dog")));
    }

    @Test
    public void userPostsListsOneUsersPosts() throws Exception {
        Other bob = Other.add(backend, "bob.smith", "Bob Smith");
        bob.newPost(post("Bob cat"), moderator());
        // Passing null instead of an approver leaves the post pending, so it is kept out of the
        // list together with the other user's post.
        bob.newPost(post("Bob waiting cat"), null);
        alice().newPost(post("Alice cat"), moderator());

        Intent intent = new Intent().putExtra("id", bob.id).putExtra("name", "Bob Smith");
        Activity posts = Robolectric.buildActivity(UserPostsActivity.class, intent).setup().get();
        // The screen title is built from the "name" extra, not fetched from the backend.
        assertEquals("Bob Smith's posts", ((TextView) posts.findViewById(R.id.text_title)).getText().toString());
        waitFor(() -> titles(posts).equals(Collections.singletonList("Bob cat")));
    }

    @Test
    public void moderatorApprovesAndDeclinesPendingPosts() throws Exception {
        alice().newPost(post("Good cat"), null);
        alice().newPost(post("Bad cat"), null);
        signIn("moderator", "secret123");
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        // containsAll allows other pending posts in the list; only these two must be there.
        waitFor(() -> titles(admin).containsAll(Arrays.asList("Good cat", "Bad cat")));

        review(admin, "Good cat", R.id.btn_approve);
        waitFor(() -> "Post approved".equals(ShadowToast.getTextOfLatestToast()));
        // Once reviewed, the row hides its approve button and shows the result text instead.
        assertEquals("Post approved", status(admin, "Good cat"));

        review(admin, "Bad cat", R.id.btn_decline);
        waitFor(() -> "Post declined".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Post declined", status(admin, "Bad cat"));

        // only the approved post reaches the feed
        Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView feed = Fragments.MainFragment.instance.getView().findViewById(R.id.recyclerView);
        // MainFragment's static instance is the feed of the new main screen, and only the approved
        // post may reach it.
        waitFor(() -> titlesIn(feed).equals(Collections.singletonList("Good cat")));
    }

    // ------------------------------------------------------------ helpers

    private void addLostFoundAndAdoptionPosts() throws Exception {
        // One post of each kind, all approved, so each lost or found list shows exactly one title.
        alice().newPost(post("Lost cat").put("lost", true)
                .put("lost_date", "2024-05-01").put("lost_location", "36.75,3.04").put("lost_radius", 500), moderator());
        alice().newPost(post("Found dog").put("found", true).put("breed_id", 8)
                .put("color_id", 8).put("found_date", "2024-05-02").put("found_location", "36.75,3.04"), moderator());
        alice().newPost(post("Adopt me"), moderator());
    }

    private static RecyclerView list(Activity activity) {
        // The list is looked up inside frame_posts, so the match is the list inside that container
        // rather than the first view with that id elsewhere.
        return activity.findViewById(R.id.frame_posts).findViewById(R.id.recyclerView);
    }

    private static List<String> titles(Activity activity) {
        return titlesIn(list(activity));
    }

    private static View row(Activity activity, String title) {
        RecyclerView list = list(activity);
        // Only attached child rows are searched, so the row must be on screen; a missing title
        // fails with an AssertionError naming it.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.title);
            if (text != null && text.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String status(Activity activity, String title) {
        View row = row(activity, title);
        // The approve button must be gone before the status text is read, so a row that was never
        // reviewed fails here.
        assertEquals(View.GONE, row.findViewById(R.id.btn_approve).getVisibility());
        TextView status = row.findViewById(R.id.text_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        return status.getText().toString();
    }

    /** Taps approve or decline on a row and answers "Yes" in the confirm dialog. */
    private static void review(AdminActivity admin, String title, int button) {
        row(admin, title).findViewById(button).performClick();
        // The tap starts the confirm dialog as an activity; the recorded Intent is used to build
        // it, since Robolectric does not launch it.
        Intent dialog = shadowOf(admin).getNextStartedActivity();
        ActivityController<CustomDialog> confirm = Robolectric.buildActivity(CustomDialog.class, dialog).setup();
        confirm.get().findViewById(R.id.btn_ok).findViewById(R.id.card).performClick();
        // Tapping OK must finish the dialog; the controller then runs pause, stop and destroy so
        // the dialog does not stay alive.
        assertTrue(confirm.get().isFinishing());
        confirm.pause().stop().destroy();
    }
}
