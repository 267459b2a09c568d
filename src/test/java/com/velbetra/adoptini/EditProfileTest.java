/*
 * Drives the profile owner's edit screens and the moderator's review of account-type requests
 * through Robolectric against the test backend. It checks both what the screens show and what the
 * server then stores. Each test signs a user in and opens a profile by id. It uses edit to start
 * the screen a button asked for, and returnTo to hand that screen's result back, since Robolectric
 * neither launches started activities nor delivers their results by itself. The request tests
 * switch the session user partway through, so the order of signIn and Session.SetUser calls
 * decides whose view each step sees.
 */
package com.velbetra.adoptini;

import static com.velbetra.adoptini.ProfileTest.deliverPushes;
import static com.velbetra.adoptini.ProfileTest.open;
import static com.velbetra.adoptini.ProfileTest.pick;
import static com.velbetra.adoptini.ProfileTest.png;
import static com.velbetra.adoptini.ProfileTest.row;
import static com.velbetra.adoptini.ProfileTest.started;
import static com.velbetra.adoptini.ProfileTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

import Fragments.TrustedFragment;
import dialogs.CustomDialog;

/** Editing the own profile: details, contact methods, username, and the account-type request and its review. */
public class EditProfileTest extends AppTest {

    // ---------------------------------------------------------------- helpers

    /** Clicks the given button and starts the edit screen it asks for. */
    static <T extends Activity> T edit(Activity profile, View button, Class<T> screen) throws Exception {
        // Clicking only records the start intent, so the screen is built from that recorded
        // intent; any extras the profile put on it reach the screen as they would on a device.
        button.performClick();
        return Robolectric.buildActivity(screen, started(profile, screen.getName())).setup().get();
    }

    /** Hands the edit screen's result back to the profile, as the system does when it closes. */
    static void returnTo(Activity host, Activity screen) throws Exception {
        // The result code is read only after the screen is finishing, because the screen may set
        // it after an asynchronous save rather than at the click.
        waitFor(screen::isFinishing);
        // receiveResult looks up the request code of an earlier startActivityForResult whose
        // intent equals this one, so an intent naming the screen's class is expected to match the
        // one the host started. The result data is null, so only the code reaches the host's
        // onActivityResult.
        Intent forResult = new Intent(host, screen.getClass());
        shadowOf(host).receiveResult(forResult, shadowOf(screen).getResultCode(), null);
    }

    /**
     * True only when the icon shows R.drawable.valid; an icon with no drawable yet counts as not
     * valid instead of throwing.
     */
    static boolean valid(ImageView icon) {
        return icon.getDrawable() != null && shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.valid;
    }

