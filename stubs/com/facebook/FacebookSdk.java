// Stand-in for the Facebook SDK (com.facebook): nothing to set up, as no Facebook server is
// reached; login goes through login.LoginManager and a test-played login screen.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {}

    public static void sdkInitialize(Context context) {}
}
