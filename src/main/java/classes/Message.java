/*
 * Holds one chat message with its delivery state and optional shared post. format_content swaps
 * the text for a localised notice when the message shares contact methods, and getFormatedTime
 * formats the time once and then reuses it.
 */
package classes;

import android.content.Context;

import com.velbetra.adoptini.Settings;
import com.velbetra.adoptini.User;

import java.util.Date;

import tools.Tools;

public class Message {
    public int id;
    public int chat_id;
    public int sender_id;
    public String time;
    public String message;
    public CatPost post;
    public boolean is_shared_contact_methods = false;
    public boolean first_message = false;
    public boolean is_not_granted_message;
    public boolean is_waitingforgrant_message;

    public boolean sent = true;
    public boolean failed = false;

    public boolean is_local;
    public User remote;
    public String formatedTime;
    public boolean time_formated;
    public Date local_time;

    /**
     * The notice is chosen for every message, but message is replaced only when
     * is_shared_contact_methods is set; an unknown language code keeps the English text.
     */
    public void format_content(){
        String str = "shared his contact methods with you";
        if(Settings.getLanguage().equals("en")){
            str = "shared his contact methods with you";
        }else if(Settings.getLanguage().equals("fr")){
            str = "partagé ses méthodes de contact avec vous";
        }else if(Settings.getLanguage().equals("ar")){
            str = "شارك طرق الاتصال الخاصة به معك";
        }

        if(is_shared_contact_methods){
            message = str;
        }
    }


    /**
     * Once cached, the stored text comes back unchanged, so a different localTime on later calls
     * has no effect.
     */
    public String getFormatedTime(Context context, Date localTime) {
        if(time_formated){
            return formatedTime;
        }

        formatedTime = Tools.formated_time_chat(context, time, localTime);
        time_formated = true;
        return formatedTime;
    }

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
}
