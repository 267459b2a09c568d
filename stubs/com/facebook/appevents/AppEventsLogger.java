// Stand-in for the Facebook SDK (com.facebook.appevents): app event logging; nothing is sent.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {

    private AppEventsLogger() {}

    public static void activateApp(Application application) {}
}