    /** Answers a photo slot's picker with a content Uri holding a small image. */
    static void addPhoto(Activity a, View slot) throws Exception {
        // The slot's add button must open a chooser that wraps ACTION_GET_CONTENT; the test then
        // answers that chooser as a picker app would.
        slot.findViewById(R.id.btn_add).performClick();
        Intent chooser = started(a, Intent.ACTION_CHOOSER);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The slot's view id is part of the Uri, so two slots on one screen get different Uris and
        // separate registrations.
        Uri uri = Uri.parse("content://media/picked/" + slot.getId());
        byte[] image = png();
        // The supplier builds a fresh stream on each call, so the screen can open the Uri more
        // than once and read the whole image each time.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(image));
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void editProfileDetailsAndTheProfileShowsThem() throws Exception {
        signIn("alice", "alicepass");
        ProfileActivity profile = open(2);
        // Alice already has a username, shown as @alice, so the set-username button is hidden on
        // her own profile while both edit buttons show.
        assertEquals(View.VISIBLE, profile.btn_edit_profile.getVisibility());
        assertEquals(View.VISIBLE, profile.btn_edit_contact.getVisibility());
        assertEquals(View.GONE, profile.btn_set_username.getVisibility());
        assertEquals(View.GONE, profile.container_actions.getVisibility());
        assertEquals("@alice", profile.text_profile_username.getText().toString());

        EditProfileActivity a = edit(profile, profile.btn_edit_profile, EditProfileActivity.class);
        a.text_description.setText("I foster kittens");
        // The wilaya picker opens a list, and pick is handed the name of the second entry in
        // Settings.wilayas, so no wilaya name is hard-coded.
        a.picker_wilaya.findViewById(R.id.card).performClick();
        String wilaya = Settings.wilayas.get(1).name;
        pick(a, wilaya);
        a.findViewById(R.id.btn_post).performClick();
        returnTo(profile, a);
        assertEquals(a.getString(R.string.Profile_updated), ShadowToast.getTextOfLatestToast());

        // The profile shows the new values without being reopened, so its result handling
        // refreshed it; the fresh open(2) then shows the server stored the wilaya.
        assertEquals("I foster kittens", profile.text_description.getText().toString());
        assertEquals(wilaya, profile.text_from.getText().toString());
        assertEquals(wilaya, open(2).text_from.getText().toString());
    }

    @Test
    public void editContactMethodsWithTheirChecks() throws Exception {
        signIn("alice", "alicepass");
        ProfileActivity profile = open(2);
        EditContactsActivity a = edit(profile, profile.btn_edit_contact, EditContactsActivity.class);

        // Each row holds a number and whether both phone checks should accept it. Only the
        // nine-digit number starting with 55 passes, while eight digits, ten digits and a
        // nine-digit number starting with 4 fail. The number is the assertion message, so a
        // failing row names itself.
        String[][] phones = {{"55123456", "no"}, {"5512345678", "no"}, {"451234567", "no"}, {"551234567", "yes"}};
        for (String[] p : phones) {
            a.text_phone.setText(p[0]);
            // Both fields get the same number, so one table checks the phone and the WhatsApp
            // validators alike.
            a.text_whatsapp.setText(p[0]);
            assertEquals(p[0], p[1].equals("yes"), valid(a.icon_valid_phone));
            assertEquals(p[0], p[1].equals("yes"), valid(a.icon_valid_whatsapp));
        }
        a.text_telegram.setText("abcd");
        assertFalse(valid(a.icon_valid_telegram));
        a.text_instagram.setText("a..b");
        assertFalse(valid(a.icon_valid_instagram));
        a.text_facebook.setText("facebook.com/alice");
        assertFalse(valid(a.icon_valid_facebook));
        // With three fields still invalid, posting is refused with a toast and the screen stays
        // open.
        a.btn_post.performClick();
        assertEquals("fix errors first", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        a.text_telegram.setText("alice_cat");
        a.text_instagram.setText("a.b");
        a.text_facebook.setText("https://www.facebook.com/alice");
        assertTrue(valid(a.icon_valid_telegram) && valid(a.icon_valid_instagram) && valid(a.icon_valid_facebook));
        // The public switch starts off, which is why the profile later labels the contacts as
        // private.
        assertFalse(a.switch_public.isChecked());

        // "Who can see": the trusted users sheet, whose rows open their profiles.
        a.btn_who_can_see.performClick();
        // The sheet may not be attached right after the click, so the test waits for a fragment
        // before taking the first one.
        waitFor(() -> !a.getSupportFragmentManager().getFragments().isEmpty());
        Fragment sheet = a.getSupportFragmentManager().getFragments().get(0);
        assertTrue(sheet instanceof TrustedFragment);
        View mod = row(sheet.getView().findViewById(R.id.recyclerView), 0, R.id.text_username);
        assertEquals("Mod Erator", text(mod, R.id.text_username));
        mod.findViewById(R.id.card).performClick();
        // The sheet's row carries the user's id, 1 for the moderator, into the profile it opens.
        assertEquals(1, started(a, ProfileActivity.class.getName()).getExtras().getInt("id"));

        a.btn_post.performClick();
        returnTo(profile, a);
        assertEquals("Contact methods updated", ShadowToast.getTextOfLatestToast());
        // Five rows, one for each filled method: phone, WhatsApp, Telegram, Instagram and
        // Facebook.
        assertEquals(5, profile.listview_contacts.getAdapter().getCount());
        assertEquals("(" + a.getString(R.string.Private) + ")", profile.text_contact_me_public.getText().toString());
        // The stored phone gains the +213 prefix, so 551234567 becomes +213551234567.
        assertEquals("+213551234567", open(2).loaded_user.phone);
    }

    @Test
    public void setUsernameWithItsChecksAndTheServerExistsAnswer() throws Exception {
        // A Google account starts without a username.
        JSONObject login = appSession().call("login_with_google", new JSONObject().put("token", "g-bob|Bob Stone"));
        // The login answer's user_info is parsed with Gson and passed through checkContent before
        // it becomes the session user, so open treats Bob as the signed-in owner.
        User bob = new Gson().fromJson(login.getJSONObject("user_info").toString(), User.class);
        bob.checkContent();
        Session.SetUser(bob);
        ProfileActivity profile = open(bob.id);
        // Without a username the profile offers the set button and hides the @username line.
        assertEquals(View.VISIBLE, profile.btn_set_username.getVisibility());
        assertEquals(View.GONE, profile.text_profile_username.getVisibility());

        EditUsernameActivity a = edit(profile, profile.btn_set_username, EditUsernameActivity.class);
        // All four names must leave the icon not valid: one with an upper-case letter, one of four
        // characters, one with a leading underscore and one with a doubled dot. Each name is its
        // own assertion message.
        for (String bad : new String[]{"Bobby", "abcd", "_bobby", "bo..by"}) {
            a.text_username.setText(bad);
            assertFalse(bad, valid(a.icon_valid));
        }
        // Posting with the last bad name still typed is refused locally with a toast.
        a.btn_post.performClick();
        assertEquals("username not valid", ShadowToast.getTextOfLatestToast());
        a.text_username.setText("adoptiniuser");
        // The taken notice is checked right after setText with no wait, so this name is flagged on
        // the spot without a post.
        assertEquals(View.VISIBLE, a.text_taken.getVisibility());

        // This name passes the local checks, so only the server can reject it; the waitFor covers
        // that round trip.
        a.text_username.setText("alice");
        assertTrue(valid(a.icon_valid));
        a.btn_post.performClick();
        waitFor(() -> "username already taken".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, a.text_taken.getVisibility());
        // Typing away and back shows that the screen remembers the name the server rejected and
        // keeps it marked not valid.
        a.text_username.setText("alicee");
        a.text_username.setText("alice");
        assertFalse(valid(a.icon_valid));

        a.text_username.setText("bob_stone");
        a.btn_post.performClick();
        returnTo(profile, a);
        assertEquals("@bob_stone", profile.text_profile_username.getText().toString());
        assertEquals(View.GONE, profile.btn_set_username.getVisibility());
        assertEquals("bob_stone", open(bob.id).loaded_user.username);
    }

    @Test
    public void requestVetAccountTypeAndAModeratorApprovesIt() throws Exception {
        User alice = signIn("alice", "alicepass");
        // Registers a push token for alice with the backend, so the later approval has a device to
        // notify.
        appSession().call("update_fcm_token", new JSONObject().put("token", FirebaseMessaging.TOKEN));
        ProfileActivity profile = open(2);
        EditProfileActivity edit = edit(profile, profile.btn_edit_profile, EditProfileActivity.class);
        // A personal account shows Personal on the edit screen's type card before any request.
        assertEquals(edit.getString(R.string.Personal), text(edit.getWindow().getDecorView(), R.id.text_type));
        // The type screen is started from the edit screen rather than the profile, so its result
        // goes back to the edit screen.
        EditProfileAccountTypeActivity a = edit(edit, edit.findViewById(R.id.card_account_type), EditProfileAccountTypeActivity.class);

        // The form stays hidden until a type that can be requested is chosen; picking the shelter
        // only toasts that it is not available yet.
        assertEquals(View.GONE, a.container.getVisibility());
        a.picker_type.findViewById(R.id.card).performClick();
        pick(a, a.getString(R.string.Animal_shelter));
        assertEquals(a.getString(R.string.not_available_yet), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.container.getVisibility());
        a.picker_type.findViewById(R.id.card).performClick();
        pick(a, a.getString(R.string.Veterinarian));
        assertEquals(View.VISIBLE, a.container.getVisibility());

        // Each submit reports only the first missing item: first name, then the AVN document, then
        // the identity card photo. Supplying them one at a time walks through that order.
        View submit = a.findViewById(R.id.btn_post);
        submit.performClick();
        assertEquals(a.getString(R.string.Required) + ": " + a.getString(R.string.First_Name), ShadowToast.getTextOfLatestToast());
        a.text_fullname_first.setText("Alice");
        a.text_fullname_last.setText("Martin");
        submit.performClick();
        assertEquals(a.getString(R.string.Please_add) + ": " + a.getString(R.string.avn), ShadowToast.getTextOfLatestToast());
        addPhoto(a, a.photosView_avn.findViewById(R.id.photo_1));
        assertEquals(1, a.photosView_avn.images_count);
        submit.performClick();
        assertEquals(a.getString(R.string.Please_add) + ": " + a.getString(R.string.A_photo_of_your_identity_card),
                ShadowToast.getTextOfLatestToast());
        addPhoto(a, a.photosView_id.findViewById(R.id.photo_1));
        submit.performClick();
        // This is the same handoff returnTo performs, but with the edit screen as host, because
        // that screen started this one.
        waitFor(a::isFinishing);
        shadowOf(edit).receiveResult(new Intent(edit, a.getClass()), shadowOf(a).getResultCode(), null);
        TextView pending = edit.findViewById(R.id.text_pending);
        assertEquals(View.VISIBLE, pending.getVisibility());
        // The edit screen now shows the request as pending and names the requested type.
        assertTrue(pending.getText().toString().contains(a.getString(R.string.Veterinarian)));

        // The moderator reviews it in the admin screen.
        signIn("moderator", "secret123");
        // The admin screen loads requests from the server, so the count text is awaited before any
        // row is read.
        ActivityController<AdminActivity> admin = Robolectric.buildActivity(AdminActivity.class).setup();
        TextView records = admin.get().findViewById(R.id.frame_act_requests).findViewById(R.id.text_records);
        waitFor(() -> records.getText().toString().equals("Total requests: 1"));
        View request = row(admin.get().findViewById(R.id.frame_act_requests).<RecyclerView>findViewById(R.id.recyclerView), 0, R.id.text_name);
        assertEquals("Alice Martin", text(request, R.id.text_name));
        assertEquals("vet", text(request, R.id.text_changing_to));
        // Approving opens CustomDialog as a separate activity, which the test builds from the
        // started intent so it can press OK itself.
        request.findViewById(R.id.btn_approve).findViewById(R.id.card).performClick();
        Intent dialog = started(admin.get(), CustomDialog.class.getName());
        ActivityController<CustomDialog> confirm = Robolectric.buildActivity(CustomDialog.class, dialog).setup();
        confirm.get().findViewById(R.id.btn_ok).findViewById(R.id.card).performClick();
        // Running the dialog through to destroy ends it as closing it on a device would, before
        // the row's change is awaited.
        confirm.pause().stop().destroy();
        waitFor(() -> request.findViewById(R.id.panel_actions).getVisibility() == View.GONE);
        assertEquals("request approved", ShadowToast.getTextOfLatestToast());

        // The requester is told, and the profile now carries the vet badge.
        Session.SetUser(alice);
        deliverPushes(backend);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the text before the first '#' of the approval string is compared, so whatever a
        // notification puts after it does not matter.
        String approved = a.getString(R.string.act_request_aaproved).split("#")[0];
        // The check passes if any one posted notification contains that text; the |= keeps it true
        // once found.
        boolean told = false;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            told |= String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(approved);
        }
        assertTrue(told);
        // A fresh open(2) reads alice from the server, so the badge shows the approval was stored.
        assertEquals(View.VISIBLE, open(2).badge_vet.getVisibility());
    }

    @Test
    public void theModeratorScrollsToTheNextPageOfRequests() throws Exception {
        // Every request uses the same fields and one PNG for both the avn and identity parts; the
        // eleven users differ only in name.
        JSONObject fields = new JSONObject().put("changing_to", "vet").put("full_name_first", "A")
                .put("full_name_last", "Vet").put("display_name_as", 0);
        for (int i = 1; i <= 11; i++) {
            Other.add(backend, "vet" + i, "Vet " + i).multipart("change_account_type", fields, png(), "avn", "identity");
        }
        signIn("moderator", "secret123");
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        RecyclerView list = admin.findViewById(R.id.frame_act_requests).findViewById(R.id.recyclerView);
        // The first load holds ten rows, and scrolling to the last of them must fetch the eleventh
        // as a second page.
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        list.smoothScrollToPosition(9);
        waitFor(() -> list.getAdapter().getItemCount() == 11);
    }

    @Test
    public void aReusedRequestRowShowsItsOwnButtonsAndDocuments() throws Exception {
        JSONObject fields = new JSONObject().put("changing_to", "vet").put("full_name_first", "Alice")
                .put("full_name_last", "Martin").put("display_name_as", 0);
        // Alice's request adds a diplome image and bob's has none, so rebinding one holder from
        // hers to his shows whether her image and click handler linger.
        alice().multipart("change_account_type", fields, png(), "avn", "identity", "diplome");
        Other.add(backend, "bob", "Bob Stone").multipart("change_account_type", fields, png(), "avn", "identity");

        signIn("moderator", "secret123");
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        RecyclerView list = admin.findViewById(R.id.frame_act_requests).findViewById(R.id.recyclerView);
        View request = row(list, 0, R.id.text_name);
        ImageView diplome = request.findViewById(R.id.image_diplome);
        // Images arrive asynchronously, so the diploma's drawable is awaited before approving.
        waitFor(() -> diplome.getDrawable() != null);
        request.findViewById(R.id.btn_approve).findViewById(R.id.card).performClick();
        ActivityController<CustomDialog> confirm = Robolectric.buildActivity(CustomDialog.class,
                started(admin, CustomDialog.class.getName())).setup();
        confirm.get().findViewById(R.id.btn_ok).findViewById(R.id.card).performClick();
        confirm.pause().stop().destroy();
        // After approval the row hides its action panel; rebinding it to bob's still-open request
        // must show the panel again.
        waitFor(() -> request.findViewById(R.id.panel_actions).getVisibility() == View.GONE);

        // scrolling binds the row's holder to bob's request, which has no diploma
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(list.getChildViewHolder(request), 1);
        assertEquals("Bob Stone", text(request, R.id.text_name));
        assertEquals(View.VISIBLE, request.findViewById(R.id.panel_actions).getVisibility());
        assertNull(diplome.getDrawable());
        assertFalse(diplome.hasOnClickListeners());
    }

    @Test
    public void moderatorDeniesARequest() throws Exception {
        signIn("alice", "alicepass");
        JSONObject fields = new JSONObject().put("changing_to", "vet").put("full_name_first", "Alice")
                .put("full_name_last", "Martin").put("display_name_as", 0);
        // The request goes straight to the backend as alice, skipping the type screen the test
        // above already covers.
        assertEquals("success", appSession().multipart("change_account_type", fields, png(), "avn", "identity").getString("status"));

        signIn("moderator", "secret123");
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        View request = row(admin.findViewById(R.id.frame_act_requests).<RecyclerView>findViewById(R.id.recyclerView), 0, R.id.text_name);
        request.findViewById(R.id.btn_deny).findViewById(R.id.card).performClick();
        ActivityController<CustomDialog> confirm = Robolectric.buildActivity(CustomDialog.class,
                started(admin, CustomDialog.class.getName())).setup();
        confirm.get().findViewById(R.id.btn_ok).findViewById(R.id.card).performClick();
        confirm.pause().stop().destroy();
        waitFor(() -> request.findViewById(R.id.panel_actions).getVisibility() == View.GONE);
        assertEquals("request declined", ShadowToast.getTextOfLatestToast());

        // After a denial alice keeps her individual type and is no longer marked pending.
        User alice = open(2).loaded_user;
        assertEquals("individual", alice.account_type);
        assertFalse(alice.account_type_change_pending);
    }
}
