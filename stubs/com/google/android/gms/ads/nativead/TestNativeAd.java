// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.nativead): the placeholder
// native ad AdLoader delivers; its texts say plainly that it is a test ad, its media is an empty
// 16:9 image.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.MediaContent;

public final class TestNativeAd extends NativeAd {

    public static final String HEADLINE = "Test ad";
    public static final String BODY = "This is a test ad: no ad network is used in this build.";

    private static final MediaContent MEDIA = new MediaContent() {
        @Override
        public boolean hasVideoContent() {
            return false;
        }

        @Override
        public float getAspectRatio() {
            return 16f / 9f;
        }
    };

    @Override
    public String getHeadline() {
        return HEADLINE;
    }

    @Override
    public String getBody() {
        return BODY;
    }

    @Override
    public MediaContent getMediaContent() {
        return MEDIA;
    }

    @Override
    public void destroy() {
        // Nothing is held for a placeholder.
    }
}
