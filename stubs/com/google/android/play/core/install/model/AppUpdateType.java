// Stand-in for Play in-app updates (com.google.android.play.core.install.model): update flow types.
package com.google.android.play.core.install.model;

public final class AppUpdateType {

    public static final int IMMEDIATE = 1;

    private AppUpdateType() {}
}
