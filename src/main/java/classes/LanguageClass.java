/*
 * Converts a user's spoken languages between a stored text form, a list of code and level objects,
 * and coloured display lines. The stored form is comma-separated "code:level" pairs, and only the
 * codes in supported_langs are accepted. set_up must run before format_languages, because display
 * levels are looked up in the static levels list.
 */
package classes;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import java.util.ArrayList;

public class LanguageClass {
    public String lang_code;
    public int level = 0;
    public String name;

    /**
     * Index-parallel with supported_langs_names, so position i of each names the same language.
     */
    public static String[] supported_langs = new String[] { "en", "fr", "ar" };
    public static String[] supported_langs_names = new String[] { "English", "Français", "العربية" };
    public static ArrayList<String> levels;

    /**
     * The level number stored on each language is an index into this list, 0 for Basic to 3 for
     * Native.
     */
    public static void set_up(){
        levels = new ArrayList<>();
        levels.add("Basic");
        levels.add("Conversational");
        levels.add("Fluent");
        levels.add("Native");
    }

    /**
     * For a code outside the three cases name stays null; parse_languages only passes supported
     * codes.
     */
    public LanguageClass(String lang_code, int level) {
        switch (lang_code){
            case "ar":
                name = "العربية";
                break;
            case "en":
                name = "English";
                break;
            case "fr":
                name = "Français";
                break;
        }

        this.level = level;
        this.lang_code = lang_code;
    }

    static boolean is_supported_language(String lang_code){
        for(int i = 0; i < supported_langs.length; i++) {
            if (supported_langs[i].equals(lang_code)){
                return true;
            }
        }
        return false;
    }

    public static boolean contains(ArrayList<LanguageClass> list, String lang_code){
        for(int i = 0; i < list.size(); i++) {
            if(list.get(i).lang_code.equals(lang_code))
                return true;
        }
        return false;
    }

    /**
     * Example: "en:2,fr:x,en:3,de:1,ar" gives English at level 2 and French at level 0; the second
     * "en" is dropped because the first wins, "de" is unsupported, and "ar" has no colon.
     */
    public static ArrayList<LanguageClass> parse_languages(String str){
        ArrayList<LanguageClass> languages = new ArrayList<>();
        ArrayList<String> duplicates = new ArrayList<>();
        String[] langs = str.split(",");
        for(int i = 0; i < langs.length; i++) {
            String[] lang_level = langs[i].split(":");
            if(lang_level.length == 2){
                if(is_supported_language(lang_level[0])){
                    String lang_code = lang_level[0];
                    int level = tryParse(lang_level[1], 0);

                    if(!duplicates.contains(lang_code)){
                        languages.add(new LanguageClass(lang_code, level));
                        duplicates.add(lang_code);
                    }
                }
            }
        }
        return languages;
    }

    /**
     * Returns the default instead of throwing on text that is not a whole number.
     */
    public static Integer tryParse(String text, int defaultVal) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * Produces the form parse_languages reads back; [en level 2, fr level 0] becomes "en:2,fr:0",
     * and an empty list gives "".
     */
    public static String languages_to_string(ArrayList<LanguageClass> languages){
        String str = "";
        for(int i = 0; i < languages.size(); i++) {
            if(i > 0)
                str += ",";

            str += languages.get(i).lang_code + ":" + languages.get(i).level;
        }

        Log.e("languages_to_string", str);
        return str;
    }

    public static ArrayList<Spannable> format_languages(ArrayList<LanguageClass> languages) {
        ArrayList<Spannable> list = new ArrayList<>();
        for(int i = 0; i < languages.size(); i++) {
            try{
                String language = languages.get(i).name;
                // An index outside 0–3, a null levels list or a null name throws; the catch below
                // logs it and leaves that language out of the result.
                String level = " - " + levels.get(languages.get(i).level);
                String str = language + level;

                Spannable sb = new SpannableString(str);
                // Greys only the level part: for "English - Fluent" the span runs from 7 to 16,
                // leaving the name in the default colour.
                sb.setSpan(new ForegroundColorSpan(Color.GRAY), language.length(), str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                list.add(sb);
            }catch (Exception e){
                Log.e("format_languages", "Error: " + e.getMessage());
            }
        }
        return list;
    }
}
