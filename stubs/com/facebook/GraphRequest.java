// Stand-in for the Facebook SDK (com.facebook): a Graph API request. No Facebook server is reached:
// executeAsync() answers on the main thread with a successful response, which is what the only
// request the app makes (DELETE /me/permissions/, revoking the login) gets.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {

    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod method, Callback callback) {
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(new GraphResponse());
                }
            }
        });
    }

    public interface Callback {

        void onCompleted(GraphResponse response);
    }
}
