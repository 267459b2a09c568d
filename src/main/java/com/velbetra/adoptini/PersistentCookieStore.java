package com.velbetra.adoptini;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cookie store that keeps a copy of every cookie in the "cookies" preferences, so the sessionid
 * cookie survives a restart. Matching is left to an in-memory store, which the constructor fills
 * again from the preferences. Cookies without an expiry are kept too.
 */
public class PersistentCookieStore implements CookieStore {
    CookieStore store;
    SharedPreferences sharedPrefs;

    /**
     * Cookies that expired while the app was closed are dropped from the preferences here.
     */
    public PersistentCookieStore(Context context) {
        store = new CookieManager().getCookieStore();
        sharedPrefs = context.getSharedPreferences("cookies", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : sharedPrefs.getAll().entrySet()) {
            try {
                JSONObject json = new JSONObject((String) entry.getValue());
                HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
                cookie.setDomain(json.optString("domain", null));
                cookie.setPath(json.optString("path", null));
                cookie.setSecure(json.getBoolean("secure"));
                cookie.setHttpOnly(json.getBoolean("http_only"));
                cookie.setVersion(json.getInt("version"));
                // "expires" is in epoch milliseconds, -1 for a cookie without an expiry.
                long expires = json.getLong("expires");
                if (expires != -1) {
                    long max_age = (expires - System.currentTimeMillis()) / 1000;
                    if (max_age <= 0) {
                        sharedPrefs.edit().remove(entry.getKey()).apply();
                        continue;
                    }
                    cookie.setMaxAge(max_age);
                }
                store.add(new URI(json.getString("uri")), cookie);
            } catch (JSONException | URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One entry per cookie; the key follows HttpCookie.equals, so a new value replaces the old one.
     */
    String key(HttpCookie cookie) {
        return cookie.getName().toLowerCase() + "|" + cookie.getDomain() + "|" + cookie.getPath();
    }

    /**
     * A max-age of 0 deletes the cookie.
     */
    @Override
    public void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        if (cookie.getMaxAge() == 0) {
            sharedPrefs.edit().remove(key(cookie)).apply();
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("uri", uri.toString());
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            json.put("domain", cookie.getDomain());
            json.put("path", cookie.getPath());
            json.put("secure", cookie.getSecure());
            json.put("http_only", cookie.isHttpOnly());
            json.put("version", cookie.getVersion());
            json.put("expires", cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
            sharedPrefs.edit().putString(key(cookie), json.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        sharedPrefs.edit().remove(key(cookie)).apply();
        return store.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        sharedPrefs.edit().clear().apply();
        return store.removeAll();
    }
}
