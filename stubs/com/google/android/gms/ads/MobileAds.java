// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): no ad network is reached;
// initialize() completes at once and calls the listener.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {

    private MobileAds() {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener != null) {
            listener.onInitializationComplete(new InitializationStatus() {
                @Override
                public String toString() {
                    return "InitializationStatus{test ads stand-in, ready}";
                }
            });
        }
    }
}
