/*
 * Lets the signed-in user edit their profile: onCreate binds the views, builds the gender, wilaya,
 * city and pet-count pickers, fills the controls from Session.currentuser and draws the
 * account-type card. The wilaya picker drives the city picker, because set_cities rebuilds the
 * city list from the chosen wilaya's entry in Settings.wilayas. save reads the controls back into
 * a JSON object and posts it to the update_profile endpoint. On a success status it replaces the
 * session user with the one the server returns and closes with RESULT_OK. The account-type card
 * opens a separate screen, and the card is redrawn when that screen returns RESULT_OK.
 */
package com.velbetra.adoptini;

import CustomViews.PickerView;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;

import classes.Pickerview_item;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;

import dialogs.BottomPickerActivity;
import dialogs.LoadingActivity;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalDate;

import tools.Tools;

public class EditProfileActivity extends BaseActivity {

    MaterialButton btn_back;
    MaterialButton btn_post;
    TextInputEditText text_description;

    CheckBox check_show_gender, check_show_age;
    SwitchCompat switch_own_pets, switch_previously_owned_pets, switch_online_status;
    /**
     * Offers the choices "1", "2" and "3+"; its index, not the shown text, is what gets saved as
     * owned_pets_number.
     */
    PickerView picker_owned_pets;

    /**
     * Assigned in setup_picker_views rather than in onCreate, so they are null until that method
     * has run.
     */
    PickerView picker_gender, picker_wilaya, picker_city;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        text_description = (TextInputEditText) findViewById(R.id.text_description);

        btn_post = (MaterialButton) findViewById(R.id.btn_post);
        btn_back = (MaterialButton) findViewById(R.id.btn_back);

        check_show_gender = (CheckBox) findViewById(R.id.check_show_gender);
        check_show_age = (CheckBox) findViewById(R.id.check_show_age);

        switch_own_pets = (SwitchCompat) findViewById(R.id.switch_own_pets);
        switch_previously_owned_pets = (SwitchCompat) findViewById(R.id.switch_previously_owned_pets);

        picker_owned_pets = (PickerView) findViewById(R.id.picker_owned_pets);

        switch_online_status = (SwitchCompat) findViewById(R.id.switch_online_status);

