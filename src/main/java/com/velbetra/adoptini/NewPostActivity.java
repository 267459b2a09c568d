/*
 * Implements the form that creates a pet post of one of three kinds (adoption, lost or found) for
 * one animal, then uploads it with its photos. onCreate reads the animal id and starting type from
 * the intent, wires the static views, shows a loading overlay and calls load_filters. When that
 * request succeeds, loaded_all builds every picker and the birth-date controls and then applies
 * the post type. Map picks come back through onActivityResult into lost_location or
 * found_location, which update_picked_loaction and check_content also read. post_now first runs
 * check_content, which fills the picked_* fields that post_now then sends, and a successful upload
 * opens a dialog that closes the activity.
 */
package com.velbetra.adoptini;

import CustomViews.LostMapView;
import CustomViews.NoticeView;
import CustomViews.PhotosView;
import CustomViews.PickerDateView;
import CustomViews.PickerView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;

import classes.Animal;
import classes.Breed;
import classes.CatColor;
import classes.CatPost;
import classes.Pickerview_item;
import classes.PostFile;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;

import dialogs.BottomPickerActivity;
import dialogs.CustomDialog;
import dialogs.LoadingActivity;

import es.dmoral.toasty.Toasty;

import java.nio.charset.StandardCharsets;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.threeten.bp.LocalDate;

/**
 * Many fields stay null until loaded_all runs after the filter request succeeds, so code that can
 * run earlier, such as onActivityResult, has to check for null pickers before using them.
 */
public class NewPostActivity extends BaseActivity {

    /**
     * Both lists are filled by load_filters in the server's order, and setup_picker_views builds
     * picker items in that same order. This lets post_now use picker_breed.current_index and
     * picker_color.current_index directly as indexes into these lists.
     */
    ArrayList<Breed> breeds_list = new ArrayList<>();
    ArrayList<CatColor> colors_list = new ArrayList<>();

    ImageView title_icon;
    /**
     * Comes from the intent extras and is used both for the Animal lookup and as the animal_id
     * query parameter of the filter request.
     */
    int animal_id;
    Animal animal;

    FrameLayout panel_loading;

    /**
     * Holds the starting post type from the intent. It becomes picker_posttype's first selection,
     * and onActivityResult falls back to it while the pickers do not exist yet.
     */
    int type;// 0: pet for adoption, 1: pet lost, 2: pet found

    NoticeView notice, notice_adoption;
    /**
     * Set once the user closes the adoption notice, so that post_type_changed does not show the
     * notice again when the user switches back to adoption.
     */
    boolean hide_notice_adoption;
    LostMapView lostMapView;

    PickerView picker_posttype, picker_breed, picker_color, picker_gender, picker_wilaya, picker_city, picker_hairlength;
    PickerDateView pickerdate_lostdate,pickerdate_founddate;

    TextInputEditText text_title, text_description;
    SwitchCompat switch_vaccinated, switch_sterilized, switch_house_trained, switch_special_needs,switch_offer_prize;
    LinearLayout panel_prize_value;
    CardView panel_prize;

    CardView card_care, card_health;

    MaterialButton btn_set_location;

    String lost_adress, found_adress;
    TextInputEditText text_value;
    /**
     * Holds the radius returned by the map picker for a lost pet. It is sent as lost_radius and
     * handed back to PickLocationActivity when the picker is reopened. Found posts never store a
     * radius.
     */
    int lost_radius;
    TextView text_picked_location;

    /**
     * These strings are filled only by check_content, just before posting, so their values are
     * current only after check_content has returned true.
     */
    String picked_lost_location,picked_lost_date,picked_found_location,picked_found_date;
    /**
     * Written only when the prize switch is on and the typed value parses to a number above zero.
     */
    int picked_lost_prize;

