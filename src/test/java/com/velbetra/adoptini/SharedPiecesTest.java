/*
 * Exercises the shared views, dialogs, animations and helpers from the screens where the app shows
 * them, driving activities under Robolectric and advancing the main looper by hand with idle.
 * Several tests share openChatWithRules, which publishes a post as alice and opens a chat on it,
 * then waits until the messaging rules sheet is the latest dialog. nextPage reads the browser
 * intents that links start from a host activity. Some tests change static state before building
 * screens: the backend version, the language, FireWorksPaws.first_spawn and the default time zone.
 * Of these, only the time zone is restored.
 */
package com.velbetra.adoptini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import BackgroundServices.AlarmReceiver;
import BackgroundServices.BackgroundService;
import CustomViews.NoticeView;
import CustomViews.PickerDateView;
import CustomViews.PickerView;
import CustomViews.PrivacyView;
import CustomViews.RoundBtnView;
import Fragments.BottomPickerFragment;
import classes.Animal;
import classes.LanguageClass;
import dialogs.BottomPickerActivity;
import dialogs.CustomDialog;
import dialogs.FireWorks;
import dialogs.FireWorksPaws;
import dialogs.LoadingActivity;
import tools.UIAnimations;
import tools.UtilLocation;

/** The shared UI pieces and helpers, each where the app uses it. */
public class SharedPiecesTest extends AppTest {

    /**
     * Moves the main looper's clock forward by ms and runs every task due in that span, so delayed
     * posts and animations finish without real waiting.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The moderator opens a chat on Alice's post, as PostActivity does; the messaging rules sheet shows. */
    ChatActivity openChatWithRules() throws Exception {
        // publish returns the new post's id, which the chat intent carries as post_id.
        int post = MainScreenTest.publish(this, "alice", "alicepass", "A cat", "alger");
        // Opens the chat the way a post does: with post_id and first_message, not with chat_id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("post_id", post).putExtra("first_message", "Hello");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        return chat;
    }

