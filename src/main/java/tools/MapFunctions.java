package tools;

import android.content.Context;

import classes.CityCords;

import com.velbetra.adoptini.Network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBox;

/**
 * Finds a city's position and bounds with a Nominatim search.
 */
public class MapFunctions {

    public static String host = "https://nominatim.openstreetmap.org";

    /**
     * Called on the UI thread.
     */
    public interface CityFoundListener {
        void found(CityCords data);
        void failed();
    }

    /**
     * Looks up "city, wilaya, Algeria" and takes the first place found. The answer is a JSON array
     * of places with "lat", "lon" and "boundingbox" [south, north, west, east], all strings. An
     * empty answer or any error calls failed().
     */
    public static void find_city_cords(Context context, String wilaya, String city, final CityFoundListener listener) {
        String url;
        try {
            url = host + "/search?format=json&q=" + URLEncoder.encode(city + ", " + wilaya + ", Algeria", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            listener.failed();
            return;
        }
        Network.Get get = new Network.Get(url, new Network.onTaskEnd() {
            @Override
            public void onSuccess(JSONObject result) {

            }

            @Override
            public void onSuccess_String(String result) {
                try {
                    JSONArray places = new JSONArray(result);
                    if (places.length() == 0) {
                        listener.failed();
                        return;
                    }
                    JSONObject place = places.getJSONObject(0);
                    JSONArray box = place.getJSONArray("boundingbox");
                    CityCords cords = new CityCords();
                    cords.lat = place.getDouble("lat");
                    cords.lon = place.getDouble("lon");
                    cords.south = box.getDouble(0);
                    cords.north = box.getDouble(1);
                    cords.west = box.getDouble(2);
                    cords.east = box.getDouble(3);
                    cords.boundingBox = new BoundingBox(cords.north, cords.east, cords.south, cords.west);
                    listener.found(cords);
                } catch (JSONException e) {
                    listener.failed();
                }
            }

            @Override
            public void onFailed(String e) {
                listener.failed();
            }

            @Override
            public void onTaskEnd(String r) {

            }
        });
        get.execute();
    }
}
