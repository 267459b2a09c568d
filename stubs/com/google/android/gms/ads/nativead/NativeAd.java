// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.nativead): a native ad's
// assets. The only ads handed out are TestNativeAd placeholders.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.MediaContent;

public abstract class NativeAd {

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract MediaContent getMediaContent();

    public abstract void destroy();

    public interface OnNativeAdLoadedListener {

        void onNativeAdLoaded(NativeAd ad);
    }
}