        btn_post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        // setup_picker_views must run before set_data, which calls setValue on the gender, wilaya
        // and city pickers that are only assigned and filled there.
        setup_picker_views();
        set_data();
        setup_account_type();
    }

    /**
     * Request code 888 is the one passed to startActivityForResult from the account-type card, so
     * the card is redrawn only when that screen reports a change.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 888 && resultCode == RESULT_OK){
            //account changed
            setup_account_type();
        }
    }

    /**
     * Redraws the account-type card from Session.currentuser. It runs again after the account-type
     * screen returns, so it first resets clickability and clears any listener left by the previous
     * run before deciding the state afresh.
     */
    void setup_account_type(){
        CardView card_account_type = (CardView) findViewById(R.id.card_account_type);
        card_account_type.setClickable(true);
        card_account_type.setFocusable(true);
        card_account_type.setOnClickListener(null);

        ImageView icon = (ImageView) findViewById(R.id.icon);
        TextView text_type = (TextView) findViewById(R.id.text_type);

        // An account_type that matches none of the three known values leaves an empty label with
        // the person icon.
        String type = "";
        int type_icon = R.drawable.ic_person;

        if(Session.currentuser.account_type.equals("individual")){
            type = getString(R.string.Personal);
        } else if(Session.currentuser.account_type.equals("vet")) {
            type = getString(R.string.Veterinarian);
            type_icon = R.drawable.vet;
        } else if(Session.currentuser.account_type.equals("animal_shelter")) {
            type = getString(R.string.Animal_shelter);
            type_icon = R.drawable.refuge;
        }

        // Used only in the pending message, to name the type the user asked to switch to.
        String new_type = "";
        if(Session.currentuser.account_type_change_to.equals("individual")){
            new_type = getString(R.string.Personal);
        } else if(Session.currentuser.account_type_change_to.equals("vet")) {
            new_type = getString(R.string.Veterinarian);
        } else if(Session.currentuser.account_type_change_to.equals("animal_shelter")) {
            new_type = getString(R.string.Animal_shelter);
        }

        text_type.setText(type);
        icon.setImageResource(type_icon);

        TextView text_pending = (TextView) findViewById(R.id.text_pending);
        TextView text_change = (TextView) findViewById(R.id.text_change);
        ImageView image_arrow = (ImageView) findViewById(R.id.image_arrow);

        // There are three states. A pending change shows the message and locks the card. An
        // individual account with nothing pending shows the change link and opens the type screen
        // on click. Vet and shelter accounts show neither the link nor the message.
        if(Session.currentuser.account_type_change_pending) {
            //show pending
            text_change.setVisibility(View.GONE);
            image_arrow.setVisibility(View.GONE);
            text_pending.setVisibility(View.VISIBLE);

            card_account_type.setClickable(false);
            card_account_type.setFocusable(false);

            text_pending.setText(getString(R.string.Changing_your_account_type_to) + " " + new_type + " " + getString(R.string.is_pending_approval));
        } else {
            //not pending
            if(Session.currentuser.account_type.equals("individual")){
                //can change
                text_change.setVisibility(View.VISIBLE);
                image_arrow.setVisibility(View.VISIBLE);
                text_pending.setVisibility(View.GONE);

                card_account_type.setClickable(true);
                card_account_type.setFocusable(true);

                card_account_type.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(EditProfileActivity.this, EditProfileAccountTypeActivity.class);
                        startActivityForResult(intent, 888);
                    }
                });
            } else {
                //can't change
                text_change.setVisibility(View.GONE);
                image_arrow.setVisibility(View.GONE);
                text_pending.setVisibility(View.GONE);
            }
        }
    }

    void setup_picker_views(){
        picker_gender = (PickerView) findViewById(R.id.picker_gender);
        picker_wilaya = (PickerView) findViewById(R.id.picker_wilaya);
        picker_city = (PickerView) findViewById(R.id.picker_city);


        // Male is index 0 and Female index 1; set_data and save both rely on this order to map
        // between indexes and the "male" or "female" strings.
        ArrayList<Pickerview_item> genders = new ArrayList<>();
        Pickerview_item male = new Pickerview_item();
        Pickerview_item female = new Pickerview_item();
        male.value = getString(R.string.Male);
        female.value = getString(R.string.Female);
        genders.add(male);
        genders.add(female);

        picker_gender.init(getString(R.string.Gender), genders, 0, null);


        List<Pickerview_item> wilaya_items = new ArrayList<>();
        for(int i = 0; i < Settings.wilayas.size(); i++){
            Pickerview_item template = new Pickerview_item();
            template.value = Settings.wilayas.get(i).name;
            wilaya_items.add(template);
        }
        // Picking a wilaya rebuilds the city picker with that wilaya's cities, so a city index
        // refers to the currently chosen wilaya.
        picker_wilaya.init(getString(R.string.Select_wilaya), wilaya_items, 0, new BottomPickerActivity.Listener() {
            @Override
            public void onItemClick(String value, int index) {
                set_cities(index);
            }
        });
        // Fills the city picker for the first wilaya, matching the starting index of 0 passed to
        // the wilaya picker.
        set_cities(0);

        String[] have_pet_nums = new String[]{"1", "2", "3+"};
        List<Pickerview_item> pet_items = new ArrayList<>();
        for(int i = 0; i < have_pet_nums.length; i++){
            Pickerview_item template = new Pickerview_item();
            template.value = have_pet_nums[i];
            pet_items.add(template);
        }
        picker_owned_pets.init(getString(R.string.Select), pet_items, 0, null);
    }

    /**
     * Rebuilds the city picker from the Settings.wilayas entry at the given index, which must lie
     * within that list. Each call passes 0 as the city picker's starting index.
     */
    void set_cities(int index){
        ArrayList<String> cities = Settings.wilayas.get(index).cities;
        List<Pickerview_item> city_items = new ArrayList<>();
        for(int i = 0; i < cities.size(); i++){
            Pickerview_item template = new Pickerview_item();
            template.value = cities.get(i);
            city_items.add(template);
        }
        picker_city.init(getString(R.string.Select_city), city_items, 0, new BottomPickerActivity.Listener() {
            @Override
            public void onItemClick(String value, int index) {

            }
        });
    }

    /**
     * Copies the session user's saved values into the controls. It must run after
     * setup_picker_views, so that the pickers exist and hold their items.
     */
    void set_data(){
        User user = Session.currentuser;

        text_description.setText(user.description);

        LocalDate date = Functions.datetoLocal(this, Tools.tryParseDate(Session.currentuser.dob));
        int day = date.getDayOfMonth();
        int month = date.getMonthValue();
        int year = date.getYear();

        // Registered before the setChecked calls below, so restoring have_pets also shows or hides
        // the pet-count picker whenever the state changes.
        switch_own_pets.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b)
                    picker_owned_pets.setVisibility(View.VISIBLE);
                else
                    picker_owned_pets.setVisibility(View.GONE);
            }
        });

        // setChecked notifies listeners only when the state actually changes, so this line sets
        // the initial visibility for the case where it does not.
        picker_owned_pets.setVisibility(switch_own_pets.isChecked() ? View.VISIBLE : View.GONE);

        check_show_gender.setChecked(user.show_gender);
        check_show_age.setChecked(user.show_age);

        // Any gender other than "male" selects index 1, Female.
        picker_gender.setValue(user.gender.equals("male") ? 0 : 1);

        switch_own_pets.setChecked(user.have_pets);
        switch_previously_owned_pets.setChecked(user.owned_pets_past);
        switch_online_status.setChecked(user.show_online_status);

        // Only indexes 0 to 2 exist in the pet-count picker. A stored 2 shows "3+", and anything
        // outside that range falls back to index 0, shown as "1".
        if(user.owned_pets_number >= 0 && user.owned_pets_number <= 2)
            picker_owned_pets.setValue(user.owned_pets_number);
        else
            picker_owned_pets.setValue(0);



        // Matches the stored wilaya name against Settings.wilayas ignoring case; -1 means no
        // match.
        int found_wilaya = -1;
        for(int i = 0; i < Settings.wilayas.size(); i++){
            if(user.wilaya.toLowerCase().equals(Settings.wilayas.get(i).name.toLowerCase())){
                found_wilaya = i;
                break;
            }
        }

        // The city is searched only within the matched wilaya's list, so it stays -1 when the
        // wilaya was not found.
        int found_city = -1;
        if(found_wilaya > -1){
            ArrayList<String> cities = Settings.wilayas.get(found_wilaya).cities;
            for(int i = 0; i < cities.size(); i++){
                if(user.city.toLowerCase().equals(cities.get(i).toLowerCase())){
                    found_city = i;
                    break;
                }
            }
        }

        // Both names must match before anything is selected; otherwise the pickers keep the first
        // wilaya and its cities from setup. set_cities runs between the two setValue calls so the
        // city index applies to the matched wilaya's list. For example, wilaya 3 with city 5
        // selects the sixth city of the fourth wilaya.
        if(found_wilaya > -1 && found_city > -1){
            picker_wilaya.setValue(found_wilaya);
            set_cities(found_wilaya);
            picker_city.setValue(found_city);
            Log.e("wilaya_city", user.wilaya + ", " + user.city + ": " + found_wilaya + ", " + found_city);
        } else {
            Log.e("wilaya_city", user.wilaya + ", " + user.city + ": " + found_wilaya + ", " + found_city);
        }


    }
    
    boolean check_data(){
        return true;
    }

    /**
     * Builds the profile JSON from the controls, shows a loading dialog and posts the object; the
     * dialog is hidden again in onTaskEnd.
     */
    void save(){
        if(!check_data())
            return;

        LoadingActivity.show(EditProfileActivity.this, "Saving profile");

        JSONObject user_object = new JSONObject();
        try {
            user_object.put("description", text_description.getText().toString().trim());
            // This is the inverse of the mapping in set_data: index 0 sends "male" and any other
            // index sends "female".
            user_object.put("gender", picker_gender.current_index == 0 ? "male" : "female");
            user_object.put("show_gender", check_show_gender.isChecked());
            // Wilaya and city are sent as the pickers' displayed names, which set_data later
            // matches back by name.
            user_object.put("wilaya", picker_wilaya.current_value);
            user_object.put("city", picker_city.current_value);
            user_object.put("show_age", check_show_age.isChecked());
            user_object.put("have_pets", switch_own_pets.isChecked());
            user_object.put("show_online_status", switch_online_status.isChecked());
            // Sends the picker index, 0 to 2, so a choice of "3+" is stored as 2, the value
            // set_data expects.
            user_object.put("owned_pets_number", picker_owned_pets.current_index);
            user_object.put("owned_pets_past", switch_previously_owned_pets.isChecked());
        } catch (JSONException e){
            Log.e("JSONObject_error", e.getMessage());
        }

        Network.Post task = new Network.Post(user_object, Network.host + "/cats/update_profile",
                new Network.onTaskEnd() {
                    @Override
                    public void onTaskEnd(String status) {
                        LoadingActivity.hide();
                    }

                    @Override
                    public void onSuccess(JSONObject return_data) {
                        try {
                            String status = return_data.get("status").toString();
                            // On success, the server's user_info is parsed into a User and goes
                            // through checkContent before it replaces the session user. This way
                            // later screens see the profile as the server stored it.
                            if(status.equals("success")) {
                                JSONObject user_data = return_data.getJSONObject("user_info");
                                User new_user = new Gson().fromJson(user_data.toString(), User.class);
                                new_user.checkContent();
                                Session.SetUser(new_user);

                                Toasty.success(EditProfileActivity.this, getString(R.string.Profile_updated)).show();
                                // RESULT_OK tells the calling screen that the profile changed.
                                setResult(RESULT_OK);
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toasty.error(EditProfileActivity.this, getString(R.string.something_went_wrong)).show();
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        Toasty.error(EditProfileActivity.this, getString(R.string.something_went_wrong)).show();
                    }
                });

        task.usedelay = true;
        task.delay = 1000;
        task.execute();
    }
}
