/*
 * Logs in with a username and password: the form is checked locally, then posted as JSON to the
 * username login endpoint. On a success status the returned user is stored in Session, the live
 * main, favourites, notification and chat screens reload, and the activity finishes with
 * RESULT_OK. LoginActivity reads that result to close itself. Fail statuses map to specific error
 * toasts.
 */
package com.velbetra.adoptini;

import Fragments.ChatsFragment;
import Fragments.MainFragment;
import Fragments.NotifsFragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;

import dialogs.LoadingActivity;

import es.dmoral.toasty.Toasty;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUsernameActivity extends BaseActivity {

    TextInputEditText text_username;
    TextInputEditText text_password;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_username);

        text_username = findViewById(R.id.text_username);
        text_password = findViewById(R.id.text_password);

        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AboutActivity.open_privacy(LoginUsernameActivity.this);
            }
        });
    }

    /**
     * Accepts 5 to 20 characters of lowercase letters, digits, dots and underscores, not starting
     * or ending with a dot or underscore and with no two of them in a row. For example cat.lover
     * passes, while cat..lover, _cat1 and Cat12 fail.
     */
    public static boolean isValidUsername(String username) {
        String regex = "^(?=.{5,20}$)(?![_.])(?!.*[_.]{2})[a-z0-9._]+(?<![_.])$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(username);
        return matcher.matches();
    }

    /**
     * Checks run in order: empty username, password shorter than 6, then the username pattern; the
     * first failure shows a toast and returns. Both fields are trimmed first, so a password typed
     * as "  abc12 " counts as 5 characters and is rejected.
     */
    void login(){
        String username = text_username.getText().toString().trim();
        String password = text_password.getText().toString().trim();

        if(username.length() == 0){
            Toasty.warning(this, getString(R.string.Please_enter_a_valid_username)).show();
            return;
        }

        if(password.length() < 6){
            Toasty.warning(this, getString(R.string.Please_enter_a_valid_password)).show();
            return;
        }

        if (!isValidUsername(username)) {
            Toasty.warning(this, getString(R.string.Please_enter_a_valid_username)).show();
            return;
        }

        // The loading dialog is closed only in onTaskEnd.
        LoadingActivity.show(this, "...");
        JSONObject obj = new JSONObject();

        try {

            obj.put("username", username);
            obj.put("password", password);
        } catch (JSONException ex) {
            // A put failure is only logged; the request is still sent with whatever fields were
            // added.
            Log.e("JSONObject_error", ex.getMessage());
        }

        Network.Post post = new Network.Post(obj, Network.host +  "/cats/login_with_username", new Network.onTaskEnd() {
            @Override
            public void onSuccess(JSONObject json) {

                try {
                    // Reads keys status and message, unlike the msg key read by LoginActivity; a
                    // missing key lands in the catch below.
                    String status = json.getString("status");
                    if(status.equals("success")){
                        JSONObject json_user = json.getJSONObject("user_info");
                        boolean is_new_user = json.getBoolean("new_user");
                        User usr = new Gson().fromJson(json_user.toString(), User.class);

                        usr.checkContent();
                        Session.SetUser(usr);
                        usr.update_fcm_token(LoginUsernameActivity.this);

                        // new_user is passed to updateUI and an open side panel is closed.
                        MainActivity.instance.updateUI(is_new_user);
                        if(MainActivity.instance.sideopen){
                            MainActivity.instance.toggleside();
                        }

                        // Each remaining screen is reloaded only if its static instance field is
                        // set.
                        if(MainFragment.instance != null){
                            MainFragment.instance.load_posts(true,false);
                        }
                        if(MainFragment.favs_instance != null){
                            MainFragment.favs_instance.load_posts(true,false);
                        }
                        if(NotifsFragment.instance != null){
                            NotifsFragment.instance.load();
                        }
                        if(ChatsFragment.all_instance != null){
                            ChatsFragment.all_instance.loading = false;
                            ChatsFragment.all_instance.force_load();
                        }

                        // RESULT_OK tells LoginActivity, which started this screen with request
                        // code 999, to finish as well.
                        setResult(RESULT_OK);
                        finish();
                        overridePendingTransition(0, 0);
                    }
                    else if(status.equals("fail")){

                        // not_available and does_not_exist get their own messages and any other
                        // fail message the generic one; a status other than success or fail shows
                        // nothing.
                        String message = json.getString("message");
                        if(message.equals("not_available")){
                            Toasty.error(LoginUsernameActivity.this, getString(R.string.not_available_yet)).show();
                        }
                        else if(message.equals("does_not_exist")){
                            Toasty.error(LoginUsernameActivity.this, getString(R.string.username_or_password_wrong)).show();
                        }
                        else{
                            Toasty.error(LoginUsernameActivity.this, getString(R.string.something_went_wrong)).show();
                        }

                    }

                } catch (JSONException e) {
                    // Missing keys or malformed JSON end here with the generic error.
                    e.printStackTrace();
                    // show error
                    Toasty.error(LoginUsernameActivity.this, getString(R.string.something_went_wrong)).show();
                }
            }

            // Request failure shows the generic error without logging.
            @Override
            public void onFailed(String ex) {
                // show error
                Toasty.error(LoginUsernameActivity.this, getString(R.string.something_went_wrong)).show();
            }

            @Override
            public void onTaskEnd(String result) {
                LoadingActivity.hide();
            }
        });

        // A delay of 1000 is set together with usedelay before the request starts.
        post.usedelay = true;
        post.delay = 1000;
        post.execute();
    }
}
