// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): what a native ad's media
// view shows.
package com.google.android.gms.ads;

public interface MediaContent {

    boolean hasVideoContent();

    float getAspectRatio();
}
