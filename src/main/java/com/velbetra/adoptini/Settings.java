/*
 * Holds app-wide settings in static state: Init stores the context, opens the private "settings"
 * SharedPreferences, applies the saved language to the app resources and loads the wilaya and city
 * lists from raw JSON. Init must run before any other method, since every getter and setter reads
 * the static sharedPrefs and setLanguage reads the static context. Language and theme are stored
 * as picker positions, which setLanguage, getTheme and getThemeDialog map to a locale code or a
 * style resource. The typed get and set wrappers expose the same preferences file to the rest of
 * the app.
 */
package com.velbetra.adoptini;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import classes.LanguageClass;

import es.dmoral.toasty.Toasty;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import tools.Tools;

public class Settings {
    static SharedPreferences sharedPrefs;
    static Context context;
    public static String language;
    /**
     * Indexed by the stored "language" pref, which is the settings picker position: 0 is the
     * system entry, 1 English, 2 French and 3 Arabic. setLanguage points index 0 at the device
     * language when it is French or Arabic, else "en". A stored value outside 0..3 throws.
     */
    public static String[] languageList = {"en", "en","fr", "ar"};

    /**
     * These constants number the languages from -1 for system, one below the 0..3 positions stored
     * under "language" and used to index languageList.
     */
    public static final int LANG_sys= -1;
    public static final int LANG_en= 0;
    public static final int LANG_fr= 1;
    public static final int LANG_ar= 2;

    public static ArrayList<String> wilayasNames = new ArrayList<String>();

    public static ArrayList<wilaya> wilayas = new ArrayList<wilaya>();

    static JSONArray json_wilayas,json_cities;


    public static int systemThemeIndex = 0;
    /**
     * Returned by getTheme when the stored theme index is 0, the system entry; it starts as the
     * light MainTheme.
     */
    public static int system_theme = R.style.MainTheme;
    public static int system_theme_dialog = R.style.DialogTheme;

    public static void Init(Context context){
        Settings.context = context;
        sharedPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        setLanguage();
        setJsonFiles(context);
    }

