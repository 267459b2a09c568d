/*
 * Holds one conversation between two users for list display and caching: the last message,
 * seen-message ids and messaging flags. Gson leaves out the transient fields, so ad, loading and
 * formatted-time state live only in memory. getFormatedTime formats the time string once and then
 * reuses it.
 */
package classes;

import android.content.Context;

import com.velbetra.adoptini.User;
import com.google.android.gms.ads.nativead.NativeAd;

import tools.Tools;

public class Chat {
    public int id = -1;
    public User owner;
    public User remote;
    public Message last_message;
    public String thumbnail;
    public int last_seen_message_by_me;
    public int last_seen_message_by_remote;
    public boolean granted_messaging = false;
    public boolean blocked = false;

    public transient boolean loading = false;
    public transient boolean is_ad;
    public transient NativeAd ad;
    public transient boolean failed_to_load = false;

    public transient String formatedTime = "";
    transient boolean time_formated = false;
    public String time, title;

    String bold(String str){
        return "<b>"+str+"</b>";
    }

    /**
     * An empty input gives an empty string, not a pair of quotes.
     */
    String quote(String str){
        if(str.length() > 0)
            return "\"" + str + "\"";
        return "";
    }

    /**
     * After the first call the cached text is returned even if time changes later; the cache flag
     * is transient, so a chat read back from the cache formats again.
     */
    public String getFormatedTime(Context context) {
        if(time_formated){
            return formatedTime;
        }

        formatedTime = Tools.formated_date_messaging(context, time);
        time_formated = true;
        return formatedTime;
    }
}
