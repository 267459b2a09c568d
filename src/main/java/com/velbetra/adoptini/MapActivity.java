/*
 * Shows an osmdroid map of the city named in the launch extras, with a panel marking it by the
 * pet's animal icon. The city is resolved asynchronously by MapFunctions.find_city_cords, and a
 * loading panel covers the map until it answers. Markers are plain views moved by translation, so
 * every map scroll or zoom calls the update methods, which turn stored coordinates into pixel
 * positions. Device location, delivered to mLocationListener once listen_for_location registers
 * it, drives a second marker and recentres the map on the first fix.
 */
package com.velbetra.adoptini;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;

import classes.Animal;
import classes.CityCords;

import com.google.android.material.button.MaterialButton;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MinimapOverlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import tools.MapFunctions;

public class MapActivity extends BaseActivity {

    private MapView map = null;

    MinimapOverlay mMinimapOverlay;

    MyLocationNewOverlay mLocationOverlay;

    View pointer;
    View my_pointer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context ctx = getApplicationContext();

        // osmdroid configuration is loaded before the layout that holds the MapView is inflated.
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
        setContentView(R.layout.activity_map);

        // The launch intent must carry extras with wilaya, city and animal_id; if getExtras
        // returns null these calls throw.
        wilaya = getIntent().getExtras().getString("wilaya");
        city = getIntent().getExtras().getString("city");
        animal_id = getIntent().getExtras().getInt("animal_id");

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        map = (MapView) findViewById(R.id.map_view);
        map.setTileSource(TileSourceFactory.MAPNIK);

        pointer = findViewById(R.id.pointer);
        my_pointer = findViewById(R.id.my_pointer);
        // Start state: only the loading panel shows; the pet panel appears once coordinates
        // arrive, the device marker once a fix arrives.
        panel_loading = findViewById(R.id.panel_loading);
        panel_loading.setVisibility(View.VISIBLE);
        panel_pet_location = findViewById(R.id.panel_pet_location);
        panel_pet_location.setVisibility(View.GONE);
        pointer.setVisibility(View.GONE);
        my_pointer.setVisibility(View.GONE);
        MaterialButton btn_pet_location = findViewById(R.id.btn_pet_location);
        // animal_id picks the button icon through Animal.get_animal_by_id.
        btn_pet_location.setIcon(this.getResources().getDrawable(Animal.get_animal_by_id(animal_id).icon));



        map.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        // Zoom buttons are hidden, so pinch gestures are the way to zoom.
        map.setMultiTouchControls(true);



        // The markers are ordinary views, not map overlays, so every scroll or zoom recomputes
        // their positions from the current projection. The zoom clamp runs here as well.
        map.setMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                // keep the zoom level between 5 and 18
                if(map.getZoomLevelDouble() < 5){
                    // Zoom outside the range is snapped back on the next scroll or zoom event, so
                    // a pinch to 19.2 ends at 18.
                    map.getController().setZoom(5.0);
                }
                if(map.getZoomLevelDouble() > 18){
                    map.getController().setZoom(18.0);
                }

