/*
 * Runs process-wide setup when the application starts. It initializes the SDKs and starts Mobile
 * Ads initialization, whose asynchronous callback unlocks ad loading in the fragments. It loads
 * Session and Settings, clearing both preference files on first launch or when start_fresh is set.
 * A persistent cookie store becomes the default CookieHandler, and a user held in Session is
 * signed out if no "sessionid" cookie exists. The system night mode and language are then written
 * into Settings, and a launch counter is bumped. The class also observes the process lifecycle so
 * that the static forground flag follows the app's visibility.
 */
package com.velbetra.adoptini;

import Fragments.ChatsFragment;
import Fragments.MainFragment;
import Fragments.NotifsFragment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import classes.Animal;
import classes.AppOpenManager;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.jakewharton.threetenabp.AndroidThreeTen;

import dialogs.CustomDialog;

import es.dmoral.toasty.Toasty;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.util.List;
import java.util.Locale;

public class App extends Application implements LifecycleObserver {

    public static int fade_duration = 500;
    /**
     * True from start-up and after each ON_START, and false after ON_STOP; other classes read it
     * as a global flag.
     */
    public static boolean forground = false;
    public static boolean Is_Debug = false;
    public static boolean Is_Debug_ads = false;
    private static AppOpenManager appOpenManager;
    public static boolean show_ads = true;
    public static boolean start_fresh = false;
    public static boolean admob_inited = false;


    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        AndroidThreeTen.init(this);
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.e("AdMob", "initializationStatus: " + initializationStatus);
                MainFragment.can_load_ads = true;
                ChatsFragment.can_load_ads =true;

                if (MainFragment.instance != null){
                    MainFragment.instance.load_more_ads();
                }
                if (ChatsFragment.all_instance != null){
                    ChatsFragment.all_instance.load_more_ads();
                }
                admob_inited = true;
            }
        });
        appOpenManager = new AppOpenManager(this);

        // Registers this object for process lifecycle events; ON_START and ON_STOP reach the two
        // handlers at the bottom through App_LifecycleAdapter.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        forground = true;

        Is_Debug_ads = false;
        Is_Debug = false;
        Network.debug(false);

        show_ads = true;
        // Session and Settings are loaded first so that is_first_launch can be read. After the
        // preference files are cleared, they are loaded again so that the in-memory state matches
        // the now-empty storage.
        Session.Init(this);
        Settings.Init(this);
        Animal.init(this);
        if (Settings.is_first_launch() || start_fresh) {
            Log.e("App", "Starting fresh");
            // commit() writes synchronously, so the clear has finished before the
            // re-initialization below reads the files.
            getSharedPreferences("settings", Context.MODE_PRIVATE).edit().clear().commit();
            getSharedPreferences("session", Context.MODE_PRIVATE).edit().clear().commit();
            Session.Init(this);
            Settings.Init(this);
        }
        // Installed as the JVM-wide default, so any java.net connection that consults
        // CookieHandler stores and sends cookies through this persistent store.
        PersistentCookieStore cookieStore = new PersistentCookieStore(this);
        CookieManager cookieManager = new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL);

        CookieHandler.setDefault(cookieManager);
        List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
        boolean has_session = false;
        if (cookies.size() > 0) {
            for (int i = 0; i < cookies.size(); ++i) {
                if (cookies.get(i).getName().equals("sessionid")) {
                    has_session = true;
                    break;
                }
            }
        }
        // A remembered user without a "sessionid" cookie counts as an expired session. The user is
        // removed, and any live screens that exist are signed out or reloaded.
        if (has_session == false && Session.currentuser != null) {
            Session.removeUser();
            if (MainActivity.instance != null) {
                MainActivity.instance.signOut();
                MainActivity.instance.updateUI();
            }
            if (MainFragment.instance != null) {
                MainFragment.instance.load_posts(true, false);
            }
            if (MainFragment.favs_instance != null){
                MainFragment.favs_instance.load_posts(true,false);
            }
            if (NotifsFragment.instance != null) {
                NotifsFragment.instance.load();
            }
            Log.e("App", "Session expired");
            Toasty.warning(this, "Session expired").show();
        }
        switch (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                Settings.system_theme = R.style.MainThemeDark;
                Settings.system_theme_dialog = R.style.DialogThemeDark;
                Settings.systemThemeIndex = 1;
                break;

            case Configuration.UI_MODE_NIGHT_NO:
                Settings.system_theme = R.style.MainTheme;
                Settings.system_theme_dialog = R.style.DialogTheme;
                Settings.systemThemeIndex = 0;
                break;
        }
        String lang = Locale.getDefault().getLanguage();
        // Only "en", "ar" and "fr" are kept as they are; any other language, for example "de",
        // falls back to "en" in slot 0 of languageList.
        switch (lang){
            case "en":
                Settings.languageList[0] = "en";
                break;
            case "ar":
                Settings.languageList[0] = "ar";
                break;
            case "fr":
                Settings.languageList[0] = "fr";
                break;
                default:
                    Settings.languageList[0] = "en";
        }
        // Counts process starts: a first run reads the default 0 and stores 1. Clearing the
        // settings file above restarts this count.
        Settings.setInt("launched_times", Settings.getInt("launched_times", 0) + 1);
    }

    /**
     * Informational dialog whose OK listener does nothing, so pressing it only closes the dialog;
     * the empty second label is passed for the other button.
     */
    public static void show_why_ads(Activity act) {
        CustomDialog.has_ok = true;
        CustomDialog.show(act,
                act.getResources().getString(R.string.why_ads),
                act.getResources().getString(R.string.why_ads_desc),
                act.getResources().getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                },"",null);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onAppBackgrounded() {
        Log.d("Adoptini", "App in background");
        forground = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onAppForegrounded() {
        Log.d("Adoptini", "App in foreground");
        forground = true;
    }
}
