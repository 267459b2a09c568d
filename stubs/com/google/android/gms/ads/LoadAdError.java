// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): the error an ad load fails
// with.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(String message) {
        super(message);
    }
}
