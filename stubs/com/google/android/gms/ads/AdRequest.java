// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad request; it carries
// nothing, since the stand-in ads do not depend on it.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {}

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
