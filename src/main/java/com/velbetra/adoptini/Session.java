/*
 * Keeps the signed-in user in static fields and stores it as Gson JSON under the key "user" in the
 * private "session" preferences. Init must run before any other call, because it sets sharedPrefs
 * and then restores the user through GetUser. SetUser and removeUser change the in-memory state
 * and write it back with saveState, and an empty stored string means nobody is logged in. The
 * logged flag stays null until Init or SetUser runs.
 */
package com.velbetra.adoptini;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

public class Session {
    static SharedPreferences sharedPrefs;
    static Context context;
    public static User currentuser;
    public static Boolean logged;

    public static void Init(Context context) {
        Session.context = context;
        sharedPrefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        GetUser();
    }

    public static void SetUser(User user) {
        Session.currentuser = user;
        logged = true;
        Session.saveState();
    }

    public static User GetUser() {
        // A missing key reads as "", so it is handled the same as a logged-out user stored by
        // removeUser.
        String saved_user = sharedPrefs.getString("user", "");
        Log.e("user", saved_user);
        if (saved_user.equals("")) {
            Log.e("user", "no user");
            currentuser = null;
            logged = false;
        } else {
            try {
                Log.e("user", "user logged");
                User user = new Gson().fromJson(saved_user, User.class);
                // SetUser also sets logged and writes the parsed user back, so the stored JSON is
                // rewritten in Gson's form on each restore.
                SetUser(user);
                logged = true;
            } catch (Exception e) {
                Log.e("user", "failed to log, removing the user");
                currentuser = null;
                logged = false;
            }
        }
        return currentuser;
    }

    public static void removeUser() {
        currentuser = null;
        logged = false;
        Session.saveState();
    }

    public static void saveState() {
        if (currentuser != null) {
            Log.e("user", "saved user");
            String json = new Gson().toJson(currentuser);
            sharedPrefs.edit().putString("user", json).apply();
        } else {
            Log.e("user", "no user to save");
            // Stores "" instead of removing the key; GetUser treats both as no user.
            sharedPrefs.edit().putString("user", "").apply();
        }
    }
}