    PhotosView photosView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_post);

        // getExtras is used without a null check, so the starting intent must carry extras.
        // Bundle.getInt returns 0 for a missing key, which means animal id 0 and the adoption
        // type.
        Bundle extras = getIntent().getExtras();
        animal_id = extras.getInt("animal_id");
        type = extras.getInt("type");

        animal = Animal.get_animal_by_id(animal_id);

        title_icon = findViewById(R.id.title_icon);
        panel_loading = findViewById(R.id.panel_loading_overlay);

        lostMapView = findViewById(R.id.lostMapView);
        // The map stays hidden until a location has been picked for the current lost or found
        // post.
        lostMapView.setVisibility(View.GONE);

        notice_adoption = findViewById(R.id.notice_adoption);
        notice_adoption.setVisibility(View.GONE);
        notice_adoption.setTitle(getString(R.string.warning_adoption_1));
        notice_adoption.setDesc(getString(R.string.warning_adoption_2));
        notice_adoption.setClose(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide_notice_adoption = true;
                notice_adoption.setVisibility(View.GONE);
            }
        });


        notice = findViewById(R.id.notice);
        notice.setTitle(getString(R.string.notice_new_post));
        notice.setDesc(getString(R.string.notice_new_post_desc));
        text_title = findViewById(R.id.text_title);
        text_description = findViewById(R.id.text_description);
        switch_vaccinated = findViewById(R.id.switch_vaccinated);
        switch_sterilized = findViewById(R.id.switch_sterilized);
        switch_house_trained = findViewById(R.id.switch_house_trained);
        switch_special_needs = findViewById(R.id.switch_special_needs);
        btn_set_location = findViewById(R.id.btn_set_location);
        switch_offer_prize = findViewById(R.id.switch_offer_prize);
        panel_prize_value = findViewById(R.id.panel_prize_value);
        panel_prize = findViewById(R.id.panel_prize);
        text_value = findViewById(R.id.text_value);
        // Strips a leading minus sign as soon as it is typed. "-" becomes "" and "-50" becomes
        // "50". setText fires this watcher again, and each pass removes one more sign, so "--5"
        // goes to "-5" and then to "5". The loop stops once the text no longer starts with "-".
        text_value.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().startsWith("-")) {
                    String std = editable.toString();
                    std = std.length() == 1 ? "" : std.substring(1);
                    text_value.setText(std);
                }
            }
        });

        card_care = findViewById(R.id.card_care);
        card_health = findViewById(R.id.card_health);

        text_picked_location = findViewById(R.id.text_picked_location);

        photosView = findViewById(R.id.photosView);
        // onActivityResult hands every result to photosView first, so photo selection needs no
        // handling in this activity.
        photosView.init(this, "");

        // The overlay stays up until loaded_all hides it. If the filter request fails or its JSON
        // cannot be parsed, the overlay remains visible.
        panel_loading.setVisibility(View.VISIBLE);

        panel_prize_value.setVisibility(View.GONE);
        // Only shows or hides the prize input. The entered value is read and checked later, in
        // check_content.
        switch_offer_prize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                panel_prize_value.setVisibility(b ? View.VISIBLE : View.GONE);
            }
        });

        findViewById(R.id.btn_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post_now();
            }
        });

        // Opens the map picker that matches the post type selected now. If a point was already
        // chosen, it is passed back as "lat,lon", together with lost_radius for lost posts, so the
        // picker reopens on the earlier choice. The first time, an empty string and 0 are passed.
        // The sixth argument is true for lost and false for found, and found posts always pass a
        // radius of 0.
        btn_set_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (picker_posttype.current_index == 1) {// pet lost
                    String title = getString(R.string.where_last_seen);
                    String desc = getString(R.string.desc_map_lost_pet);
                    if (lost_location == null) {
                        PickLocationActivity.start(NewPostActivity.this,
                                title,
                                desc,
                                picker_wilaya.current_value,
                                picker_city.current_value,
                                true,
                                "",
                                0,
                                false);
                    } else {
                        PickLocationActivity.start(NewPostActivity.this,
                                title,
                                desc,
                                picker_wilaya.current_value,
                                picker_city.current_value,
                                true,
                                lost_location.getLatitude() + "," + lost_location.getLongitude(),
                                lost_radius,
                                false);
                    }
                } else if (picker_posttype.current_index == 2) {//pet found
                    String title = getString(R.string.where_found);
                    String desc = getString(R.string.desc_map_found_pet);
                    if (found_location == null) {
                        PickLocationActivity.start(NewPostActivity.this,
                                title,
                                desc,
                                picker_wilaya.current_value,
                                picker_city.current_value,
                                false,
                                "",
                                0,
                                false);
                    } else {
                        PickLocationActivity.start(NewPostActivity.this,
                                title,
                                desc,
                                picker_wilaya.current_value,
                                picker_city.current_value,
                                false,
                                found_location.getLatitude() + "," + found_location.getLongitude(),
                                0,
                                false);
                    }
                }
            }
        });

        // A resource id of 0 is never a valid drawable, so in that case the layout's own title
        // image is kept.
        if (animal.icon != 0) {
            title_icon.setImageDrawable(getResources().getDrawable(animal.icon));
        }

        // The request runs asynchronously. All picker and birth-date setup waits for its success
        // callback, loaded_all.
        load_filters();

        findViewById(R.id.btn_rules).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_rules();
            }
        });


    }

    /**
     * Builds a bottom sheet with one inflated item_rule row per rule string, in the fixed order
     * added below. The order is not the order of the resource names.
     */
    private void show_rules() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.layout_bottom_sheet_rules);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(true);

        LinearLayout container_rules = bottomSheetDialog.findViewById(R.id.container_rules);
        MaterialButton btn_ok = bottomSheetDialog.findViewById(R.id.btn_ok);

        ArrayList<String> rules = new ArrayList<>();
        rules.add(getString(R.string.post_rule_2));
        rules.add(getString(R.string.post_rule_0));
        rules.add(getString(R.string.post_rule_1));
        rules.add(getString(R.string.post_rule_3));
        rules.add(getString(R.string.post_rule_4));
        rules.add(getString(R.string.post_rule_5));
        rules.add(getString(R.string.post_rule_6));

        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < rules.size(); i++) {
            View view = vi.inflate(R.layout.item_rule, null);
            TextView title = view.findViewById(R.id.title);
            title.setText(rules.get(i));
            container_rules.addView(view);
        }

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();

            }
        });

        bottomSheetDialog.show();
        // The state is set after show() so that the whole rule list is visible without dragging
        // the sheet up.
        bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // Runs for every result, whatever its request code. The location check below then acts
        // only on the map picker's code.
        photosView.onResult(requestCode, resultCode, result);

        // A location result only applies to the post type selected now, or the intent's type while
        // the pickers are not created yet. With adoption selected, the result is ignored. Missing
        // extras read as 0.
        if (requestCode == PickLocationActivity.CODE_REQUEST && resultCode == Activity.RESULT_OK) {
            int post_type = picker_posttype != null ? picker_posttype.current_index : type;
            double lat = result.getDoubleExtra("lat", 0);
            double lon = result.getDoubleExtra("lon", 0);
            int radius = result.getIntExtra("radius", 0);

            // A lost result keeps both the point and the returned radius, so reopening the picker
            // and posting use the same values.
            if (post_type == 1) {// lost
                lost_location = new GeoPoint(lat, lon);
                lost_radius = radius;
                lostMapView.init(getString(R.string.where_last_seen), lost_location, lost_radius);
                lostMapView.setVisibility(View.VISIBLE);
            } else if (post_type == 2) {// found
                found_location = new GeoPoint(lat, lon);
                // Found posts throw away the returned radius and draw a fixed radius of 20. This
                // matches the 20 used in update_picked_loaction.
                radius = 20;
                lostMapView.init(getString(R.string.where_found), found_location, radius);
                lostMapView.setVisibility(View.VISIBLE);
            }
            // Rewrites the coordinates label for the current type. For lost and found it also sets
            // up the map again with the same values.
            update_picked_loaction(post_type);
        }
    }

    /**
     * Requests the breeds and colors for animal_id. On a "success" status, each JSON element is
     * mapped with Gson into a Breed or a CatColor and appended to its list, and then loaded_all
     * builds the form. Any other status shows a toast. A JSONException is only logged, so
     * loaded_all is not reached in that case.
     */
    void load_filters() {
        String url = Network.host + "/cats/get_filters?animal_id=" + animal_id;
        new Network.Get(url, new Network.onTaskEnd() {
            @Override
            public void onSuccess(JSONObject response) {

                try {
                    if (response.getString("status").equals("success")) {
                        JSONArray breed_array = response.getJSONArray("breeds");
                        for (int i = 0; i < breed_array.length(); i++) {
                            Gson gson = new Gson();
                            Breed breed = gson.fromJson(breed_array.get(i).toString(), Breed.class);
                            breeds_list.add(breed);
                        }
                        JSONArray color_array = response.getJSONArray("colors");
                        for (int i = 0; i < color_array.length(); i++) {
                            Gson gson = new Gson();
                            CatColor color = gson.fromJson(color_array.get(i).toString(), CatColor.class);
                            colors_list.add(color);
                            // get(i) is the color just added, because the list starts empty and
                            // this loop is what fills it. The icon is generated here so that
                            // setup_picker_views can use the ready bitmap.
                            colors_list.get(i).generate_icon(40);
                        }
                        loaded_all();
                    } else {
                        Toasty.error(NewPostActivity.this, "failed to load").show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("NewPostActivity", e.getMessage());

                }
            }

            @Override
            public void onFailed(String error) {
                Log.e("NewPostActivity", error);
                Toasty.error(NewPostActivity.this, "failed to load").show();
            }

            @Override
            public void onTaskEnd(String response) {

            }

        }).execute();
    }

    /**
     * The order matters. The pickers must exist before post_type_changed shows or hides the date
     * pickers. The birth-date views must exist before their limits are computed.
     * known_birth_changed sets known_birthdate and the panel visibility. calculate_birth_date
     * fills birth_date, so a post sent without touching the birth pickers still carries a date.
     */
    void loaded_all() {
        panel_loading.setVisibility(View.GONE);
        setup_picker_views();
        setup_birthdate_views();
        update_max_birthdate_days();
        update_minimum_days();
        known_birth_changed();
        calculate_birth_date();//update
        post_type_changed(type);
    }

    /**
     * Shows the sections for the chosen type. Adoption shows the care and health cards and hides
     * location, date and prize. Lost shows the last-seen date, location and prize. Found shows the
     * found date and location without the prize. Any other index changes no visibility.
     */
    void post_type_changed(int index) {
        if (index == 0) {// adoption
            pickerdate_lostdate.setVisibility(View.GONE);
            pickerdate_founddate.setVisibility(View.GONE);
            card_care.setVisibility(View.VISIBLE);
            card_health.setVisibility(View.VISIBLE);
            btn_set_location.setVisibility(View.GONE);
            text_picked_location.setVisibility(View.GONE);
            lostMapView.setVisibility(View.GONE);
            panel_prize.setVisibility(View.GONE);
            // The adoption notice reappears on each switch to adoption until the user closes it.
            if (hide_notice_adoption == false)
                notice_adoption.setVisibility(View.VISIBLE);
        } else if (index == 1) {// lost
            pickerdate_lostdate.setVisibility(View.VISIBLE);
            pickerdate_founddate.setVisibility(View.GONE);
            card_care.setVisibility(View.GONE);
            card_health.setVisibility(View.GONE);
            btn_set_location.setVisibility(View.VISIBLE);
            text_picked_location.setVisibility(View.VISIBLE);
            panel_prize.setVisibility(View.VISIBLE);
            notice_adoption.setVisibility(View.GONE);
        } else if (index == 2) {// found
            pickerdate_lostdate.setVisibility(View.GONE);
            pickerdate_founddate.setVisibility(View.VISIBLE);
            card_care.setVisibility(View.GONE);
            card_health.setVisibility(View.GONE);
            btn_set_location.setVisibility(View.VISIBLE);
            text_picked_location.setVisibility(View.VISIBLE);
            panel_prize.setVisibility(View.GONE);
            notice_adoption.setVisibility(View.GONE);
        }
        // Brings the label and the map in line with the point stored for this type, so each type
        // keeps its own pick when the user switches between them.
        update_picked_loaction(index);
    }

    /**
     * Writes either "Location: " followed by the not-picked text, or "Location:", then the
     * latitude and longitude on separate lines. It also shows the map with the stored point, or
     * hides the map when there is none. Index 0 leaves the label unchanged, because adoption hides
     * it.
     */
    void update_picked_loaction(int index) {
        String title_location = getString(R.string.Location) + ": ";
        String not_picked = getString(R.string.Not_picked_yet);
        String title_lat = getString(R.string.latitude) + ": ";
        String title_lon = getString(R.string.longitude) + ": ";
        if (index == 1) {// pet lost
            if (lost_location == null) {// not picked yet
                text_picked_location.setText(title_location + not_picked);
                lostMapView.setVisibility(View.GONE);
            } else {// set
                text_picked_location.setText(title_location + "\n" +
                        title_lat + lost_location.getLatitude() + "\n" +
                        title_lon + lost_location.getLongitude()
                );
                lostMapView.init(getString(R.string.where_last_seen), lost_location, lost_radius);
                lostMapView.setVisibility(View.VISIBLE);
            }
        } else if (index == 2) {// pet found
            if (found_location == null) {// not picked yet
                text_picked_location.setText(title_location + not_picked);
                lostMapView.setVisibility(View.GONE);
            } else {// set
                lostMapView.init(getString(R.string.where_found), found_location, 20);
                lostMapView.setVisibility(View.VISIBLE);
                text_picked_location.setText(title_location + "\n" +
                        title_lat + found_location.getLatitude() + "\n" +
                        title_lon + found_location.getLongitude()
                );
            }
        }
    }

    /**
     * Both stay null until a map result arrives for that type. They are kept apart so that
     * switching types does not lose the other pick. check_content requires the one that matches
     * the current type.
     */
    GeoPoint lost_location;
    GeoPoint found_location;

    /**
     * Every picker is filled from data that must already be loaded. Item positions are the values
     * sent later: post type index 0, 1 or 2 matches the type codes, and breed and color positions
     * index into breeds_list and colors_list.
     */
    void setup_picker_views() {

        picker_posttype = findViewById(R.id.picker_posttype);
        String[] post_types = new String[]{
                getString(R.string.Pet_for_adoption),
                getString(R.string.Report_pet_lost),
                getString(R.string.Report_found_pet)
        };
        int[] post_types_icons = new int[]{
                R.drawable.adoption,
                R.drawable.lost_pet,
                R.drawable.pet_found
        };
        ArrayList<Pickerview_item> post_type_items = new ArrayList<>();
        // Exactly three items, in the order adoption, lost, found, so a picker index equals the
        // type code used everywhere else.
        for (int i = 0; i < 3; i++) {
            Pickerview_item item = new Pickerview_item();
            item.value = post_types[i];
            item.icon = getResources().getDrawable(post_types_icons[i]);
            item.icon_no_tint = true;
            post_type_items.add(item);
        }
        picker_posttype.init(getString(R.string.Post_type), post_type_items, type, new BottomPickerActivity.Listener() {
            @Override
            public void onItemClick(String response, int index) {
                post_type_changed(index);
            }
        });

        picker_breed = findViewById(R.id.picker_breed);
        picker_color = findViewById(R.id.picker_color);
        picker_gender = findViewById(R.id.picker_gender);
        picker_wilaya = findViewById(R.id.picker_wilaya);
        picker_city = findViewById(R.id.picker_city);
        picker_hairlength = findViewById(R.id.picker_hairlength);

        pickerdate_lostdate = findViewById(R.id.pickerdate_lostdate);
        pickerdate_founddate = findViewById(R.id.pickerdate_founddate);

        ArrayList<Pickerview_item> breed_items = new ArrayList<>();
        for (int i = 0; i < breeds_list.size(); i++) {
            Pickerview_item item = new Pickerview_item();
            item.value = breeds_list.get(i).get();
            item.image_url = breeds_list.get(i).image_online;
            item.use_big_icon = true;
            breed_items.add(item);
        }
        picker_breed.init(getString(R.string.Breed), breed_items,0, null);

        ArrayList<Pickerview_item> color_items = new ArrayList<>();
        for (int i = 0; i < colors_list.size(); i++) {
            Pickerview_item item = new Pickerview_item();
            item.value = colors_list.get(i).get();
            item.icon_bitmap = colors_list.get(i).bitmap;
            color_items.add(item);
        }
        picker_color.init(getString(R.string.Color), color_items, 0, null);


        // Male must come first and female second, because post_now maps index 0 to "male" and
        // index 1 to "female".
        ArrayList<Pickerview_item> gender_items = new ArrayList<>();
        Pickerview_item item_male = new Pickerview_item();
        item_male.value = getString(R.string.Male);
        Pickerview_item item_female = new Pickerview_item();
        item_female.value = getString(R.string.Female);
        gender_items.add(item_male);
        gender_items.add(item_female);
        picker_gender.init(getString(R.string.Gender), gender_items, 0, null);


        List<Pickerview_item> wilayas_items = new ArrayList<>();
        for (int i = 0; i < Settings.wilayas.size(); i++) {
            Pickerview_item item_wilaya = new Pickerview_item();
            item_wilaya.value = Settings.wilayas.get(i).name;
            wilayas_items.add(item_wilaya);
        }

        picker_wilaya.init(getString(R.string.Select_wilaya), wilayas_items, 0, new BottomPickerActivity.Listener() {
            @Override
            public void onItemClick(String response, int index) {
                set_cities(index);
            }
        });
        // The city picker is filled for the first wilaya so that it is never empty, even when the
        // user's own region is not found below.
        set_cities(0);

        int m_wilaya=-1,m_city=-1;
        // Calls toLowerCase on the current user's wilaya and city, so a user with both set is
        // expected here. The match ignores case, and the pickers are moved only when both the
        // wilaya and a city inside it match. For example, if the wilaya matches at index 5 but no
        // city matches, m_city stays -1 and both pickers stay at index 0.
        User me = Session.currentuser;
        for (int i = 0; i < Settings.wilayas.size(); i++) {
            if (me.wilaya.toLowerCase().equals(Settings.wilayas.get(i).name.toLowerCase())) {
                m_wilaya = i;
                ArrayList<String> cities_name = Settings.wilayas.get(m_wilaya).cities;
                for (int c = 0; c < cities_name.size(); c++) {
                    if (me.city.toLowerCase().equals(cities_name.get(c).toLowerCase())) {
                        m_city = c;
                        break;
                    }
                }
                break;
            }
        }
        if (m_wilaya > -1 && m_city > -1) {
            picker_wilaya.setValue(m_wilaya);
            // set_cities resets the city picker to index 0, so the city must be set after the city
            // list has been rebuilt for the matched wilaya.
            set_cities(m_wilaya);
            picker_city.setValue(m_city);
            Log.e("wilaya_city", me.wilaya + ", " + me.city + ": " + m_wilaya + ", " + m_city);
        } else {
            Log.e("wilaya_city", me.wilaya + ", " + me.city + ": " + m_wilaya + ", " + m_city);

        }

        ArrayList<Pickerview_item> hair_length_items = new ArrayList<>();
        // One item per entry in CatPost.hair_lenghts. The chosen index is sent unchanged as
        // hair_length.
        for (int i = 0; i < CatPost.hair_lenghts.length; i++) {
            Pickerview_item item_l = new Pickerview_item();
            item_l.value = CatPost.getHairLength(this,i);
            hair_length_items.add(item_l);
        }
        picker_hairlength.init(getString(R.string.Hair_length), hair_length_items, 0, null);

        // Both date pickers start unpicked. check_content refuses a lost or found post until the
        // matching picker's picked flag is true.
        pickerdate_lostdate.init(getSupportFragmentManager(), getString(R.string.Last_seen), false);
        pickerdate_founddate.init(getSupportFragmentManager(), getString(R.string.Found_date), false);
    }

    /**
     * Rebuilds the city picker from the given wilaya's cities, with the selection back at index 0.
     * Because the wilaya listener calls this method, the selected city always belongs to the
     * selected wilaya.
     */
    void set_cities(int wilaya_index) {
        ArrayList<String> cities_name = Settings.wilayas.get(wilaya_index).cities;
        List<Pickerview_item> cities_items = new ArrayList<>();
        for (int c = 0; c < cities_name.size(); c++) {
            Pickerview_item item_city = new Pickerview_item();
            item_city.value = cities_name.get(c);
            cities_items.add(item_city);
        }
        picker_city.init(getString(R.string.Select_city), cities_items, 0, new BottomPickerActivity.Listener() {
            @Override
            public void onItemClick(String response, int index) {
            }
        });
    }


    //birthdate
    NumberPicker estimatedage_days;
    NumberPicker estimatedage_months;
    NumberPicker estimatedage_years;

    NumberPicker birthdate_days;
    NumberPicker birthdate_months;
    NumberPicker birthdate_years;

    SwitchCompat switch_known_birthdate;
    TextView text_birthdate;

    LinearLayout panel_birthdate;
    LinearLayout panel_estimatedage;

    /**
     * known_birthdate mirrors the switch. birth_date is rebuilt by calculate_birth_date after
     * every picker change and is sent as is.
     */
    boolean known_birthdate;
    String birth_date;

    void setup_birthdate_views() {
        switch_known_birthdate = findViewById(R.id.switch_known_birthdate);
        text_birthdate = findViewById(R.id.text_birthdate);

        switch_known_birthdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                known_birth_changed();
            }
        });
        switch_known_birthdate.setChecked(false);

        panel_estimatedage = findViewById(R.id.panel_estimatedage);
        estimatedage_days = panel_estimatedage.findViewById(R.id.numberPicker_days);
        // The estimated-age day picker starts at 1..30. update_minimum_days lowers its minimum to
        // 0 once months or years are above 0, so an age of 0 years, 0 months and 0 days cannot be
        // chosen.
        estimatedage_days.setMaxValue(30);
        estimatedage_days.setMinValue(1);
        estimatedage_days.setValue(1);
        estimatedage_days.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                calculate_birth_date();
            }
        });

        estimatedage_months = panel_estimatedage.findViewById(R.id.numberPicker_months);
        estimatedage_months.setMaxValue(12);
        estimatedage_months.setMinValue(0);
        estimatedage_months.setValue(0);

        estimatedage_months.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            // Months and years call update_minimum_days before recomputing, because either of them
            // can make a zero-day age valid again.
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                update_minimum_days();
                calculate_birth_date();
            }
        });

        estimatedage_years = panel_estimatedage.findViewById(R.id.numberPicker_years);
        estimatedage_years.setMaxValue(20);
        estimatedage_years.setMinValue(0);
        estimatedage_years.setValue(0);

        estimatedage_years.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                update_minimum_days();
                calculate_birth_date();
            }
        });


        panel_birthdate = findViewById(R.id.panel_birthdate);
        birthdate_days = panel_birthdate.findViewById(R.id.numberPicker_days);
        // The 30 here is only a starting limit. update_max_birthdate_days replaces it with the
        // real length of the selected month.
        birthdate_days.setMaxValue(30);
        birthdate_days.setMinValue(1);
        birthdate_days.setValue(1);

        birthdate_days.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldvalue, int newvalue) {
                calculate_birth_date();
            }
        });

        birthdate_months = panel_birthdate.findViewById(R.id.numberPicker_months);
        birthdate_months.setMaxValue(12);
        birthdate_months.setMinValue(1);
        birthdate_months.setValue(1);
        // The month picker runs from 1 to 12 and shows month names in the default locale, so the
        // value 1 is displayed with the first name in the array.
        DateFormatSymbols dfs = new DateFormatSymbols();
        String months[] = dfs.getMonths();
        birthdate_months.setDisplayedValues(months);

        birthdate_months.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker1, int i, int i1) {
                // The day limit is updated first, then the limits for yesterday's year are
                // applied, so a day that is valid for the month but later than yesterday is still
                // capped.
                update_max_birthdate_days();
                calculate_max_months_max_days();
                calculate_birth_date();
            }
        });

        birthdate_years = panel_birthdate.findViewById(R.id.numberPicker_years);
        // Known birth dates cover the last 20 years, up to yesterday's year. The picker starts on
        // the oldest year.
        birthdate_years.setMaxValue(LocalDate.now().minusDays(1).getYear());
        birthdate_years.setMinValue(LocalDate.now().getYear() - 20);
        birthdate_years.setValue(LocalDate.now().getYear() - 20);

        birthdate_years.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker1, int i, int i1) {
                // Changing the year can also change February's length. For example, the 29th in a
                // leap year becomes the 28th after moving to a non-leap year.
                update_max_birthdate_days();
                calculate_max_months_max_days();
                calculate_birth_date();
            }
        });

    }

    /**
     * Keeps the known-birth-date pickers from reaching today or a future date. In yesterday's
     * year, months stop at yesterday's month and days in that month stop at yesterday. In any
     * earlier year, all 12 months are open and the day limit is the month's real length.
     */
    void calculate_max_months_max_days() {
        //max values
        LocalDate yesterday = LocalDate.now().minusDays(1);
        if (birthdate_years.getValue() == yesterday.getYear()) {//inside cur year
            // The last selectable day is yesterday. If today is the 15th, days can go up to 14;
            // on the 1st, the month before is the last one open, up to its last day.
            int max_days = yesterday.getDayOfMonth();
            int max_months = yesterday.getMonthValue();
            birthdate_months.setMaxValue(max_months);
            // The month is clamped to yesterday's month before the equality test below. A month
            // that was later in the year then falls into the day-capping branch.
            if  (birthdate_months.getValue() > max_months) birthdate_months.setValue(max_months);
            if (birthdate_months.getValue() == max_months) {
                birthdate_days.setMaxValue(max_days);
                if (birthdate_days.getValue() > max_days) {
                    birthdate_days.setValue(max_days);
                }
            } else {
                update_max_birthdate_days();
            }
            // The date is recomputed here because the month or day may just have been clamped
            // without any listener firing.
            calculate_birth_date();
        } else {
            // Earlier years open all twelve months again, and the day limit then follows the
            // selected month's length.
            birthdate_months.setMaxValue(12);
            update_max_birthdate_days();
        }
    }


    /**
     * Shows exactly one of the two input panels. birth_date is recomputed from the panel that is
     * now visible.
     */
    void known_birth_changed() {
        known_birthdate = switch_known_birthdate.isChecked();
        panel_birthdate.setVisibility(known_birthdate ? View.VISIBLE : View.GONE);
        panel_estimatedage.setVisibility(known_birthdate ? View.GONE : View.VISIBLE);
        calculate_birth_date();
    }

    /**
     * With a known date, the picker values are used directly. Otherwise the age is subtracted from
     * today, first the days, then the months, then the years. For example, from the 10th of a
     * month, an age of 0 years, 2 months and 5 days gives the 5th of the month two months earlier.
     */
    void calculate_birth_date() {
        int days = 0, months = 0, years = 0;
        if (known_birthdate) {
            days = birthdate_days.getValue();
            months = birthdate_months.getValue();
            years = birthdate_years.getValue();
        } else {
            int d = estimatedage_days.getValue();
            int m = estimatedage_months.getValue();
            int y = estimatedage_years.getValue();
            LocalDate calculated_date = LocalDate.now().minusDays(d).minusMonths(m).minusYears(y);
            days = calculated_date.getDayOfMonth();
            months = calculated_date.getMonthValue();
            years = calculated_date.getYear();
        }
        // Joins year, month and day with hyphens after passing month and day through
        // Functions.convertTime. The result is then parsed with the yyyy-MM-dd pattern to build
        // the age text.
        birth_date = years + "-" + Functions.convertTime(months) + "-" + Functions.convertTime(days);

        Date selectedDate = java.util.Calendar.getInstance().getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date birth_date_date = null;
        // If parsing fails, birth_date_date stays null and is still passed to Functions.getAge.
        try {
            birth_date_date = format.parse(birth_date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        text_birthdate.setText(getString(R.string.born_on) + ": " + birth_date + "\n" + Functions.getAge(this,birth_date_date,selectedDate));

    }

    /**
     * Finds the length of the selected month in the selected year, for example 29 for February in
     * a leap year, 28 otherwise and 30 for April. A day above that length is lowered before the
     * new maximum is set.
     */
    void update_max_birthdate_days() {
        int maxday = LocalDate.of(birthdate_years.getValue(), birthdate_months.getValue(), 1).lengthOfMonth();
        if (birthdate_days.getValue() > maxday)
            birthdate_days.setValue(maxday);
        birthdate_days.setMaxValue(maxday);
        birthdate_days.forceLayout();
    }

    /**
     * Any months or years make a zero-day age valid. For example, 1 month and 0 days is accepted,
     * while 0 months and 0 years keep the minimum of 1 day.
     */
    void update_minimum_days() {
        if (estimatedage_months.getValue() > 0 || estimatedage_years.getValue() > 0) {
            estimatedage_days.setMinValue(0);
        } else {
            estimatedage_days.setMinValue(1);
        }
        estimatedage_days.forceLayout();
    }


    /**
     * Returns false at the first missing item and shows a warning for it. Photos are required for
     * every type. A lost post also needs a picked date and location, and a valid prize when the
     * prize switch is on. A found post needs a date and a location. Adoption only needs photos.
     * The picked_* fields are filled on the way.
     */
    boolean check_content() {
        if (photosView.images_count == 0) {
            Toasty.warning(NewPostActivity.this, getResources().getString(R.string.warning_photo)).show();
            return false;
        }

        if (picker_posttype.current_index == 1) {// lost

            if (pickerdate_lostdate.picked == false) {
                Toasty.warning(NewPostActivity.this, getResources().getString(R.string.notice_set_last_seen)).show();
                return false;
            }
            if (lost_location == null) {
                Toasty.warning(NewPostActivity.this, getResources().getString(R.string.warning_set_location_lost)).show();
                return false;
            }
            // The location is sent as "latitude,longitude" in the GeoPoint's default number
            // formatting.
            picked_lost_location = lost_location.getLatitude()+","+lost_location.getLongitude();

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(pickerdate_lostdate.current_value);
            // The picked time in milliseconds is turned into a LocalDate by Functions.datetoLocal
            // and then formatted the same way as birth_date.
            LocalDate localDate = Functions.datetoLocal(NewPostActivity.this,c.getTime());

            int day = localDate.getDayOfMonth();
            int month = localDate.getMonthValue();
            int year = localDate.getYear();
            picked_lost_date = year + "-" + Functions.convertTime(month) + "-" + Functions.convertTime(day);

            if (switch_offer_prize.isChecked()) {
                int val = 0;
                // An empty value, text that is not a number, or a number too large for an int
                // throws here and gives the invalid-prize warning. "0" parses and is rejected
                // below. A leading minus has already been removed by the text watcher.
                try {
                    String pval = text_value.getText().toString();
                    val = Integer.parseInt(pval);
                } catch (Exception e) {
                    Toasty.warning(NewPostActivity.this, getResources().getString(R.string.Invalid_prize_value)).show();
                    return false;
                }
                if (val <= 0) {
                    Toasty.warning(NewPostActivity.this, getResources().getString(R.string.prize_low)).show();
                    return false;
                }
                picked_lost_prize = val;
            }

        } else if (picker_posttype.current_index == 2) {// found

            if (pickerdate_founddate.picked == false) {
                Toasty.warning(NewPostActivity.this, getResources().getString(R.string.warning_set_date_found)).show();
                return false;
            }
            if (found_location == null) {
                Toasty.warning(NewPostActivity.this, getResources().getString(R.string.warning_set_location_found)).show();
                return false;
            }
            picked_found_location = found_location.getLatitude()+","+found_location.getLongitude();

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(pickerdate_founddate.current_value);
            LocalDate localDate = Functions.datetoLocal(NewPostActivity.this,c.getTime());

            int day = localDate.getDayOfMonth();
            int month = localDate.getMonthValue();
            int year = localDate.getYear();
            picked_found_date = year + "-" + Functions.convertTime(month) + "-" + Functions.convertTime(day);
        }

        return true;
    }

    /**
     * Nothing is built unless check_content passes, because the lost and found branches below send
     * the picked_* fields that it fills.
     */
    void post_now() {
        if (!check_content()) return;

        LoadingActivity.show(this, getString(R.string.Posting));

        JSONObject object = new JSONObject();
        try {
            object.put("title", text_title.getText().toString().trim());
            object.put("description", text_description.getText().toString().trim());
            // The picker positions index breeds_list and colors_list directly, which works because
            // setup_picker_views built the items in list order.
            object.put("breed_id", breeds_list.get(picker_breed.current_index).id);
            object.put("color_id", colors_list.get(picker_color.current_index).id);
            object.put("hair_length", picker_hairlength.current_index);
            object.put("sex", new String[]{"male","female"}[picker_gender.current_index]);
            object.put("health", "fit");
            // The wilaya and city are sent in lower case, the same form used when matching the
            // user's stored region.
            object.put("wilaya", picker_wilaya.current_value.toLowerCase());
            object.put("city", picker_city.current_value.toLowerCase());
            object.put("location", "");

            // Each type sends its own flags. Adoption sets lost and found to false, lost sets only
            // lost to true, and found sets only found to true. Price is always 0.
            if (picker_posttype.current_index == 0) {//adoption
                object.put("for_sale", false);
                object.put("lost", false);
                object.put("found", false);
                object.put("price", 0);
                object.put("open_for_negotiation",false);
            } else if (picker_posttype.current_index == 1) {//lost
                object.put("for_sale", false);
                object.put("lost", true);
                object.put("found", false);
                object.put("lost_location", picked_lost_location);
                object.put("lost_date", picked_lost_date);
                object.put("lost_radius", lost_radius);
                // lost_prize is left out entirely when the switch is off, rather than being sent
                // as 0.
                if (switch_offer_prize.isChecked()){
                    object.put("lost_prize", picked_lost_prize);
                }
                object.put("price", 0);
                object.put("open_for_negotiation", false);
            } else if (picker_posttype.current_index == 2) {//found
                object.put("for_sale", false);
                object.put("lost", false);
                object.put("found", true);
                object.put("found_location", picked_found_location);
                object.put("found_date", picked_found_date);
                object.put("price", 0);
                object.put("open_for_negotiation", false);
            }else if (picker_posttype.current_index == 3) {//sale
                object.put("for_sale", true);
                object.put("lost", false);
                object.put("found", false);
                object.put("price", 0);
                object.put("open_for_negotiation", false);
            }

            object.put("know_birth_date", known_birthdate);
            object.put("birth_date", birth_date);
            object.put("vaccinated", switch_vaccinated.isChecked());
            object.put("sterilized", switch_sterilized.isChecked());
            object.put("house_trained", switch_house_trained.isChecked());
            object.put("special_needs", switch_special_needs.isChecked());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // files[0] holds the json, the photos follow
        PostFile[] files = new PostFile[photosView.images_count + 1];
        // Packs the non-null slots of photosView.bitmaps in order, and expects images_count to
        // equal the number of those slots. For example, [a, null, b] with a count of 2 becomes [a,
        // b], which is uploaded as photo_1 and photo_2.
        Bitmap[] shown_bitmaps = new Bitmap[photosView.images_count];
        int index = 0;
        for (int i = 0; i < photosView.bitmaps.length; i++) {
            if (photosView.bitmaps[i] != null) {
                shown_bitmaps[index] = photosView.bitmaps[i];
                index++;
            }
        }

        int image_index = 0;
        for (int i = 0; i < photosView.images_count; i++) {
            image_index++;
            files[image_index] = new PostFile(photosView.bitmap_to_bytes(shown_bitmaps[i]),
                    "photo_" + image_index,
                    "photo_" + image_index);
        }

        // The JSON is also sent as the first file, named json_bytes, encoded as UTF-8. The object
        // itself is passed to the task as well.
        byte[] json_bytes = object.toString().getBytes(StandardCharsets.UTF_8);
        files[0] = new PostFile(json_bytes, "json_bytes", "json_bytes");

        Network.PostWithFiles task = new Network.PostWithFiles(files, object, Network.host + "/cats/new_post", Network.host + "/cats/new_post", new Network.onTaskEnd() {
            @Override
            public void onSuccess(JSONObject response) {
                LoadingActivity.hide();
                try {
                    if (response.getString("status").equals("success")) {
                        post_has_been_posted();
                    } else {
                        Toasty.error(NewPostActivity.this, getString(R.string.something_went_wrong)).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {
                Toasty.error(NewPostActivity.this, getString(R.string.something_went_wrong)).show();
                LoadingActivity.hide();
            }

            @Override
            public void onTaskEnd(String response) {

            }
        });
        // These delay fields are set before execute, and the same values are used in post_photos.
        task.delay = 2000;
        task.usedelay = true;
        task.execute();
    }

    /**
     * Uploads the photos for an existing post_id to new_post_photos. The id is sent both in the
     * query and in the JSON file, and the files are laid out as in post_now. The loading dialog is
     * hidden in onTaskEnd, and onFailed takes no action.
     */
    void post_photos(int post_id) {
        LoadingActivity.update_text("uploading photos...");
        JSONObject object = new JSONObject();
        try {
            object.put("message", "hi from json");
            object.put("post_id", post_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // files[0] holds the json, the photos follow
        PostFile[] files = new PostFile[photosView.images_count + 1];
        Bitmap[] shown_bitmaps = new Bitmap[photosView.images_count];
        int index = 0;
        for (int i = 0; i < photosView.bitmaps.length; i++) {
            if (photosView.bitmaps[i] != null) {
                shown_bitmaps[index] = photosView.bitmaps[i];
                index++;
            }
        }

        int image_index = 0;
        for (int i = 0; i < photosView.images_count; i++) {
            image_index++;
            files[image_index] = new PostFile(photosView.bitmap_to_bytes(shown_bitmaps[i]),
                    "photo_" + image_index,
                    "photo_" + image_index);
        }

        byte[] json_bytes = object.toString().getBytes(StandardCharsets.UTF_8);
        files[0] = new PostFile(json_bytes, "json_bytes", "json_bytes");

        Network.PostWithFiles task = new Network.PostWithFiles(files, object, Network.host + "/cats/new_post_photos?post_id=" + post_id, Network.host + "/cats/new_post_photos?post_id=" + post_id, new Network.onTaskEnd() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getString("status").equals("success")) {
                        post_has_been_posted();
                    } else {
                        Toasty.error(NewPostActivity.this, "Something went wrong").show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {

            }

            @Override
            public void onTaskEnd(String response) {
                LoadingActivity.hide();
            }
        });
        task.delay = 2000;
        task.usedelay = true;
        task.execute();
    }

    /**
     * CustomDialog takes its options from static fields, so they are set just before each show.
     * The dialog has a single OK button, and pressing it finishes this activity, which returns the
     * user to the previous screen.
     */
    void post_has_been_posted() {
        CustomDialog.has_ok = true;
        CustomDialog.has_cancel = false;
        CustomDialog.icon_res = R.drawable.ic_review_post;
        CustomDialog.show(NewPostActivity.this, getResources().getString(R.string.post_pending_approval),
                getResources().getString(R.string.post_posted) + "\n\n" +
                        getResources().getString(R.string.post_live_notification),
                getResources().getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        NewPostActivity.this.finish();

                    }
                }, "", null);
    }


}
