/*
 * Lets the signed-in user edit their phone, Telegram, Facebook, Instagram and WhatsApp contacts
 * and choose whether they are public. onCreate binds the views, then set_data fills the fields
 * from Session.currentuser and runs check_data. check_data also reruns after every text edit. It
 * refreshes the valid/unvalid icons and caches the trimmed values in the phone…whatsapp fields.
 * save calls check_data once more, so the posted JSON uses freshly cached strings. On a success
 * status it replaces the session user with the one returned and finishes with RESULT_OK.
 */
package com.velbetra.adoptini;

import Fragments.TrustedFragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;

import dialogs.LoadingActivity;

import es.dmoral.toasty.Toasty;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EditContactsActivity extends BaseActivity {

    TextInputEditText text_phone, text_telegram, text_facebook, text_instagram, text_whatsapp;
    ImageView icon_valid_phone, icon_valid_telegram, icon_valid_facebook, icon_valid_instagram, icon_valid_whatsapp;
    MaterialButton btn_post;
    SwitchCompat switch_public;
    TextView text_public;
    MaterialButton btn_who_can_see;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_contacts);

        switch_public = findViewById(R.id.switch_public);
        text_public = findViewById(R.id.text_public);
        btn_who_can_see = findViewById(R.id.btn_who_can_see);
        // Public hides the who-can-see button; private shows both private strings on two lines and
        // reveals the button that opens TrustedFragment.
        switch_public.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    text_public.setText(getString(R.string.contact_methods_public));
                    btn_who_can_see.setVisibility(View.GONE);
                } else {
                    text_public.setText(getString(R.string.contact_methods_privat) + "\n" + getString(R.string.contact_methods_privat_2));
                    btn_who_can_see.setVisibility(View.VISIBLE);
                }
            }
        });
        btn_who_can_see.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrustedFragment.showFrag(getSupportFragmentManager());
            }
        });
        text_phone = findViewById(R.id.text_phone);
        text_telegram = findViewById(R.id.text_telegram);
        text_facebook = findViewById(R.id.text_facebook);
        text_instagram = findViewById(R.id.text_instagram);
        text_whatsapp= findViewById(R.id.text_whatsapp);
        icon_valid_phone = findViewById(R.id.icon_valid_phone);
        icon_valid_telegram = findViewById(R.id.icon_valid_telegram);
        icon_valid_facebook = findViewById(R.id.icon_valid_facebook);
        icon_valid_instagram= findViewById(R.id.icon_valid_instagram);
        icon_valid_whatsapp = findViewById(R.id.icon_valid_whatsapp);
        add_listner(text_phone);
        add_listner(text_telegram);
        add_listner(text_facebook);
        add_listner(text_instagram);
        add_listner(text_whatsapp);

        btn_post = findViewById(R.id.btn_post);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Default result, so leaving through the back button or any finish() before a successful
        // save reports RESULT_CANCELED; only the save success path changes it to RESULT_OK.
        setResult(RESULT_CANCELED);
        btn_post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        // Filling the text fields fires their watchers, which call check_data on every field and
        // icon, so every view must already be bound before this call.
        set_data();
    }

    /**
     * Any change to the given field revalidates the whole form, not just that field.
     */
    void add_listner(TextInputEditText text) {
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                check_data();
            }
        });
    }

    void set_data() {
        // Expects each contact string on the session user to be non-null, since length() is called
        // on it; an empty string leaves its field blank.
        User currentuser = Session.currentuser;

        // Shows only the characters after the first four of the stored number, so a 13-character
        // stored value appears as its last 9.
        if (currentuser.phone.length() > 0)
            text_phone.setText(currentuser.phone.substring(4));
        if (currentuser.social_telegram_username.length() > 0)
            text_telegram.setText(currentuser.social_telegram_username);
        if (currentuser.social_fb_url.length() > 0)
            text_facebook.setText(currentuser.social_fb_url);
        if (currentuser.social_instagram_username.length() > 0)
            text_instagram.setText(currentuser.social_instagram_username);
        if (currentuser.social_whatsapp_number.length() > 0)
            text_whatsapp.setText(currentuser.social_whatsapp_number.substring(4));
        switch_public.setChecked(currentuser.public_contact_methods);
        // Applied directly as well because setChecked calls the switch listener only when the
        // checked state actually changes; if the switch already holds this value, the listener
        // never runs.
        if (currentuser.public_contact_methods) {
            text_public.setText(getString(R.string.contact_methods_public));
            btn_who_can_see.setVisibility(View.GONE);
        } else {
            text_public.setText(getString(R.string.contact_methods_privat) + "\n" + getString(R.string.contact_methods_privat_2));
            btn_who_can_see.setVisibility(View.VISIBLE);
        }
        check_data();
    }

    /**
     * Cached trimmed values and validity flags from the latest check_data run; save reads these
     * strings, so they are only current right after check_data.
     */
    String phone, telegram, facebook, instagram, whatsapp;
    boolean valid_phone, valid_telegram, valid_facebook,valid_instagram, valid_whatsapp;

    /**
     * Sets each icon to nothing when the field is empty, otherwise to the valid or unvalid
     * drawable, and returns true only when every field is empty or valid.
     */
    boolean check_data() {
        valid_phone = false;
        phone = text_phone.getText().toString().trim();
        if (phone.length() == 0) {
            icon_valid_phone.setImageDrawable(null);
        } else {
            // A phone passes when it starts with 5, 6 or 7, parses as an int and has at least 9
            // characters. Since int tops out at 2147483647, a 10-digit string starting with 5-7
            // fails parseInt, so only 9 digits pass: 550123456 is valid, 55012345 is too short,
            // 5501234567 fails isInt.
            String[] prefixes = new String[]{"5", "6", "7"};
            boolean startswith = false;
            for (int i=0; i<3; i++) {
                if (phone.startsWith(prefixes[i])) {
                    startswith = true;
                }
            }
            if (startswith && isInt(phone))
                valid_phone = true;
            if (valid_phone && phone.length() < 9)
                valid_phone = false;

            if (!valid_phone)
                icon_valid_phone.setImageDrawable(getResources().getDrawable(R.drawable.unvalid));
            else
                icon_valid_phone.setImageDrawable(getResources().getDrawable(R.drawable.valid));
        }

        valid_telegram = false;
        telegram = text_telegram.getText().toString().trim();
        if (telegram.length() == 0) {
            icon_valid_telegram.setImageDrawable(null);
        } else {
            if (isValidTelegramUsername(telegram))
                valid_telegram = true;

            if (!valid_telegram) {
                icon_valid_telegram.setImageDrawable(getResources().getDrawable(R.drawable.unvalid));
            } else
                icon_valid_telegram.setImageDrawable(getResources().getDrawable(R.drawable.valid));
        }

        valid_facebook = false;
        facebook = text_facebook.getText().toString().trim();
        if (facebook.length() == 0) {
            icon_valid_facebook.setImageDrawable(null);
        } else {
            boolean startswith = false;
            // The text must start with one of these nine prefixes and also pass IsValidUrl; when
            // no prefix matches, IsValidUrl is never called and the field stays invalid.
            String[] prefixes = new String[]{"https://www.facebook.com/", "https://www.fb.com/", "https://www.fb.me/",
            "facebook.com/", "fb.com/", "fb.me/",
            "wwww.facebook.com/", "www.fb.com/", "www.fb.me/"};
            for (int i=0; i<9; i++) {
                if (facebook.startsWith(prefixes[i])) {
                    startswith = true;
                }
            }
            if (startswith)
                valid_facebook = EditContactsActivity.IsValidUrl(facebook);
            if (!valid_facebook) {
                icon_valid_facebook.setImageDrawable(getResources().getDrawable(R.drawable.unvalid));
            } else
                icon_valid_facebook.setImageDrawable(getResources().getDrawable(R.drawable.valid));
        }

        valid_instagram = false;
        instagram = text_instagram.getText().toString().trim();
        if (instagram.length() == 0) {
            icon_valid_instagram.setImageDrawable(null);
        } else {
            if (isValidInstaUsername(instagram))
                valid_instagram = true;
            if (!valid_instagram) {
                icon_valid_instagram.setImageDrawable(getResources().getDrawable(R.drawable.unvalid));
            } else
                icon_valid_instagram.setImageDrawable(getResources().getDrawable(R.drawable.valid));
        }

        valid_whatsapp = false;
        whatsapp = text_whatsapp.getText().toString().trim();
        if (whatsapp.length() == 0) {
            icon_valid_whatsapp.setImageDrawable(null);
        } else {
            // Same rule as the phone: leading 5, 6 or 7, parses as an int, at least 9 characters.
            String[] prefixes = new String[]{"5", "6", "7"};
            boolean startswith = false;
            for (int i=0; i<3; i++) {
                if (whatsapp.startsWith(prefixes[i])) {
                    startswith = true;
                }
            }
            if (startswith && isInt(whatsapp))
                valid_whatsapp = true;
            if (valid_whatsapp && whatsapp.length() < 9)
                valid_whatsapp = false;
            if (!valid_whatsapp) {
                icon_valid_whatsapp.setImageDrawable(getResources().getDrawable(R.drawable.unvalid));
            } else
                icon_valid_whatsapp.setImageDrawable(getResources().getDrawable(R.drawable.valid));
        }

        // Empty fields are allowed, but any non-empty field that failed its check makes the whole
        // form invalid.
        if (!(valid_phone || phone.length() == 0) ||
                !(valid_telegram || telegram.length() == 0) ||
                !(valid_facebook || facebook.length() == 0) ||
                !(valid_instagram || instagram.length() == 0) ||
                !(valid_whatsapp || whatsapp.length() == 0)
        ) {
            return false;
        }
        return true;
    }

    /**
     * new URL throws MalformedURLException when the string lacks a recognised protocol, so such a
     * string returns false before the pattern checks; otherwise both URLUtil.isValidUrl and
     * Patterns.WEB_URL must accept it.
     */
    public static boolean IsValidUrl(String url) {
        try {
            new URL(url);
            return URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches();
        } catch (MalformedURLException e) {
            return false;
        }
    }
    /**
     * Accepts 3 to 30 ASCII letters, digits, underscores or dots, starting and ending with a
     * non-dot and never holding two dots in a row: a.b passes, while a..b and .ab fail.
     */
    public static boolean isValidInstaUsername(String username) {
        String regex = "^[\\w](?!.*?\\.{2})[\\w.]{1,28}[\\w]$";

        Pattern p = Pattern.compile(regex);

        Matcher m = p.matcher(username);

        return m.matches();
    }
    /**
     * Same shape as the Instagram rule, but the middle run is 3 to 28 characters, giving 5 to 30
     * in total, so a.b passes the Instagram check yet fails here.
     */
    public static boolean isValidTelegramUsername(String username) {
        String regex = "^[\\w](?!.*?\\.{2})[\\w.]{3,28}[\\w]$";

        Pattern p = Pattern.compile(regex);

        Matcher m = p.matcher(username);

        return m.matches();
    }
    /**
     * True when Integer.parseInt accepts the whole string, so non-digits and values above
     * 2147483647 both return false.
     */
    public static boolean isInt(String s)
    {
        try
        {
            Integer.parseInt(s);
            return true;
        }
        catch(NumberFormatException er)
        {
            return false;
        }
    }

    /**
     * Rechecking also refreshes the cached strings used below; nothing is sent while any non-empty
     * field is invalid.
     */
    void save() {
        if (!check_data()) {
            Toasty.error(this, "fix errors first").show();
            return;
        }

        LoadingActivity.show(this, "Saving contact methods");
        JSONObject postData = new JSONObject();
        try {
            // Phone and WhatsApp are sent with 213 in front of the entered digits, and an empty
            // entry is sent as an empty string, so each key is present.
            postData.put("phone", phone.length() > 0 ? "213" + phone : "");
            postData.put("telegram", telegram);
            postData.put("facebook", facebook);
            postData.put("instagram", instagram);
            postData.put("whatsapp", whatsapp.length() > 0 ? "213" + whatsapp : "");
            postData.put("public_contact_methods", switch_public.isChecked());
        } catch (JSONException e) {
            Log.e("JSONObject_error", e.getMessage());
        }
        // The loading dialog is hidden in onTaskEnd, not in onSuccess or onFailed.
        Network.Post post = new Network.Post(postData, Network.host + "/cats/update_profile_contacts", new Network.onTaskEnd() {
            @Override
            public void onTaskEnd(String response) {
                LoadingActivity.hide();
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Only a success status updates the session: user_info is mapped onto User
                    // with Gson, passed through checkContent, stored with Session.SetUser, and the
                    // activity finishes with RESULT_OK; any other status shows nothing and keeps
                    // the screen open.
                    if (response.get("status").equals("success")) {
                        JSONObject user_info = response.getJSONObject("user_info");
                        Gson gson = new Gson();
                        User user = gson.fromJson(user_info.toString(), User.class);
                        user.checkContent();
                        Session.SetUser(user);
                        Toasty.success(EditContactsActivity.this, "Contact methods updated").show();
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (JSONException e) {
                    // A missing status or user_info key lands here, showing a generic error toast
                    // while the screen stays open.
                    e.printStackTrace();
                    Toasty.error(EditContactsActivity.this, getString(R.string.something_went_wrong)).show();
                }
            }

            @Override
            public void onFailed(String errorMessage) {
                Toasty.error(EditContactsActivity.this, getString(R.string.something_went_wrong)).show();
            }
        });
        post.usedelay = true;
        post.delay = 1000;
        post.execute();
    }
}
