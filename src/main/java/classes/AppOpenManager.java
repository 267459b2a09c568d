/*
 * Loads a full-screen app-open ad and shows it when the app process returns to the foreground. The
 * constructor registers the instance for activity callbacks, which track the current activity, and
 * for process lifecycle events, whose ON_START reaches onStart. onStart shows the ad only when the
 * current activity's class is in activityClasses. showAdIfAvailable either displays a cached ad or
 * starts a load through fetchAd. A loaded ad counts as available for four hours after loadTime,
 * and dismissing it clears it and fetches the next one.
 */
package classes;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.velbetra.adoptini.App;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.ArrayList;
import java.util.Date;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private static final String LOG_TAG = "AppOpenManager";
    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private final App myApplication;
    private Activity currentActivity;

    /**
     * Static, so it is shared across instances. It is set true when the ad appears and false when
     * it is dismissed, which blocks a second show in between.
     */
    private static boolean isShowingAd = false;

    /**
     * Activity classes that may show the ad. The constructor replaces it with an empty list, so no
     * ad shows until classes are added to it.
     */
    static ArrayList<Class> activityClasses;

    public AppOpenManager(App myApplication) {

        this.myApplication = myApplication;
        activityClasses=new ArrayList<>();

        this.myApplication.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }


    /**
     * Both started and resumed update currentActivity, so the ad is shown over the activity in
     * front.
     */
    @Override
    public void onActivityStarted(@NonNull Activity activity) {


        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Clears the reference when any activity is destroyed, even one that is not current, so a
        // following onStart skips showing.
        currentActivity = null;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {

        // Shows only when an activity is known and its class is listed; otherwise it just logs.
        if(currentActivity!=null &&
                activityClasses.contains(currentActivity.getClass())){

            showAdIfAvailable();

            if(currentActivity!=null)
                Log.e(LOG_TAG, "onStart currentActivity: "+currentActivity.getClass());
            else
                Log.e(LOG_TAG, "onStart currentActivity: "+null);

        }else
            Log.e(LOG_TAG, "can't display full ad on this activity");


    }

    /** Request an ad. */
    public void fetchAd() {
        // Skips the request while a fresh ad is cached. Otherwise each call builds a new callback
        // that stores the ad and stamps loadTime on success and ignores failures.
        if (isAdAvailable()) {
            return;
        }

        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                        loadTime = (new Date()).getTime();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                    }
                };
        AdRequest request = getAdRequest();
        // Requests a portrait app-open ad with the application as context and the fixed unit id.
        AppOpenAd.load(
                myApplication,  AD_UNIT_ID, request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    /** Shows the ad if one isn't already showing. */
    public void showAdIfAvailable() {
        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if (!isShowingAd && isAdAvailable()) {
            Log.e(LOG_TAG, "Will show ad.");

            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Set the reference to null so isAdAvailable() returns false.
                            AppOpenManager.this.appOpenAd = null;
                            isShowingAd = false;

                            // Preloads the next ad right after dismissal, so the next return to
                            // the foreground can show it.
                            fetchAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            isShowingAd = true;
                        }
                    };

            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            appOpenAd.show(currentActivity);

        } else {
            Log.e(LOG_TAG, "Can not show ad.");
            // Starts a load so that a later call may find an ad. This path also runs while an ad
            // is showing, and there fetchAd returns early because the cached ad is still fresh.
            fetchAd();
        }
    }

    /** Creates and returns ad request. */
    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Utility method to check if ad was loaded more than n hours ago.
     */
    private long loadTime = 0;
    /**
     * Example: with numHours 4 the limit is 14,400,000 ms, so an ad loaded 3 hours ago passes and
     * one loaded 5 hours ago does not. loadTime starts at 0, so before any load the difference is
     * huge and the check fails.
     */
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    /** Check if ad exists and can be shown. */
    public boolean isAdAvailable() {
        // Needs both a cached ad and a load time within the last four hours.
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
    }



}
