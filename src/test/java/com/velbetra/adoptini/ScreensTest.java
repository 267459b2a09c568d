/*
 * Opens every activity the app declares under Robolectric, each with the extras its callers pass,
 * and checks that its content view ends up with at least one child. The screens are first
 * collected in a map from class to intent, where null means no extras. The intents for
 * PickLocationActivity and BottomPickerActivity are taken from what their helpers start on
 * MainActivity. Failures are gathered instead of thrown, so one run reports every broken screen. A
 * final count check against the manifest makes any newly declared activity fail the test until it
 * is listed here.
 */
package com.velbetra.adoptini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import classes.Pickerview_item;
import classes.Pickerview_params;
import dialogs.BottomPickerActivity;
import dialogs.CustomDialog;
import dialogs.FilterActivity;
import dialogs.LoadingActivity;
import dialogs.ReportPostActivity;
import dialogs.ReportProfileActivity;

/** Job 1: every Activity in the manifest opens with the extras its callers pass. */
public class ScreensTest extends AppTest {

    @Test
    public void everyScreenOpensWithItsLayout() throws Exception {
        // Signs in first, so the screens that show the current user have one; the id, username,
        // picture and name of me feed several extras below.
        User me = signIn("moderator", "secret123");
        // main is the context for setClass and the host whose started intents are read for the two
        // helper-opened screens.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The LinkedHashMap keeps insertion order, so screens open and failures are reported in
        // this order; putting the same class twice would overwrite its entry and shrink the count
        // checked at the end.
        Map<Class<? extends Activity>, Intent> screens = new LinkedHashMap<>();
        screens.put(MainActivity.class, null);
        screens.put(AboutActivity.class, null);
        screens.put(AdminActivity.class, null);
        screens.put(ChatActivity.class, new Intent().putExtra("chat_id", 1));
        screens.put(EditContactsActivity.class, null);
        screens.put(EditProfileAccountTypeActivity.class, null);
        screens.put(EditProfileActivity.class, null);
        screens.put(EditUsernameActivity.class, null);
        screens.put(FavouritesPostsActivity.class, null);
        screens.put(FollowersActivity.class, new Intent().putExtra("get_followers", true));
        screens.put(FoundPetsActivity.class, null);
        screens.put(HistoryPostsActivity.class, null);
        screens.put(LoginActivity.class, null);
        screens.put(LoginUsernameActivity.class, null);
        screens.put(LostPetsActivity.class, null);
        // Wilaya 15 and its first city are reused for PickLocationActivity below, so both map
        // screens get the same place.
        screens.put(MapActivity.class, new Intent().putExtra("wilaya", Settings.wilayas.get(15).name)
                .putExtra("city", Settings.wilayas.get(15).cities.get(0)).putExtra("animal_id", 2));
        screens.put(MessagesActivity.class, null);
        screens.put(NewPostActivity.class, new Intent().putExtra("animal_id", 2).putExtra("type", 1));
        screens.put(OverlayActivity.class, null);
        screens.put(PostActivity.class, new Intent().putExtra("id", 1));
        screens.put(ProfileActivity.class, new Intent().putExtra("id", me.id));
        screens.put(SearchUsersActivity.class, null);
        screens.put(SettingsActivity.class, null);
        screens.put(ShareProfileActivity.class, new Intent().putExtra("username", me.username)
                .putExtra("picture", me.picture).putExtra("id", (int) me.id));
        screens.put(TrustedActivity.class, null);
        screens.put(UserPostsActivity.class, new Intent().putExtra("id", me.id).putExtra("name", me.name));
        screens.put(WelcomeActivity.class, null);
        screens.put(CustomDialog.class, new Intent().putExtra("title", "t").putExtra("Desc", "d")
                .putExtra("ok_text", "ok").putExtra("cancel_text", "no"));
        screens.put(FilterActivity.class, new Intent().putExtra("animal_id", 2));
        screens.put(LoadingActivity.class, new Intent().putExtra("text", "..."));
        screens.put(ReportPostActivity.class, new Intent().putExtra("id", 1));
        screens.put(ReportProfileActivity.class, new Intent().putExtra("id", me.id));
        screens.put(ReportChatActivity.class, new Intent().putExtra("id", 1));
        // PickLocationActivity and BottomPickerActivity are opened by their own start/show helpers.
        PickLocationActivity.start(main, "t", "d", Settings.wilayas.get(15).name,
                Settings.wilayas.get(15).cities.get(0), true, "", 100, false);
        // getNextStartedActivity pops the intent that start queued on main, so the screen opens
        // with exactly the extras the helper builds.
        screens.put(PickLocationActivity.class, shadowOf(main).getNextStartedActivity());
        Pickerview_params params = new Pickerview_params();
        params.title = "t";
        params.items = new ArrayList<>();
        // A single default item gives the picker a list to show.
        params.items.add(new Pickerview_item());
        BottomPickerActivity.show(main, params);
        screens.put(BottomPickerActivity.class, shadowOf(main).getNextStartedActivity());

        List<String> failed = new ArrayList<>();
        for (Map.Entry<Class<? extends Activity>, Intent> screen : screens.entrySet()) {
            // A null entry becomes a fresh Intent; setClass then points either one at the screen
            // being tested.
            Intent intent = screen.getValue() == null ? new Intent() : screen.getValue();
            intent.setClass(main, screen.getKey());
            try {
                // The maps are laid out before their city search can answer, as a first frame is.
                Activity activity = screen.getKey() == MapActivity.class || screen.getKey() == PickLocationActivity.class
                        ? PostTest.withMapLaidOut(Robolectric.buildActivity(screen.getKey(), intent))
                        : Robolectric.buildActivity(screen.getKey(), intent).setup().get();
                waitFor(() -> true);
                ViewGroup content = activity.findViewById(android.R.id.content);
                // A content view with no children means no layout was set during setup.
                if (content.getChildCount() == 0) {
                    failed.add(screen.getKey().getSimpleName() + ": no layout");
                }
            } catch (Throwable e) {
                // Catching Throwable also records errors as well as exceptions, and lets the loop
                // go on to the next screen.
                e.printStackTrace();
                failed.add(screen.getKey().getSimpleName() + ": " + e);
            }
        }
        assertTrue("screens that did not open: " + failed, failed.isEmpty());
        // The map holds 33 direct entries plus the two helper-opened screens, 35 in all, so the
        // manifest must declare exactly 35 activities.
        int declared = main.getPackageManager().getPackageInfo(main.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities.length;
        assertEquals(declared, screens.size());
    }
}
