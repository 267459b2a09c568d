/*
 * Offers three ways to sign in: Google and Facebook, whose tokens go to the backend, and a
 * username form opened as a child activity. The Google and Facebook paths both end in login_auth,
 * which calls a login endpoint chosen by provider and stores the returned user in Session. It then
 * refreshes any live main, favourites, notification and chat screens through their static instance
 * fields and closes this screen. Sign-in results come back through onActivityResult, which passes
 * every result on to mCallbackManager so the Facebook callback registered in onCreate fires.
 * Opening the screen first signs out of both providers.
 */
package com.velbetra.adoptini;

import Fragments.ChatsFragment;
import Fragments.MainFragment;
import Fragments.NotifsFragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import dialogs.CustomDialog;
import dialogs.LoadingActivity;

import es.dmoral.toasty.Toasty;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen; it closes itself on success, on the close button, or when the username screen
 * returns RESULT_OK.
 */
public class LoginActivity extends BaseActivity {

    View btn_google;
    View btn_fb;
    String TAG = "LoginActivity";
    /**
     * Request code for the Google sign-in intent; onActivityResult tells it apart from 999, which
     * marks the username screen.
     */
    int RC_SIGN_IN = 11;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        btn_google = findViewById(R.id.btn_google);
        btn_fb = findViewById(R.id.btn_fb);

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btn_google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                google_sign();
            }
        });


        // Created before registerCallback and before any button can be pressed; onActivityResult
        // forwards every result to it, so it must exist by then.
        mCallbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.e(TAG, "facebook:onSuccess:" + loginResult);
                // Only the token string goes on, to the Facebook endpoint through login_auth.
                handleFacebookAccessToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Log.e(TAG, "facebook:onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                // Cancel and error only log; nothing is shown to the user and the screen stays
                // open.
                Log.e(TAG, "facebook:onError", error.getCause());
            }
        });

        btn_fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for the email and public_profile read permissions; the result arrives in
                // onActivityResult and is routed to the callback registered above.
                LoginManager.getInstance().logInWithReadPermissions(
                        LoginActivity.this, Arrays.asList("email", "public_profile"));
            }
        });
        findViewById(R.id.btn_username).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login_with_username();
            }
        });

        // Runs on every creation, so a session left from an earlier Facebook or Google sign-in is
        // cleared before the user picks a method.
        signOut();
    }

    void signOut(){

        try {
            if (AccessToken.getCurrentAccessToken() != null) {
                // Facebook logout takes two steps: a Graph DELETE on /me/permissions revokes the
                // granted permissions, and only when that request completes does LoginManager log
                // out locally. The request is asynchronous, so onCreate does not wait for it.
                new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest
                        .Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {
                        LoginManager.getInstance().logOut();
                    }
                })
                        .executeAsync();
            }
        }
        catch (Exception e){
            // Failures from either provider are only logged, so a sign-out error never blocks the
            // login screen.
            Log.e("facebook_sing_out",e.getMessage());
        }


        try {

            // Options match those in google_sign, so the client signed out here is configured like
            // the one used to sign in.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .requestEmail()
                    .build();
            GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this,gso);
            mGoogleSignInClient.signOut();
        }catch (Exception e){
            Log.e("google_sing_out",e.getMessage());
        }
    }



    private void handleFacebookAccessToken(AccessToken token) {

        // Facebook path: is_g false selects the Facebook endpoint.
        login_auth(false,token.getToken());
    }


    void google_sign(){

        // requestIdToken with the web client id makes the returned account carry an ID token,
        // which is what login_auth sends.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this,gso);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The chosen account comes back in onActivityResult under RC_SIGN_IN.
        startActivityForResult(signInIntent,RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (requestCode == RC_SIGN_IN) {
            // getResult throws ApiException when sign-in is cancelled or fails; that case is only
            // logged.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful, log in with the id token
                GoogleSignInAccount account = task.getResult(ApiException.class);
                AuthWithGoogle(account,account.getIdToken());
            } catch (ApiException e) {
                // Google Sign In failed
                Log.e(TAG, "Google sign in failed", e);

            }
        }
        // 999 is the request code used by login_with_username; RESULT_OK means that screen already
        // logged the user in, so this one closes too.
        if(requestCode == 999){
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
        // Forwarded for every request code; the Facebook SDK delivers its login result only
        // through this call.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }


    private void AuthWithGoogle(GoogleSignInAccount acc, String id_token) {

        // Only the ID token is used; the account object is not read.
        login_auth(true,id_token);

    }


    CallbackManager mCallbackManager;

    /**
     * Sends the provider token to the backend and applies the response. is_g true builds host +
     * /cats/login_with_google?token=..., false the Facebook equivalent, with the token appended
     * directly to the query string.
     */
    void login_auth(boolean is_g, String token){

        String url_type;
        if(is_g){
            url_type = Network.host + "/cats/login_with_google?token="+token;
        }
        else{
            url_type = Network.host + "/cats/login_with_facebook?token="+token;
        }

        // The loading dialog is hidden only in onTaskEnd.
        LoadingActivity.show(this, getString(R.string.Logging_in));
        Network.Get get = new Network.Get(url_type, new Network.onTaskEnd() {
            @Override
            public void onSuccess(JSONObject json) {
                Gson gson = new Gson();
                try {
                    // Keys msg, user_info, new_user and cause are read; a missing key throws
                    // JSONException and lands in the catch below.
                    String message = json.getString("msg");
                    if (message.equals("success")) {
                        JSONObject json_user = json.getJSONObject("user_info");
                        boolean is_new_user = json.getBoolean("new_user");
                        // Gson maps the user_info object onto User by field name.
                        User usr = gson.fromJson(json_user.toString(), User.class);

                        usr.checkContent();
                        // Session is set before the screen refreshes below, so those reloads run
                        // with the new user in place.
                        Session.SetUser(usr);
                        usr.update_fcm_token(LoginActivity.this.context);

                        // Each screen is reached through its static instance field and skipped
                        // when that field is null; new_user goes to updateUI and an open side
                        // panel is closed.
                        if(MainActivity.instance != null){
                            MainActivity.instance.updateUI(is_new_user);
                            if(MainActivity.instance.sideopen){
                                MainActivity.instance.toggleside();
                            }
                        }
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

                        // overridePendingTransition(0, 0) removes the exit animation.
                        finish();
                        overridePendingTransition(0, 0);
                    }
                    else if(message.equals("error") && json.getString("cause").equals("not_valid_ip")){

                        // Reached only for msg error with cause not_valid_ip; any other msg or
                        // cause leaves the screen open with no message.
                        CustomDialog.has_ok = true;
                        CustomDialog.desc_gravity = Gravity.LEFT;
                        String message2 = getString(R.string.login_regected_desc1) + "\n\n" +
                                getString(R.string.login_regected_desc1) + "\n\n" +
                                getString(R.string.login_rejected_desc2) + "\n\n" +
                                getString(R.string.loginf_rejected_desc3) + "\n\n" +
                                getString(R.string.Thank_you);

                        // One OK button closes the login screen; the second button gets an empty
                        // label and no listener.
                        CustomDialog.show(LoginActivity.this,"Login rejected",message2, getString(R.string.ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                    }
                                },
                                "",null
                        );
                    }
                } catch (JSONException e) {
                    // Malformed or incomplete JSON shows a generic error toast and the screen
                    // stays open.
                    e.printStackTrace();
                    Log.e(TAG,e.getMessage());
                    // show error
                    Toasty.error(LoginActivity.this, getString(R.string.something_went_wrong)).show();
                }
            }

            @Override
            public void onFailed(String ex) {
                // Request failure is logged and shown as the same generic error.
                Log.e(TAG,ex);
                // show error
                Toasty.error(LoginActivity.this, getString(R.string.something_went_wrong)).show();
            }

            @Override
            public void onTaskEnd(String result) {
                LoadingActivity.hide();
            }
        });
        // usedelay is set before execute starts the request.
        get.usedelay = true;
        get.execute();
    }



    void login_with_username(){
        // Request code 999 is matched in onActivityResult to close this screen when the username
        // login succeeds.
        startActivityForResult(new Intent(this,LoginUsernameActivity.class),999);
    }


}
