/*
 * Picks the display text of one chat report reason in the app's current language.
 */
package classes;

import com.velbetra.adoptini.Settings;

public class ChatReportReason {
    public int id;
    public String english, french, arabic;
    public int profiles_assigned_to;

    /**
     * Arabic and French are chosen by their codes; "en" and any other code give the English text.
     */
    public String get(){
        if(Settings.getLanguage().equals("ar")){
            return arabic;
        }else if(Settings.getLanguage().equals("fr")){
            return french;
        }else if(Settings.getLanguage().equals("en")){
            return english;
        }
        return english;
    }
}
