// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): ad events; the app overrides
// the ones it wants.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {}

    public void onAdFailedToLoad(LoadAdError error) {}

    public void onAdOpened() {}

    public void onAdClicked() {}

    public void onAdClosed() {}
}
