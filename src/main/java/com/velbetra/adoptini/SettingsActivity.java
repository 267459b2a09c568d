/*
 * Shows language and theme pickers whose choices are saved to Settings as soon as they are made.
 * When the picker returns RESULT_OK and a choice differed from the one shown before, the screen
 * finishes, starts a fresh copy of itself without animation and recreates MainActivity so both
 * pick up the new locale or style. For a theme change, a snapshot of the layout is kept in the
 * static previous_bitmap, and the next instance shows it as an overlay that fades out over the
 * switch.
 */
package com.velbetra.adoptini;

import CustomViews.PickerView;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import classes.Pickerview_item;

import dialogs.BottomPickerActivity;

import java.util.ArrayList;

import tools.Styling;

public class SettingsActivity extends BaseActivity {
    PickerView picker_language, picker_theme;
    int lang_index, theme_index;
    /**
     * Set by the picker listeners when the choice differs and cleared in onActivityResult;
     * together they decide whether a restart is needed.
     */
    boolean changed_lang = false;
    boolean changed_theme = false;
    static SettingsActivity instance;
    /**
     * Static so the snapshot survives finish and reaches the next instance's onCreate, which
     * consumes it.
     */
    static Bitmap previous_bitmap;

    RelativeLayout layout_main;

    ImageView overlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        instance = this;

        picker_language =  findViewById(R.id.picker_language);
        picker_theme =  findViewById(R.id.picker_theme);
        overlay = findViewById(R.id.overlay);
        layout_main = findViewById(R.id.layout_main);

        // The snapshot is cleared after use, so a later, unrelated launch shows no stale overlay;
        // the overlay fades from its current alpha to 0 over 300 ms.
        if(previous_bitmap != null){
            overlay.setVisibility(View.VISIBLE);
            overlay.animate().alpha(0f).setDuration(300).start();
            overlay.setImageBitmap(previous_bitmap);
            previous_bitmap = null;
        }
        else{
            overlay.setVisibility(View.GONE);
        }

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setup_picker_lang();
        setup_picker_theme();
    }

    /**
     * Items are added in the order of Settings.languageList (system, English, French, Arabic),
     * since the picker position is stored as the language index.
     */
    void setup_picker_lang() {
        ArrayList<Pickerview_item> items = new ArrayList<>();

        Pickerview_item lang_system = new Pickerview_item();
        lang_system.value = getString(R.string.use_system_language);
        Pickerview_item lang_en = new Pickerview_item();
        lang_en.value = getString(R.string.english);
        Pickerview_item lang_fr = new Pickerview_item();
        lang_fr.value = getString(R.string.french);
        Pickerview_item lang_ar = new Pickerview_item();
        lang_ar.value = getString(R.string.arabic);

        items.add(lang_system);
        items.add(lang_en);
        items.add(lang_fr);
        items.add(lang_ar);

        lang_index = Settings.getLanguageIndex();

        picker_language.init(getString(R.string.language), items,lang_index, new BottomPickerActivity.Listener() {
            @Override
            public void onItemClick(String new_value, int new_lang_index) {
                // Saves and applies the language even when it is unchanged; only a real change
                // flags a restart.
                Settings.changeLanguage(new_lang_index);
                if(lang_index != new_lang_index){
                    changed_lang = true;
                }
                lang_index = new_lang_index;
            }
        });

    }

    /**
     * Positions 0, 1 and 2 match the indexes getTheme maps to the system, light and dark styles.
     */
    void setup_picker_theme() {
        ArrayList<Pickerview_item> items = new ArrayList<>();

        Pickerview_item system = new Pickerview_item();
        system.value = getString(R.string.use_system_theme);
        Pickerview_item light = new Pickerview_item();
        light.value = getString(R.string.light);
        Pickerview_item dark = new Pickerview_item();
        dark.value = getString(R.string.dark);

        items.add(system);
        items.add(light);
        items.add(dark);

        theme_index = Settings.getThemeIndex();
        picker_theme.init(getString(R.string.Theme),items, theme_index, new BottomPickerActivity.Listener() {
            @Override
            public void onItemClick(String new_val, int new_index) {
                Settings.changeTheme(new_index);
                if(theme_index != new_index){
                    changed_theme = true;
                }
                theme_index = new_index;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == BottomPickerActivity.CODE_RESULt) {
            if (resultCode == RESULT_OK){
                // A theme change takes precedence; both branches restart the screen, but only this
                // one keeps a snapshot for the cross-fade.
                if (changed_theme == true) {

                        previous_bitmap = Styling.loadBitmapFromView(layout_main);
                        finish();
                        Intent intent = new Intent(MainActivity.instance, SettingsActivity.class);
                        startActivity(intent);
                        // Passing 0 for both animations makes the replacement appear in place of
                        // this screen with no transition.
                        overridePendingTransition(0,0);
                        MainActivity.instance.recreate();
                }
                else if (changed_lang == true) {
                    previous_bitmap = null;
                        finish();
                        Intent intent = new Intent(MainActivity.instance, SettingsActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                        MainActivity.instance.recreate();


                }
                // Flags are reset after any OK result, so a later result with no new choice does
                // nothing.
                changed_theme= false;
                changed_lang = false;
            }
        }
    }
}
