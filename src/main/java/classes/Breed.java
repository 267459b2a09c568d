/*
 * Holds one breed of an Animal with three localized names. get returns the name for the current
 * language and falls back to english for any other language.
 */
package classes;

import com.velbetra.adoptini.Settings;

public class Breed {

    public int id;

    public Animal animal;
    public String arabic,english,french;
    public int posts_assigned_to;

    public String image_online="";

    public String get(){
        if(Settings.getLanguage().equals("ar"))
            return arabic;
        else if(Settings.getLanguage().equals("fr"))
            return french;
        else if(Settings.getLanguage().equals("en"))
            return english;

        return english;
    }

}