    /**
     * Loads the wilaya names and their city lists from raw resources. Each call replaces the
     * lists, so a second Init does not add another copy of every entry.
     */
    public static void setJsonFiles(Context context) {
        wilayas.clear();
        wilayasNames.clear();


        try {
            InputStream inputStream = context.getResources().openRawResource(R.raw.wilaya);
            InputStream inputStream_cites = context.getResources().openRawResource(R.raw.cities);
            try {
                // A parse error is toasted here, and any exception that then follows from the
                // unparsed arrays is reported by the outer catch.
                json_wilayas = new JSONArray(Tools.readRawFile(inputStream));
                json_cities = new JSONArray(Tools.readRawFile(inputStream_cites));
            } catch (JSONException e) {
                Toasty.error(context, e.getMessage()).show();
                e.printStackTrace();
            }


            int n = json_wilayas.length();
            for (int i = 0; i < n; i++) {
                String wilaya_name = json_wilayas.getString(i);
                wilayas.add(new wilaya(wilaya_name));
                wilayasNames.add(wilaya_name);
            }
            n = json_cities.length();
            // City list i is attached to wilaya i, so both raw files must list wilayas in the same
            // order. A malformed list is toasted and skipped, and loading carries on with the next
            // index. Each city entry is an object whose "name" is kept.
            for (int i = 0; i < n; i++) {

                try {
                    JSONArray wilaya_cities = json_cities.getJSONArray(i);
                    wilaya current_wilaya = wilayas.get(i);
                    for (int j = 0; j < wilaya_cities.length(); j++) {
                        current_wilaya.cities.add(wilaya_cities.getJSONObject(j).getString("name"));
                    }
                } catch (JSONException e) {
                    Toasty.error(MainActivity.instance.getApplicationContext(), e.getMessage()).show();
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            Toasty.error(MainActivity.instance.getApplicationContext(), e.getMessage()).show();
        }

    }

    public static boolean is_first_launch() {
        return sharedPrefs.getBoolean("first_launch", true);
    }

    public static void mark_not_first_launch() {
        // commit writes synchronously, unlike the apply used by the typed setters, so the flag is
        // stored when this returns.
        sharedPrefs.edit().putBoolean("first_launch", false).commit();
    }

    public static void setString(String key,String value){
        sharedPrefs.edit().putString(key,value).apply();
    }
    public static void setInt(String key,int value){
        sharedPrefs.edit().putInt(key,value).apply();
    }

    public static void setFloat(String key,float value){
        sharedPrefs.edit().putFloat(key,value).apply();
    }

    public static void setBool(String key,Boolean value){
        sharedPrefs.edit().putBoolean(key,value).apply();
    }

    public static String getString(String key,String default_value){
        return sharedPrefs.getString(key,default_value);
    }

    public static int getInt(String key,int default_vlaue){
        return sharedPrefs.getInt(key,default_vlaue);
    }

    public static float getFloat(String key,float default_value){
        return sharedPrefs.getFloat(key,default_value);
    }

    public static boolean getBool(String key,Boolean default_value){
        return sharedPrefs.getBoolean(key,default_value);
    }

    public static SharedPreferences getPrefs(){
        return sharedPrefs;
    }

    /**
     * Resolves the stored picker index to a locale code, applies it to the resources of the
     * context given to Init, then calls LanguageClass.set_up. Example: device language "fr" with
     * index 0 gives "fr"; device "de" with index 0 gives "en"; index 3 gives "ar" whatever the
     * device.
     */
    public static void setLanguage(){
            final int index = sharedPrefs.getInt("language",0);
            String system = Locale.getDefault().getLanguage();
            // Entry 0 is rewritten on every call, so it holds the device language as of the last
            // setLanguage.
            languageList[0] = system.equals("fr") || system.equals("ar") ? system : "en";
            language = languageList[index];


            Resources res = context.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.setLocale(new Locale(language));
            res.updateConfiguration(conf, dm);
            LanguageClass.set_up();
    }

    public static int getLanguageIndex(){
        return sharedPrefs.getInt("language",0);
    }

    /**
     * Unlike the language field, this reads the pref again, but entry 0 still comes from the last
     * setLanguage.
     */
    public static String getLanguage(){
        return languageList[sharedPrefs.getInt("language",0)];
    }

    public static void changeLanguage(int language){
        // commit makes the new index readable by setLanguage straight away.
        sharedPrefs.edit().putInt("language",language).commit();
        setLanguage();
    }

    /**
     * Only stores the index; nothing is applied until getTheme or getThemeDialog is read.
     */
    public static void changeTheme(int index){
        sharedPrefs.edit().putInt("theme", index).commit();

    }

    /**
     * Maps the stored index 0 to system_theme, 1 to the light style and 2 to the dark one; any
     * other value falls back to the light MainTheme.
     */
    public static int getTheme(){
        int theme_index = sharedPrefs.getInt("theme", 0);
        if(theme_index == 0){
            return system_theme;
        }
        else if(theme_index == 1){
            return R.style.MainTheme;
        }
        else if(theme_index == 2){
            return R.style.MainThemeDark;
        }
        return R.style.MainTheme;
    }

    /**
     * Same mapping as getTheme, but for the dialog styles.
     */
    public static int getThemeDialog(){
        int theme_index = sharedPrefs.getInt("theme", 0);
        if(theme_index == 0){
            return system_theme_dialog;
        }
        else if(theme_index == 1){
            return R.style.DialogTheme;
        }
        else if(theme_index == 2){
            return R.style.DialogThemeDark;
        }
        return R.style.DialogTheme;
    }

    public static int getThemeIndex(){
        return sharedPrefs.getInt("theme",0);
    }


    public static void setChatTheme(int index){
        sharedPrefs.edit().putInt("chat_theme", index).commit();
    }

    public static int getChatTheme(){
        return sharedPrefs.getInt("chat_theme",0);
    }
    /**
     * One wilaya from the raw file, with its city names filled in by setJsonFiles in file order.
     */
    public static class wilaya{
        public String name = "";
        public ArrayList<String> cities = new ArrayList<>();
        public wilaya(String name){
            this.name = name;
        }
    }

}
