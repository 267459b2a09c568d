/*
 * Shows a full-screen filter dialog with five pickers (breed, color, age, gender, hair length) for
 * one animal type, and returns the chosen filters to the caller in a result Intent. Breeds and
 * colors come from one server request: load fills static lists, and on success loaded builds the
 * pickers from them. The selections, the lists and the loaded and loading flags are static, so
 * they outlive the dialog and a reopened dialog skips the request. In every picker index 0 means
 * no filter and index i stands for entry i - 1, which apply turns into ids and labels before
 * finishing. force_clear wipes this shared state so the next open fetches again.
 */
package dialogs;

import CustomViews.PickerView;
import CustomViews.RoundBtnView;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import classes.Animal;
import classes.Breed;
import classes.CatColor;
import classes.CatPost;
import classes.Pickerview_item;

import com.velbetra.adoptini.BaseActivity;
import com.velbetra.adoptini.Network;
import com.velbetra.adoptini.R;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Tools;

public class FilterActivity extends BaseActivity {
    //filters
    static ArrayList<Breed> breeds_list;
    /**
     * Breed and color lists from the last successful response, breeds_list above included. They
     * are static so a reopened dialog can build its pickers without a new request, and both load
     * and force_clear replace them with empty lists.
     */
    static ArrayList<CatColor> colors_list;
    /**
     * Placeholder labels that setup_picker_views replaces with localized strings. Index 0 stays
     * the no-filter entry, so the array lines up one-to-one with the gender picker.
     */
    String[] genders = new String[]{"any", "male", "female"};
    /**
     * Empty until setup_picker_views fills it with the animal's ages, with the no-filter label in
     * front; apply reads labels from it by picker index.
     */
    String[] ages = {};
    /**
     * Sent with the filter request and used to look up the animal's ages.
     */
    int animal_id;
    /**
     * Picker indexes chosen so far, each 0 for no filter. The picker listeners write them, and
     * clear and force_clear reset them to 0.
     */
    static int  selected_breed, selected_age, selected_color, selected_gender, selected_hair_lenght;
    /**
     * loading blocks a second request while one is running. loaded tells onCreate that the static
     * lists are already filled, so it can build the pickers at once.
     */
    static boolean loading, loaded;
    /** The open dialog, which a response still in flight from an earlier one fills. */
    static FilterActivity instance;

    FrameLayout panel_loading;
    PickerView picker_breed, picker_color, picker_age, picker_gender, picker_hairlength;
    RoundBtnView btn_clear, btn_apply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(Tools.getThemeDialogFull());

        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        setContentView(R.layout.activity_filter);

        // The launching Intent must carry extras; a missing "animal_id" key yields 0.
        animal_id = getIntent().getExtras().getInt("animal_id");

        panel_loading = findViewById(R.id.panel_loading_overlay);
        picker_breed = findViewById(R.id.picker_breed);
        picker_color = findViewById(R.id.picker_color);
        picker_age = findViewById(R.id.picker_age);
        picker_gender = findViewById(R.id.picker_gender);
        picker_hairlength = findViewById(R.id.picker_hairlength);
        btn_apply = findViewById(R.id.btn_apply);
        btn_clear = findViewById(R.id.btn_clear);
        // Set before load runs, so the response callback, which reaches the dialog only through
        // instance, finds this one.
        instance = this;

