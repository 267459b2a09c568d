// Stand-in for Firebase Dynamic Links (com.google.firebase.dynamiclinks): a built share link.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {

    Uri getShortLink();

    Uri getPreviewLink();
}
