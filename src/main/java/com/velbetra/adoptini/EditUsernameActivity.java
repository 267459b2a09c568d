/*
 * Lets the user choose a new username. Every edit runs checkValid, which marks the field valid or
 * invalid using a fixed pattern and a local list of names known to be taken. save checks again,
 * posts the trimmed name to the update_profile_username endpoint and, on success, stores it in the
 * session and closes with RESULT_OK. A server reply that the name exists adds it to the taken
 * list, so typing that name again is rejected without another request.
 */
package com.velbetra.adoptini;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import dialogs.LoadingActivity;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EditUsernameActivity extends BaseActivity {

    TextInputEditText text_username;
    TextView text_taken;
    ImageView icon_valid;
    MaterialButton btn_post;

    /**
     * Names known to be in use. The list is seeded in onCreate and grows with "exists" replies.
     * Matching is exact and case-sensitive, which fits the pattern's lowercase-only rule.
     */
    ArrayList<String> taken = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_username);
        text_username = (TextInputEditText) findViewById(R.id.text_username);
        text_taken = (TextView) findViewById(R.id.text_taken);
        icon_valid = (ImageView) findViewById(R.id.icon_valid);
        btn_post = (MaterialButton) findViewById(R.id.btn_post);

        text_taken.setVisibility(View.GONE);
        icon_valid.setImageDrawable(null);

        text_username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkValid();
            }
        });

        btn_post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        taken = new ArrayList<>();
        taken.add("adoptiniuser");
    }

    /**
     * Returns whether the current text passes the pattern and is not in taken, and shows the valid
     * or invalid icon to match. The taken message appears only when the name is well-formed but
     * already listed.
     */
    boolean checkValid(){
        boolean value = isValidUsername(text_username.getText().toString());

        text_taken.setVisibility(View.GONE);

        if(value && taken.contains(text_username.getText().toString())){
            value = false;
            text_taken.setVisibility(View.VISIBLE);
        }

        if(value){
            icon_valid.setImageDrawable(getResources().getDrawable(R.drawable.valid));
        } else {
            icon_valid.setImageDrawable(getResources().getDrawable(R.drawable.unvalid));
        }

        return value;
    }

    /**
     * Accepts 5 to 20 characters made of lowercase letters, digits, dots and underscores. The name
     * may not start or end with a dot or underscore, and may not have two of them in a row. For
     * example, "pet.lover_1" passes, while "_pets", "pet..lover" and "Pets1" fail.
     */
    public static boolean isValidUsername(String username) {
        Pattern pattern = Pattern.compile("^(?=.{5,20}$)(?![_.])(?!.*[_.]{2})[a-z0-9._]+(?<![_.])$");
        Matcher matcher = pattern.matcher(username);
        return matcher.matches();
    }

    void save(){
        if(!checkValid()){
            Toasty.error(EditUsernameActivity.this, "username not valid").show();
            return;
        }

        text_taken.setVisibility(View.GONE);
        LoadingActivity.show(EditUsernameActivity.this, "Setting username");

        // The pattern rejects whitespace, so trimming cannot change a name that passed checkValid.
        String username = text_username.getText().toString().trim();

        JSONObject user_object = new JSONObject();
        try {
            user_object.put("username", username);
        } catch (JSONException e){
            Log.e("JSONObject_error", e.getMessage());
        }

        Network.Post task = new Network.Post(user_object, Network.host + "/cats/update_profile_username",
                new Network.onTaskEnd() {
                    @Override
                    public void onTaskEnd(String status) {
                        LoadingActivity.hide();
                    }

                    @Override
                    public void onSuccess(JSONObject return_data) {
                        try {
                            String status = return_data.getString("status");
                            if(status.equals("success")) {
                                // The session keeps the name that was sent and saveState stores
                                // it, since only the status is read from this reply.
                                Session.currentuser.username = username;
                                Session.saveState();

                                setResult(RESULT_OK);
                                finish();
                            } else if(status.equals("failure")) {
                                String error = return_data.getString("error");
                                if(error.equals("invalid")){
                                    Toasty.error(EditUsernameActivity.this, "username not valid").show();
                                } else if(error.equals("exists")){
                                    // Remembering the name makes checkValid reject it on later
                                    // edits without asking the server again.
                                    if(!taken.contains(username)){
                                        taken.add(username);
                                        text_taken.setVisibility(View.VISIBLE);
                                    }
                                    Toasty.error(EditUsernameActivity.this, "username already taken").show();
                                } else {
                                    Toasty.error(EditUsernameActivity.this, getString(R.string.something_went_wrong)).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toasty.error(EditUsernameActivity.this, getString(R.string.something_went_wrong)).show();
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        Toasty.error(EditUsernameActivity.this, getString(R.string.something_went_wrong)).show();
                    }
                });

        task.usedelay = true;
        task.delay = 1000;
        task.execute();
    }
}
