/*
 * NotifsManager keeps a per-user cache of the newest notifications in a static list and mirrors it
 * to SharedPreferences. The file is named cached_session_ followed by the user id, and the list is
 * stored under the key notifs as a JSON array of Gson-serialised Notif_info. init needs a
 * logged-in Session.currentuser, opens the file and loads it through get. set, add, clear and save
 * call init when it has not run yet. add puts the newest item first, replaces an earlier like
 * notification for the same post, and keeps at most limit items.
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

public class NotifsManager {
    static SharedPreferences sharedPrefs;
    /**
     * inited stays false when init runs with no logged-in user, and sharedPrefs then stays unset
     * for the methods that use it.
     */
    static boolean inited;
    static String cache_key = "cached_session";
    static String cache_key_sub = "notifs";
    public static ArrayList<Notif_info> notifs = new ArrayList<>();
    Context context;
    /**
     * This is the cap on how many notifications are kept in memory and on disk.
     */
    static int limit = 20;
    public static void init(Context context) {
        if (Session.currentuser == null) return;

        inited = true;
        sharedPrefs = context.getSharedPreferences(cache_key+"_"+ Session.currentuser.id, Context.MODE_PRIVATE);
        get(context);
    }

    public static void set(Context context, ArrayList<Notif_info> notifs_param){
        // init reads the cache into notifs, so it runs before the new list takes their place.
        if (!inited) init(context);
        // clone makes a shallow copy of the list, so later changes to the caller's list do not
        // change the cache, but the Notif_info objects inside are shared.
        notifs = (ArrayList<Notif_info>) notifs_param.clone();
        save(context);
    }

    public static void clear(Context context) {
        if (!inited) init(context);

        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        // The next init picks the next user's file.
        prefsEditor.putString(cache_key_sub, "").commit();
        notifs.clear();
        // Resetting inited makes the next call run init again, which opens the preferences file of
        // whichever user is logged in at that time.
        inited = false;
    }

    public static void add(Context context, Notif_info notif_info) {
        if (!inited) init(context);

        // Only like notifications for the same post are replaced. Every other notification is
        // added even if a copy is already present.
        int index = exists_index(notif_info);
        if (index > -1) notifs.remove(index);

        // The list is trimmed down to limit-1 items before the insert. For example, with 20 items
        // index 19 is removed, leaving 19, and adding the new one brings the count back to 20.
        for (int i = notifs.size() - 1; i >= limit - 1 ; i--) {
            notifs.remove(i);
        }

        notifs.add(0, notif_info);
        save(context);
    }

    static int exists_index(Notif_info _notif_info){
        for (int i = 0; i < notifs.size(); i++) {
            // An item is skipped unless it is a post/liked notification with the same source_pk as
            // the new one.
            if ((!notifs.get(i).source.equals("post") || !notifs.get(i).type.equals("liked")) || notifs.get(i).source_pk != _notif_info.source_pk) continue;
            if (!_notif_info.source.equals("post") || !_notif_info.type.equals("liked")) continue;
            return i;
        }
        return -1;
    }

    public static void save(Context context) {
        if (!inited) init(context);

        JSONArray json_array = new JSONArray();
        // At most limit entries are written, even if notifs holds more.
        for (int i = 0; i < notifs.size() && i <= limit -1; i++) {
            Gson gson = new Gson();
            try {
                JSONObject object = new JSONObject(gson.toJson(notifs.get(i), Notif_info.class));
                json_array.put(object);
            }catch (JSONException e){
                e.printStackTrace();
                Log.e("notifsmanagersave",e.getMessage());
            }
        }

        String array_string = json_array.toString();
        Log.e("array_string", array_string);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putString(cache_key_sub, array_string).commit();
    }

    /**
     * get does not call init itself, so sharedPrefs must already be open. It returns the shared
     * static list, not a copy.
     */
    public static ArrayList<Notif_info> get(Context context) {
        String array_string = sharedPrefs.getString(cache_key_sub, "");
        // When nothing is stored, a fresh empty list is returned and notifs keeps its current
        // contents.
        if (array_string.length() == 0) return new ArrayList<>();

        notifs.clear();

        JSONArray json_array = new JSONArray();
        try {
            // If the stored text is not valid JSON, the array stays empty, so notifs ends up
            // cleared.
            json_array = new JSONArray(array_string);
        }catch (JSONException e){
            e.printStackTrace();
            Log.e("notifsmanagergetarrayw",e.getMessage());
        }

        for (int i = 0; i < json_array.length(); i++) {
            Gson gson = new Gson();
            try {
                Notif_info notif_info = gson.fromJson(json_array.getJSONObject(i).toString(), Notif_info.class);
                notifs.add(notif_info);
            }catch (JSONException e){
                e.printStackTrace();
                Log.e("notifsmanagerget",e.getMessage());
            }
        }

        return notifs;
    }
}