        btn_apply.setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {apply();}
        });

        btn_clear.setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {clear();}
        });

        // If an earlier dialog already filled the lists, the pickers are built right away.
        // Otherwise the loading overlay stays up until a successful response calls loaded.
        if (!loaded){
            panel_loading.setVisibility(View.VISIBLE);
            load();
        }else loaded();

        findViewById(R.id.back_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {finish();}
        });
    }

    /**
     * Empties both static lists before the request starts, so a dialog opened while it is in
     * flight sees no entries. On success it appends each parsed entry and calls loaded on
     * whichever dialog is open then, which may not be the one that started the request. A
     * non-success status, a JSON error or onFailed only logs, leaving loaded false and the overlay
     * shown.
     */
    void load() {
        if (loading) return;
        loading = true;

        breeds_list = new ArrayList<>();
        colors_list = new ArrayList<>();
        String url = Network.host + "/cats/get_filters?animal_id=" + animal_id;

        new Network.Get(url, new Network.onTaskEnd() {
            @Override
            public void onTaskEnd(String result) {
                // Clearing the flag here lets a later load start a new request.
                loading = false;
            }

            @Override
            public void onSuccess(JSONObject obj) {
                try {
                    // Only a status of "success" fills the lists. Any other status leaves loaded
                    // false, so the next dialog requests again.
                    if (obj.getString("status").equals("success")){
                        JSONArray breeds = obj.getJSONArray("breeds");

                        for (int i = 0; i < breeds.length(); i++){
                            Gson gson = new Gson();
                            breeds_list.add(gson.fromJson(breeds.get(i).toString(), Breed.class));
                        }

                        JSONArray colors = obj.getJSONArray("colors");

                        for (int i = 0; i < colors.length(); i++){
                            Gson gson = new Gson();
                            colors_list.add(gson.fromJson(colors.get(i).toString(), CatColor.class));
                            // colors_list.get(i) is the entry just added, since the list was
                            // emptied in load and receives one item per iteration;
                            // setup_picker_views generates the icon again at 50.
                            colors_list.get(i).generate_icon(40);
                        }

                        // When no dialog is open, the lists stay filled but loaded is never set,
                        // so the next dialog sends the request again.
                        if (instance != null) instance.loaded();
                    }else Log.e("filterActivity", "failed to load");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("filterActivity", e.getMessage());
                }
            }

            @Override
            public void onFailed(String result) {
                Log.e("filterActivity", result);
            }
        }).execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the current dialog clears instance, so a newer dialog that has already replaced it
        // keeps receiving the response.
        if (instance == this) instance = null;
    }

    /**
     * Setting loaded lets later dialogs build straight from the static lists.
     */
    void loaded(){
        panel_loading.setVisibility(View.GONE);
        loaded = true;
        setup_picker_views();
    }

    /**
     * Each picker starts at its stored static index, so a reopened dialog shows the earlier
     * choices, and each listener writes the chosen index back.
     */
    void setup_picker_views(){
        genders = new String[]{getString(R.string.all), getString(R.string.Male), getString(R.string.Female)};

        // One extra slot holds the no-filter label in front of the animal's ages. For three ages
        // the array becomes [all, a0, a1, a2], so picker index 2 gives age id 1 and label a1 in
        // apply.
        ages = new String[Animal.get_animal_by_id(animal_id).ages.length + 1];
        System.arraycopy( Animal.get_animal_by_id(animal_id).ages, 0, ages, 1, Animal.get_animal_by_id(animal_id).ages.length );
        ages[0] = getString(R.string.all);


        //Breeds
        ArrayList <Pickerview_item> items_breed = new ArrayList<>();
        // The no-filter entry is added only on the first iteration, so an empty breeds_list gives
        // a picker with no items at all.
        for (int i = 0; i < breeds_list.size(); i++) {

            if (i == 0){
                Pickerview_item allitem = new Pickerview_item();
                allitem.value = getString(R.string.all);
                items_breed.add(allitem);
            }

            Pickerview_item item = new Pickerview_item();
            item.value = breeds_list.get(i).get();
            item.image_url = breeds_list.get(i).image_online;
            item.use_big_icon = false;

            items_breed.add(item);
        }

        picker_breed.init(getString(R.string.Breed), items_breed, selected_breed, new BottomPickerActivity.Listener() {
            @Override
            public void onItemClick(String text, int i) {
                selected_breed = i;
            }
        });

        //Colors
        ArrayList <Pickerview_item> items_color = new ArrayList<>();
        for (int i = 0; i < colors_list.size(); i++){

            if (i == 0){
                Pickerview_item item = new Pickerview_item();
                item.value = getString(R.string.all);
                items_color.add(item);
            }

            Pickerview_item item = new Pickerview_item();
            item.value = colors_list.get(i).get();
            // The icon is generated again at size 50 before its bitmap is handed to the picker.
            colors_list.get(i).generate_icon(50);
            item.icon_bitmap = colors_list.get(i).bitmap;

            items_color.add(item);
        }
        picker_color.init(getString(R.string.color), items_color, selected_color, new BottomPickerActivity.Listener() {
            @Override
            public void onItemClick(String text, int i) {
                selected_color = i;
            }
        });

        //genders
        ArrayList <Pickerview_item> items_genders = new ArrayList<>();
        // genders already holds the no-filter label at index 0, so no extra item is added here,
        // unlike for breeds, colors and hair lengths.
        for (int i = 0; i < genders.length; i++){

            Pickerview_item item = new Pickerview_item();
            item.value = genders[i];

            items_genders.add(item);
        }
        picker_gender.init(getString(R.string.gender), items_genders, selected_gender, new BottomPickerActivity.Listener() {
            @Override
            public void onItemClick(String text, int i) {
                selected_gender = i;
            }
        });

        //ages
        ArrayList <Pickerview_item> items_ages = new ArrayList<>();
        for (int i = 0; i < ages.length; i++){

            Pickerview_item item = new Pickerview_item();
            item.value = ages[i];

            items_ages.add(item);
        }
        picker_age.init(getString(R.string.age), items_ages, selected_age, new BottomPickerActivity.Listener() {
            @Override
            public void onItemClick(String text, int i) {
                selected_age = i;
            }
        });

        //hair lengths
        ArrayList <Pickerview_item> items_hair = new ArrayList<>();
        // Items follow CatPost.hair_lenghts by position, with labels from CatPost.getHairLength,
        // so picker index i stands for hair length i - 1.
        for (int i = 0; i < CatPost.hair_lenghts.length; i++){

            if (i == 0){
                Pickerview_item allitem = new Pickerview_item();
                allitem.value = getString(R.string.all);
                items_hair.add(allitem);
            }

            Pickerview_item item = new Pickerview_item();
            item.value = CatPost.getHairLength(this, i);

            items_hair.add(item);
        }
        picker_hairlength.init(getString(R.string.hair_length), items_hair, selected_hair_lenght, new BottomPickerActivity.Listener() {
            @Override
            public void onItemClick(String text, int i) {
                selected_hair_lenght = i;
            }
        });
    }

    /**
     * Turns each stored index into a numeric filter and a label, using -1 and an empty label for
     * no filter. Breeds and colors return the server id of the chosen entry, while age, gender and
     * hair length return the position i - 1. Example: selected_breed 3 gives breeds_list.get(2).id
     * and that breed's label.
     */
    void apply(){

        String text_breed = "", text_gender = "", text_age = "", text_color = "", text_hairlengh = "";
        int p_breed = -1, p_gender = -1, p_age = -1, p_color = -1, p_hairlengh = -1;

        if (selected_breed > 0) {
            p_breed = breeds_list.get(selected_breed - 1).id;
            text_breed = breeds_list.get(selected_breed - 1).get();
        }

        if (selected_age > 0) {
            p_age = selected_age - 1;
            // The label is read at selected_age itself because ages has the no-filter entry at 0;
            // only the id is shifted down by one.
            text_age = ages[selected_age];
        }

        if (selected_color > 0) {
            p_color = colors_list.get(selected_color - 1).id;
            text_color = colors_list.get(selected_color - 1).get();
        }

        if (selected_gender > 0) {
            p_gender = selected_gender - 1;
            text_gender = genders[selected_gender];
        }

        if (selected_hair_lenght > 0){
            p_hairlengh = selected_hair_lenght - 1;

            //no hair text for the first hair length entry
            if (selected_hair_lenght > 1){
                // Picker index 2 gives p_hairlengh 1 and the label CatPost.hair_lenghts[1]; index
                // 1 gives id 0 with an empty label.
                text_hairlengh = CatPost.hair_lenghts[selected_hair_lenght - 1];
            }
        }

        Intent returnintent = new Intent();
        returnintent.putExtra("selected_breed_id", p_breed);
        returnintent.putExtra("selected_age_id", p_age);
        returnintent.putExtra("selected_color_id", p_color);
        returnintent.putExtra("selected_gender_id", p_gender);
        returnintent.putExtra("selected_hair_id", p_hairlengh);

        returnintent.putExtra("text_breed", text_breed);
        returnintent.putExtra("text_age", text_age);
        returnintent.putExtra("text_color", text_color);
        returnintent.putExtra("text_gender", text_gender);
        returnintent.putExtra("text_hair", text_hairlengh);


        // The caller receives 200 as the result code together with these extras.
        setResult(200, returnintent);
        finish();
    }

    /**
     * Resets selections and pickers to no filter and applies at once, so the caller gets all -1
     * ids and empty labels and the dialog closes.
     */
    void clear(){
        selected_age = 0;
        selected_breed = 0;
        selected_color = 0;
        selected_gender= 0;
        selected_hair_lenght = 0;

        picker_age.setValue(0);
        picker_breed.setValue(0);
        picker_color.setValue(0);
        picker_gender.setValue(0);
        picker_hairlength.setValue(0);

        apply();
    }

    /**
     * Static reset that works with no dialog open. It empties the lists and sets loaded false so
     * the next dialog fetches again. loading is left alone, so a request still running fills the
     * new lists through the static fields.
     */
    public static void force_clear(){
        selected_age = 0;
        selected_breed = 0;
        selected_color = 0;
        selected_gender= 0;
        selected_hair_lenght = 0;

        breeds_list = new ArrayList<>();
        colors_list = new ArrayList<>();

        loaded = false;
    }

    public interface Listener {
        void onItemClick(String text, int i);
    }
}
