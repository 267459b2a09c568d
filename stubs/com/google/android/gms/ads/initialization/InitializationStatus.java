// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.initialization): the status
// handed to the initialization listener; the app only logs it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
