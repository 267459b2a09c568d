/*
 * PostReportReason is a reason for reporting a post, carrying its text in Arabic, English and
 * French.
 */
package classes;

import com.velbetra.adoptini.Settings;

public class PostReportReason {
    public int id;
    public String arabic;
    public String english;
    public String french;

    public int profiles_assigned_to;

    /**
     * Language codes ar and fr pick their own text, and every other code, including en, returns
     * the English text.
     */
    public String get(){
        if (Settings.getLanguage().equals("ar")) return arabic;
        else if (Settings.getLanguage().equals("fr")) return french;
        else if (Settings.getLanguage().equals("en")) return english;
        else return english;
    }
}