    @Test
    public void customDialogOffersTheUpdateAndRunsTheChosenAction() throws Exception {
        // The backend is set to report version 99, which this test expects MainActivity to treat
        // as an update, showing the badge and making the logo open the update dialog.
        backend.versionCode = 99;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View badge = main.findViewById(R.id.notif_update);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.image_logo).performClick();
        ActivityController<CustomDialog> dialog = Robolectric.buildActivity(CustomDialog.class,
                MainScreenTest.next(main, CustomDialog.class)).setup();
        CustomDialog shown = dialog.get();
        assertEquals("New update", ((TextView) shown.findViewById(R.id.title)).getText().toString());
        View cancel = shown.findViewById(R.id.btn_cancel);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        // While the dialog is open, back does not close it; only the cancel card does.
        shown.onBackPressed();
        assertFalse(shown.isFinishing());
        cancel.findViewById(R.id.card).performClick();
        assertTrue(shown.isFinishing());
        // The badge and CustomDialog.has_cancel are checked only after the dialog has been paused,
        // stopped and destroyed.
        dialog.pause().stop().destroy();
        assertEquals(View.GONE, badge.getVisibility());
        assertFalse(CustomDialog.has_cancel);
        // With the update dismissed, the logo opens the about screen.
        main.findViewById(R.id.image_logo).performClick();
        assertNotNull(MainScreenTest.next(main, AboutActivity.class));
    }

    @Test
    public void roundButtonMadeInCodeShowsItsText() {
        // The button is built in code with no XML attributes, and setText must still reach its
        // inner R.id.text.
        RoundBtnView button = new RoundBtnView(RuntimeEnvironment.getApplication());
        button.setText("Ok");
        assertEquals("Ok", ((TextView) button.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void privacyViewLinksThePoliciesInTheChatRules() throws Exception {
        ChatActivity chat = openChatWithRules();
        PrivacyView privacy = ShadowDialog.getLatestDialog().findViewById(R.id.privacyView);
        TextView text = privacy.findViewById(R.id.text_title);
        Spanned sentence = (Spanned) text.getText();
        ClickableSpan[] links = sentence.getSpans(0, sentence.length(), ClickableSpan.class);
        // The rules sentence carries exactly two clickable spans: the first covers "Privacy
        // Policy" and the second "Terms of Use".
        assertEquals(2, links.length);
        assertEquals("Privacy Policy", sentence.subSequence(sentence.getSpanStart(links[0]), sentence.getSpanEnd(links[0])).toString());
        assertEquals("Terms of Use", sentence.subSequence(sentence.getSpanStart(links[1]), sentence.getSpanEnd(links[1])).toString());
        assertEquals(chat.getResources().getColor(R.color.colorPrimary),
                sentence.getSpans(0, sentence.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        // Clicking a span starts a view intent for the backend URL plus /privacy or /terms, which
        // nextPage reads back.
        links[0].onClick(text);
        assertEquals(backend.url() + "/privacy", nextPage(chat));
        links[1].onClick(text);
        assertEquals(backend.url() + "/terms", nextPage(chat));
    }

    /**
     * Discards started intents until it reaches an ACTION_VIEW one and returns its data string; a
     * view intent must have been started on host before this is called.
     */
    static String nextPage(Activity host) {
        Intent started;
        do {
            started = shadowOf(host).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(started.getAction()));
        return started.getDataString();
    }

    @Test
    public void loadingOverlayCoversAcceptingTheChatRules() throws Exception {
        ChatActivity chat = openChatWithRules();
        BottomSheetDialog rules = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        // Accepting the rules starts the loading overlay, whose intent is then opened as its own
        // activity.
        rules.findViewById(R.id.btn_ok).performClick();
        Intent started = MainScreenTest.next(chat, LoadingActivity.class);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, started).setup().get();
        assertEquals("...", ((TextView) loading.findViewById(R.id.text)).getText().toString());
        // Back is ignored while loading; the overlay finishes by itself once accepting is done,
        // and the sheet closes and the current user's accepted_terms_messaging flag is set.
        loading.onBackPressed();
        assertFalse(loading.isFinishing());
        waitFor(loading::isFinishing);
        assertFalse(rules.isShowing());
        assertTrue(Session.currentuser.accepted_terms_messaging);
    }

    @Test
    public void loadingOverlayHiddenBeforeItOpensClosesAtOnce() throws Exception {
        // No one is signed in, so following is refused and the overlay is hidden before its
        // activity is created.
        ProfileActivity anonymous = ProfileTest.open(1);
        anonymous.btn_follow.findViewById(R.id.card).performClick();   // logged out: shown and hidden at once
        Intent started = MainScreenTest.next(anonymous, LoadingActivity.class);
        // Because the hide came first, the overlay finishes during setup instead of staying on
        // screen.
        assertTrue(Robolectric.buildActivity(LoadingActivity.class, started).setup().get().isFinishing());
    }

    @Test
    public void bottomPickerFragmentOffersTheChatActions() throws Exception {
        ChatActivity chat = openChatWithRules();
        ShadowDialog.getLatestDialog().dismiss();
        // The more-actions button adds a BottomPickerFragment; idle(100) lets the fragment
        // transaction run.
        chat.findViewById(R.id.btn_more_actions).performClick();
        idle(100);
        BottomPickerFragment sheet = null;
        // If several pickers were present, the last one found is kept.
        for (Fragment f : chat.getSupportFragmentManager().getFragments()) {
            if (f instanceof BottomPickerFragment) {
                sheet = (BottomPickerFragment) f;
            }
        }
        assertNotNull(sheet);
        assertEquals("Actions", ((TextView) sheet.getView().findViewById(R.id.text_title)).getText().toString());
        ListView list = sheet.getView().findViewById(R.id.list_view);
        // The sheet lists two actions; the second row hides its radio image, and tapping it closes
        // the sheet and shows the toast.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.image_radio).getVisibility());
        row.performClick();
        idle(500);
        assertFalse(sheet.isAdded());
        assertEquals("Not available yet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bottomPickerFragmentClosesWhenTheScreenIsRecreated() throws Exception {
        int post = MainScreenTest.publish(this, "alice", "alicepass", "A cat", "alger");
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("post_id", post).putExtra("first_message", "Hello")).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        ShadowDialog.getLatestDialog().dismiss();
        controller.get().findViewById(R.id.btn_more_actions).performClick();
        idle(100);
        // A rotation recreates the sheet without its options.
        controller.recreate();
        idle(500);
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof BottomPickerFragment);
        }
    }

    @Test
    public void pickerViewListsEachWilayaOnceAndShowsTheChoice() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A set of the names having the same size as the wilaya list means no wilaya name repeats;
        // each wilaya must also have at least one city.
        assertEquals(new HashSet<>(Settings.wilayasNames).size(), Settings.wilayas.size());
        for (Settings.wilaya w : Settings.wilayas) {
            assertFalse(w.name, w.cities.isEmpty());
        }
        PickerView picker = main.findViewById(R.id.picker_location);
        // The picker holds one value more than there are wilayas. After pick(3), the text shows
        // wilayasNames.get(2) in lower case, so picker index i shows wilaya i-1.
        assertEquals(Settings.wilayas.size() + 1, picker.values.size());

        // Back and taps outside are ignored until the sheet has slid in; then outside closes it.
        picker.findViewById(R.id.card).performClick();
        Intent started = MainScreenTest.next(main, BottomPickerActivity.class);
        BottomPickerActivity sheet = Robolectric.buildActivity(BottomPickerActivity.class, started).setup().get();
        // Back is ignored until the sheet has slid in; after 600 ms the title is set, and tapping
        // the space outside closes the sheet while leaving current_index at 0.
        sheet.onBackPressed();
        assertFalse(sheet.isFinishing());
        idle(600);
        assertEquals(main.getString(R.string.Select_wilaya), ((TextView) sheet.findViewById(R.id.text_title)).getText().toString());
        sheet.findViewById(R.id.space).performClick();
        assertTrue(sheet.isFinishing());
        assertEquals(0, picker.current_index.intValue());

        MainScreenTest.pick(main, picker, 3);
        assertEquals(3, picker.current_index.intValue());
        assertEquals(Settings.wilayasNames.get(2).toLowerCase(),
                ((TextView) picker.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void pickerDateViewAndNoticeViewOnTheNewPostForm() throws Exception {
        signIn("alice", "alicepass");
        NewPostActivity form = Robolectric.buildActivity(NewPostActivity.class,
                new Intent().putExtra("animal_id", 2).putExtra("type", 1)).setup().get();
        // Waits for the form's loading overlay to hide before touching its fields.
        waitFor(() -> form.findViewById(R.id.panel_loading_overlay).getVisibility() != View.VISIBLE);

        PickerDateView lost = form.findViewById(R.id.pickerdate_lostdate);
        assertFalse(lost.picked);
        lost.findViewById(R.id.card).performClick();
        idle(500);
        // The calendar is the dialog fragment tagged "tag"; confirming it without choosing a day
        // must mark the picker as picked and label it "Today".
        DialogFragment calendar = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("tag");
        calendar.getDialog().findViewById(R.id.confirm_button).performClick();
        idle(500);
        assertTrue(lost.picked);
        assertEquals("Today", ((TextView) lost.findViewById(R.id.text)).getText().toString());

        NoticeView notice = form.findViewById(R.id.notice);
        assertEquals(form.getString(R.string.notice_new_post),
                ((TextView) notice.findViewById(R.id.noticeView_text_title)).getText().toString());
        assertEquals(View.VISIBLE, notice.findViewById(R.id.noticeView_text_description).getVisibility());
        // The form's main notice hides its close button; the adoption notice has one, and clicking
        // it hides the whole notice.
        assertEquals(View.GONE, notice.findViewById(R.id.noticeView_btn_close).getVisibility());
        NoticeView adoption = form.findViewById(R.id.notice_adoption);
        adoption.setVisibility(View.VISIBLE);
        adoption.findViewById(R.id.noticeView_btn_close).performClick();
        assertEquals(View.GONE, adoption.getVisibility());
    }

    @Test
    public void pickerDateViewShowsThePickedDayWestOfUtc() throws Exception {
        // Reruns the form test with a default zone west of UTC, where the label must still read
        // "Today"; the old default is put back in finally so later tests are not affected.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            pickerDateViewAndNoticeViewOnTheNewPostForm();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void viewPageAdapterShowsTheTabsAsPages() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.viewPager);
        assertEquals(4, pager.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            // instantiateItem must return the page already at that index instead of making a new
            // one.
            assertSame(pager.getChildAt(i), pager.getAdapter().instantiateItem(pager, i));
        }
        // Tapping the fourth tab moves the pager to item 3 after 500 ms of looper time.
        main.findViewById(R.id.btn_tab_3).performClick();
        idle(500);
        assertEquals(3, pager.getCurrentItem());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(3, ((ViewPager) welcome.findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    @Test
    public void fireworksRiseAndAreRemoved() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // FireWorks adds one container to the decor view, so the root gains exactly one child
        // while it plays.
        ViewGroup root = (ViewGroup) main.getWindow().getDecorView();
        int before = root.getChildCount();
        new FireWorks(main).show(R.drawable.paw, Color.RED, 24);
        ViewGroup container = root.findViewById(R.id.fireworks_container);
        assertEquals(before + 1, root.getChildCount());
        // After 10 s, the kept container reference still holds 20 children, but the container is
        // no longer attached to the root.
        idle(10000);
        assertEquals(20, container.getChildCount());
        assertEquals(before, root.getChildCount());

        FireWorksPaws paws = new FireWorksPaws(main);
        paws.show(R.drawable.paw, Color.RED, 24);
        container = root.findViewById(R.id.fireworks_container);
        idle(1000);
        // Paws spawn over time, so after 1 s the count is only bounded, from 12 to 30.
        assertTrue(container.getChildCount() >= 12 && container.getChildCount() <= 30);
        // finish_(false) takes up to 2 s of looper time to remove the container, while
        // finish_(true) below removes it with no idling.
        paws.finish_(false);
        idle(2000);
        assertEquals(before, root.getChildCount());
    }

    @Test
    public void bigPawsThatCannotKeepApartStillShowAndGo() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) main.getWindow().getDecorView();
        int before = root.getChildCount();
        // The flag is cleared before construction; with size 100, the paws still appear, at least
        // 12 within 1 s.
        FireWorksPaws.first_spawn = false;
        FireWorksPaws paws = new FireWorksPaws(main);
        paws.show(R.drawable.paw, Color.RED, 100);
        idle(1000);
        assertTrue(((ViewGroup) root.findViewById(R.id.fireworks_container)).getChildCount() >= 12);
        paws.finish_(true);
        assertEquals(before, root.getChildCount());
    }

    @Test
    public void shakeErrorSwingsTenPixelsAndComesBack() {
        TranslateAnimation shake = UIAnimations.shakeError();
        shake.initialize(100, 100, 100, 100);
        assertEquals(500, shake.getDuration());
        Transformation t = new Transformation();
        float[] values = new float[9];
        shake.setStartTime(0);
        // 500 / 28 is integer division, giving 17 ms, the time at which the translation x (matrix
        // values[2]) is expected near 10 pixels; at 500 ms it is back near 0.
        shake.getTransformation(500 / 28, t);
        t.getMatrix().getValues(values);
        assertEquals(10f, values[2], 0.5f);
        shake.getTransformation(500, t);
        t.getMatrix().getValues(values);
        assertEquals(0f, values[2], 0.5f);
    }

    @Test
    public void utilLocationGivesTheFirstKnownFix() {
        Application app = RuntimeEnvironment.getApplication();
        // Without the location permission, the call with false returns null; after the grant and a
        // simulated GPS fix at 36.75, 3.05, the call with true returns that fix.
        assertNull(UtilLocation.getLastKnownLoaction(false, app));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(36.75);
        fix.setLongitude(3.05);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .simulateLocation(fix);
        Location found = UtilLocation.getLastKnownLoaction(true, app);
        assertEquals(36.75, found.getLatitude(), 0.001);
    }

    @Test
    public void animalCatalogueNamesTheTabsInTheChosenLanguage() throws Exception {
        // The language is set before MainActivity is built, so the tabs and animal names are made
        // in language 2.
        Settings.changeLanguage(2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Chats", Animal.get_animal_by_id(2).get());
        assertEquals(5, Animal.get_animal_by_id(1).ages.length);
        assertEquals(0, Animal.get_animal_by_id(3).ages.length);
        // Animal 1 has five ages, animal 3 none, and an unknown id such as 9 gives null.
        assertNull(Animal.get_animal_by_id(9));
        ViewGroup tabs = Fragments.MainFragment.instance.getView().findViewById(R.id.holder_animals);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            names.add(((TextView) tab.findViewById(R.id.title)).getText().toString());
            // Only the first two tabs are fully opaque; the rest are drawn at 0.2 alpha. Tab 0 is
            // animal 2 ("Chats") and tab 1 is the dogs string.
            assertEquals(i < 2 ? 1f : 0.2f, tab.getAlpha(), 0.01f);
        }
        assertEquals(main.getString(R.string.dogs), names.get(1));
        assertEquals("Chats", names.get(0));
    }

    @Test
    public void languageClassParsesAndFormatsLanguages() {
        // Of the five entries, only en:2 and fr survive; fr's unreadable level becomes 0, while
        // de:1, the repeated en:3 and the bare ar are dropped.
        ArrayList<LanguageClass> langs = LanguageClass.parse_languages("en:2,fr:x,de:1,en:3,ar");
        assertEquals(2, langs.size());
        assertEquals("en:2,fr:0", LanguageClass.languages_to_string(langs));
        List<android.text.Spannable> shown = LanguageClass.format_languages(langs);
        // Level 2 is shown as "Fluent" and level 0 as "Basic"; a grey color span starts right
        // after the language name, and a level of 9 removes the entry from the formatted list.
        assertEquals("English - Fluent", shown.get(0).toString());
        assertEquals("Français - Basic", shown.get(1).toString());
        ForegroundColorSpan grey = shown.get(0).getSpans(0, 20, ForegroundColorSpan.class)[0];
        assertEquals("English".length(), shown.get(0).getSpanStart(grey));
        langs.get(0).level = 9;
        assertEquals(1, LanguageClass.format_languages(langs).size());
    }

    @Test
    public void alarmBroadcastStartsTheBackgroundService() {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast is limited to the app's own package; idle(10) delivers it, and the
        // receiver must start BackgroundService.
        app.sendBroadcast(new Intent(AlarmReceiver.ACTION_REFRESH_SUBWAY_ALARM).setPackage(app.getPackageName()));
        idle(10);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
        BackgroundService running = Robolectric.buildService(BackgroundService.class, service).create().get();
        // The service asks to be restarted if killed (START_STICKY) and posts a foreground
        // notification.
        assertEquals(android.app.Service.START_STICKY, running.onStartCommand(service, 0, 1));
        assertNotNull(shadowOf(running).getLastForegroundNotification());
    }
}
