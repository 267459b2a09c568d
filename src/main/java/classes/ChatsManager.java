/*
 * Keeps the signed-in user's recent chats in one static list and mirrors it to a per-user
 * SharedPreferences file as a JSON array built with Gson. Each mutator calls init first when the
 * manager is not initialised, and init loads the stored array into the list. New chats go to the
 * front, an existing id is replaced, and both list and stored array are capped at limit.
 */
package classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.velbetra.adoptini.Session;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatsManager {

    public static ArrayList<Chat> chats = new ArrayList<>();
    static int limit = 12;

    Context context;
    static SharedPreferences	sharedPrefs;
    static String cache_key = "cached_session";
    static String cache_key_sub = "chats";
    static boolean inited;

    /**
     * With no signed-in user it returns early and inited stays false, so the next mutator tries
     * again; the file name carries the user id.
     */
    public static void init(Context context){
        if(Session.currentuser == null)
            return;

        inited = true;
        sharedPrefs = context.getSharedPreferences(cache_key + "_" + Session.currentuser.id, Context.MODE_PRIVATE);
        get(context);
    }

    public static void set(Context context, ArrayList<Chat> chats){
        // init reads the cache into chats, so it runs before the new list takes their place.
        if(!inited)
            init(context);
        // The clone is shallow: later changes to the caller's list do not reach the cache, but the
        // Chat objects are shared.
        ChatsManager.chats = (ArrayList<Chat>) chats.clone();
        ChatsManager.save(context);
    }

    public static void clear(Context context){
        if(!inited)
            init(context);

        // get() treats an empty string as no cache. The next init picks the next user's file.
        sharedPrefs.edit().putString(cache_key_sub, "").commit();
        chats.clear();
        inited = false;
    }

    public static void add(Context context, Chat chat){
        if(!inited)
            init(context);

        int existIndex = exist_index(chat.id);
        if(existIndex > -1) {
            chats.remove(existIndex);
        }
        // Trims to limit - 1 before inserting. With limit 12 and 12 other chats, index 11 goes and
        // the insert brings the size back to 12; if the chat already existed, its removal leaves
        // 11 and nothing more is trimmed.
        for(int i = chats.size() - 1; i >= limit - 1; i--) {
            chats.remove(i);
        }
        chats.add(0, chat);
        ChatsManager.save(context);
    }

    static int exist_index(int id) {
        for(int i = 0; i < chats.size(); i++) {
            if (chats.get(i).id == id){
                return i;
            }
        }
        return -1;
    }

    public static void save(Context context) {
        if(!inited)
            init(context);

        JSONArray array = new JSONArray();
        int count = 0;
        for(int i = 0; i < chats.size(); i++) {
            if(count > limit - 1)
                break;

            // Ads and chats still loading or that failed to load are not stored and do not count
            // toward the limit.
            if(chats.get(i).is_ad || chats.get(i).failed_to_load || chats.get(i).loading){
                continue;
            }

            Gson gson = new Gson();
            try {
                array.put(new JSONObject(gson.toJson(chats.get(i), Chat.class)));
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("notifsmanagersave", e.getMessage());
            }
            count++;
        }

        String savedString = array.toString();
        Log.e("array_string", savedString);
        sharedPrefs.edit().putString(cache_key_sub, savedString).commit();
    }

    public static ArrayList<Chat> get(Context context) {
        // An empty string means nothing is cached and returns a fresh list without touching chats.
        String savedString = sharedPrefs.getString(cache_key_sub, "");
        if(savedString.length() == 0){
            return new ArrayList<>();
        }
        chats.clear();
        JSONArray savedArray = new JSONArray();
        // If the whole string fails to parse, the empty array is kept and chats ends up empty.
        try {
            savedArray = new JSONArray(savedString);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("notifsmanagergetarrayw", e.getMessage());
        }

        for(int i = 0; i < savedArray.length(); i++) {
            Gson gson = new Gson();
            Chat chat = null;
            try {
                chat = gson.fromJson(savedArray.getJSONObject(i).toString(), Chat.class);
                chats.add(chat);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("notifsmanagerget", e.getMessage());
            }
        }

        // Returns the shared static list itself, not a copy.
        return chats;
    }
}
