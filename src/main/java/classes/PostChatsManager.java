/*
 * PostChatsManager caches one JSON object per chat id in a SharedPreferences file named
 * cached_session_postchats_ followed by the user id. Each object is stored as a string under the
 * key postchat followed by the chat id. init needs a logged-in Session.currentuser, and save, get
 * and clear call it when it has not run yet. clear wipes every chat in the current user's file.
 */
package classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.velbetra.adoptini.Session;

import org.json.JSONException;
import org.json.JSONObject;

public class PostChatsManager {
    static SharedPreferences sharedPrefs;
    static boolean inited;
    static String cache_key = "cached_session_postchats";
    static String cache_key_sub = "postchat";
    Context context;

    public static void init(Context context) {
        // With no logged-in user, inited stays false and sharedPrefs is not opened.
        if (Session.currentuser == null) return;

        inited = true;
        sharedPrefs = context.getSharedPreferences(cache_key+"_"+ Session.currentuser.id, Context.MODE_PRIVATE);
    }

    public static void clear(Context context) {
        if (!inited) init(context);
        sharedPrefs.edit().clear().commit();
    }

    public static void save(Context context, int chat_id, JSONObject object) {
        if (!inited) init(context);

        String object_string = object.toString();
        Log.e("object_string", object_string);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putString(cache_key_sub+chat_id, object_string).commit();
    }

    /**
     * get returns null when nothing is stored for chat_id, and an empty JSONObject when the stored
     * text fails to parse.
     */
    public static JSONObject get(Context context, int chat_id) {
        if (!inited) init(context);

        String object_string = sharedPrefs.getString(cache_key_sub+chat_id, "");
        if (object_string.length() == 0) return null;

        JSONObject object = new JSONObject();
        try {
            object = new JSONObject(object_string);
        }catch (JSONException e){
            e.printStackTrace();
        }

        return object;
    }
}
