/*
 * Post_Chat summarises a chat attached to a post, and it formats its timestamp once and then
 * reuses the result.
 */
package classes;

import android.content.Context;

import tools.Tools;

public class Post_Chat {
    public int id;
    public int post_id;
    public String title;
    public String thumbnail;
    public String time;
    public String formatedTime;

    public String last_message_from;
    public boolean granted_messaging;
    public Integer chats_number;
    public boolean is_loading = false;

    boolean time_formated = false;
    /**
     * The first call formats time with Tools.formated_date and keeps the result. Later calls
     * return that same string, whatever context is passed.
     */
    public String getFormatedTime(Context context){
        if (time_formated) return formatedTime;
        formatedTime = Tools.formated_date(context, time);
        time_formated = true;
        return formatedTime;
    }

    /**
     * bold and quote behave like the helpers in Notif_info: neither escapes its input, and quote
     * returns an empty string for empty input.
     */
    String bold(String string) {return "<b>"+string+"</b>"; }
    String quote(String string) {
        if (string.length() > 0) return "\""+string+"\"";
        return "";
    }
}
