// Stand-in for the Facebook SDK (com.facebook): a Facebook access token, and the current one
// (set by a successful login, cleared by LoginManager.logOut()).
package com.facebook;

public class AccessToken {

    private static AccessToken current;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    @Override
    public String toString() {
        return "AccessToken{token=" + token + "}";
    }
}