                update_location_pointer();
                update_pointer();
                update_pet_pointer();
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                // Zoom events reuse the scroll handling; onScroll never reads its event, so
                // passing null works.
                return onScroll(null);
            }
        });




        IMapController mapController = map.getController();
        // Start view of zoom 9.5 at a fixed point, replaced once find_locations finds the city.
        mapController.setZoom(9.5);
        GeoPoint startPoint = new GeoPoint(34.816003, 3.033380);
        mapController.setCenter(startPoint);

        // restrict scrolling to this area
        BoundingBox bbox = new BoundingBox(38.2962055,12.997337,17.968147,-9.668908);
        map.setScrollableAreaLimitDouble(bbox);

        find_locations();
    }



    String wilaya;
    String city;
    double lat;
    double lon;
    CityCords cityCords;
    int animal_id;

    FrameLayout panel_loading;
    FrameLayout panel_pet_location;

    void find_locations(){

        MapFunctions.CityFoundListener listener = new MapFunctions.CityFoundListener() {
            @Override
            public void found(CityCords cords) {
                // Stored so later scroll and zoom events can reposition the pet panel.
                cityCords = cords;

                // Fits the city's bounding box with a 100 dp border, animated.
                map.zoomToBoundingBox(cords.boundingBox,true,(int) Functions.dpToPx(MapActivity.this,100));
                update_pet_pointer();

                panel_loading.setVisibility(View.GONE);
            }

            @Override
            public void failed() {
                // On failure only a toast is shown and the loading panel stays visible.
                Toasty.error(MapActivity.this, getString(R.string.something_went_wrong) + "\n" + getString(R.string.Check_your_internet)).show();
            }
        };
        MapFunctions.find_city_cords(this,wilaya, city, listener);
    }

    private Polyline polyline;
    /**
     * The polyline is created and added to the overlays once, on the first call; later calls
     * replace its points instead of adding lines.
     */
    void draw_route(ArrayList<GeoPoint> points){
        if(polyline == null){
            polyline = new Polyline();
            polyline.setColor(getResources().getColor(R.color.colorStatusBusy));
            polyline.setWidth(5);
            map.getOverlays().add(polyline);
        }
        polyline.setPoints(points);
    }



    void add_miniMap(){
        mMinimapOverlay = new MinimapOverlay(this, map.getTileRequestCompleteHandler());
        // The minimap is a 100 dp square overlay fed by the main map's tile handler.
        mMinimapOverlay.setWidth((int)Functions.dpToPx(this,100));
        mMinimapOverlay.setHeight((int)Functions.dpToPx(this,100));
        map.getOverlays().add(mMinimapOverlay);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The MapView follows the activity's resume and pause through these forwarded calls.
        map.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        map.onPause();
    }

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            // Each new fix replaces my_location and moves the device marker.
            my_location = location;
            my_pointer.setVisibility(View.VISIBLE);
            update_location_pointer();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e("map", "onStatusChanged "+provider+" "+status);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.e("map", "onProviderEnabled "+provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.e("map", "onProviderDisabled "+provider);
        }
    };



    void listen_for_location() {

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // no location permission granted
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }


        // GPS updates at most every 1000 ms and only after moving at least 1 m, delivered to
        // mLocationListener.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, mLocationListener);

        Log.e("map", "started listneing");
    }

    /**
     * Shared by update_pet_pointer and update_pointer, so they hold whichever of those two markers
     * was placed last.
     */
    long pointer_x = 0;
    long pointer_y = 0;



    void update_pet_pointer(){
        // Nothing to place until find_locations has stored the city coordinates.
        if(cityCords == null){
            return;
        }


        // Longitude and latitude are projected to pixel positions for the current zoom and scroll,
        // then used as the panel's translation.
        pointer_x = map.getProjection().getLongPixelXFromLongitude(cityCords.lon);
        pointer_y = map.getProjection().getLongPixelYFromLatitude(cityCords.lat);


        panel_pet_location.setVisibility(View.VISIBLE);
        panel_pet_location.setTranslationY(pointer_y);
        panel_pet_location.setTranslationX(pointer_x);
    }



    void update_pointer(){
        // Repositions the pointer only while it is visible, using lat and lon as stored.
        if(pointer.getVisibility() != View.VISIBLE){
            return;
        }



        pointer_x = map.getProjection().getLongPixelXFromLongitude(lon);
        pointer_y = map.getProjection().getLongPixelYFromLatitude(lat);

        pointer.setTranslationY(pointer_y);
        pointer.setTranslationX(pointer_x);
    }

    Location my_location;
    boolean first_my_location_set = true;
    void update_location_pointer(){

        if(my_location == null){
            return;
        }

        double my_lat = my_location.getLatitude();
        double my_lon = my_location.getLongitude();
        // These locals shadow the fields, so the stored pet-marker position is left alone.
        long pointer_x = map.getProjection().getLongPixelXFromLongitude(my_lon);
        long pointer_y = map.getProjection().getLongPixelYFromLatitude(my_lat);
        my_pointer.setTranslationY(pointer_y);
        my_pointer.setTranslationX(pointer_x);
        my_pointer.setVisibility(View.VISIBLE);

        // center the map on the first known location only
        if(first_my_location_set){
            GeoPoint startPoint = new GeoPoint(my_lat, my_lon);
            map.getController().animateTo(startPoint);
            first_my_location_set = false;
        }


    }

    /**
     * Builds a Nominatim reverse-geocoding request for the point with address details in the given
     * language; for lat 1.5, lon 2.5 and lang en the query holds lat=1.5&lon=2.5 and
     * accept-language=en.
     */
    void get_loaction(double lat, double lon, String lang){

        String url = "https://nominatim.openstreetmap.org/reverse?format="+"json"+"&lat="+lat+"&lon="+lon+"&zoom=18&addressdetails=1&accept-language="+lang+"&addressdetails=1";

        Network.Get get = new Network.Get(url, new Network.onTaskEnd() {
            @Override
            public void onSuccess(JSONObject json) {

            }

            @Override
            public void onFailed(String ex) {

            }

            @Override
            public void onTaskEnd(String result) {

            }
        });
        get.execute();
    }

    void my_loaction(){
        // Adds osmdroid's own location overlay fed by a GPS provider, separate from the my_pointer
        // view driven by mLocationListener.
        mLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(this),map);
        mLocationOverlay.enableMyLocation();
        map.getOverlays().add(this.mLocationOverlay);
    }



}
