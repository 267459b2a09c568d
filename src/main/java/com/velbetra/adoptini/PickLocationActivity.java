/*
 * Lets the user pick a point on an osmdroid map, optionally with a radius in meters, and hands it
 * back to the launching activity. start() packs the parameters into the intent and onCreate reads
 * them back. onCreate then either centers on a preset location or asks MapFunctions for the city
 * bounds, after which everything outside those bounds is shaded. Taps set petCords and the seek
 * bar sets lost_radius; both feed update_pet_pointer, which positions two views over the map, and
 * scroll and zoom events re-run it so the views follow the map. done() returns lat, lon and radius
 * only once a point is set.
 */
package com.velbetra.adoptini;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import classes.CityCords;

import com.google.android.material.button.MaterialButton;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Collections;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Polygon;

import tools.MapFunctions;
import tools.Tools;

public class PickLocationActivity extends BaseActivity {
    /**
     * Request code given to startActivityForResult, so the caller receives done()'s result under
     * this value.
     */
    public static int CODE_REQUEST = 9911233;

    /**
     * Radius in meters returned as "radius"; calculate_radius overwrites this starting value
     * during onCreate.
     */
    int lost_radius = 10;

    View my_pointer;
    View pet_pointer;
    View pet_pointer_radius;
    TextView text_meters;
    TextView text_help;
    TextView text_title;

    LinearLayout panel_radius;
    CardView card_picker;
    /**
     * Empty means no preset; otherwise Tools.parse_location turns it into the preset point.
     */
    String preset_location = "";
    int preset_radius = 0;
    /**
     * When set, the picker card is hidden, map taps are ignored and the focus button recenters on
     * the preset instead of the city bounds.
     */
    boolean disable_picking = false;

    CityCords cityCords;
    private MapView map;

    FrameLayout panel_loading;
    SeekBar bar_radius;

    int animal_id;

    String title,desc;

    /**
     * Each argument goes into an extra that onCreate reads back under the same key; location
     * travels as "preset_location".
     */
    public static void start(Activity activity, String title, String desc, String wilaya, String city, boolean use_radius,String location, int preset_radius, boolean disable_picking) {
        Intent intent = new Intent(activity, PickLocationActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("desc", desc);
        intent.putExtra("wilaya", wilaya);
        intent.putExtra("city", city);
        intent.putExtra("use_radius", use_radius);
        intent.putExtra("preset_location", location);
        intent.putExtra("disable_picking", disable_picking);
        intent.putExtra("preset_radius", preset_radius);

        activity.startActivityForResult(intent, CODE_REQUEST);

    }

    String wilaya;


    String city;

    boolean use_radius;
    MaterialButton btn_zoom_in;


    MaterialButton btn_zoom_out;
    MaterialButton btn_done;
    /**
     * The picked point; null means nothing is picked, which hides both pointer views and makes
     * done() refuse to finish.
     */
    GeoPoint petCords;
    /**
     * Parsed preset point, left null when preset_location is empty.
     */
    GeoPoint preset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_location);


        Context ctx = getApplicationContext();
        // Loads osmdroid's settings from the default shared preferences before the tile source and
        // listeners are set below.
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));


        // These keys match the extras written by start().
        wilaya = getIntent().getExtras().getString("wilaya");
        city = getIntent().getExtras().getString("city");
        animal_id = getIntent().getExtras().getInt("animal_id");

        title = getIntent().getExtras().getString("title");
        desc = getIntent().getExtras().getString("desc");

        use_radius = getIntent().getExtras().getBoolean("use_radius");
        preset_radius = getIntent().getExtras().getInt("preset_radius");
        preset_location = getIntent().getExtras().getString("preset_location");
        disable_picking = getIntent().getExtras().getBoolean("disable_picking");


        bar_radius = findViewById(R.id.bar_radius);

        text_meters = (TextView) findViewById(R.id.text_meters);
        text_help = (TextView) findViewById(R.id.text_help);
        text_title = (TextView) findViewById(R.id.text_title);

        panel_radius = (LinearLayout) findViewById(R.id.panel_radius);
        card_picker = (CardView) findViewById(R.id.card_picker);
        if (!use_radius) {
            panel_radius.setVisibility(View.GONE);
        }


        text_title.setText(title);
        text_help.setText(desc);


        preset = null;
        if (!preset_location.equals("")) {
            preset = Tools.parse_location(preset_location);
        }
        bar_radius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                calculate_radius(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        map = (MapView) findViewById(R.id.map_view);

        map.setTileSource(TileSourceFactory.MAPNIK);

        pet_pointer = findViewById(R.id.pet_pointer);
        my_pointer = findViewById(R.id.my_pointer);
        pet_pointer_radius = findViewById(R.id.pet_pointer_radius);
        btn_done = (MaterialButton) findViewById(R.id.btn_done);


        panel_loading = findViewById(R.id.panel_loading_overlay);

        // The loading overlay stays up until either the preset branch or the city lookup hides it,
        // and the pointers stay hidden until a point exists.
        panel_loading.setVisibility(View.VISIBLE);
        pet_pointer.setVisibility(View.GONE);
        my_pointer.setVisibility(View.GONE);
        pet_pointer_radius.setVisibility(View.GONE);


        if (disable_picking) {
            card_picker.setVisibility(View.GONE);

            // With the picker card hidden, the map's bottom margin is zeroed so the map reaches
            // the bottom of its frame.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) map.getLayoutParams();

            params.bottomMargin = 0;
            map.setLayoutParams(params);
        }

        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                done();
            }


        });

        map.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        map.setMultiTouchControls(true);

        map.setMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {

                // Zoom events run this too, which keeps the pointers aligned and the zoom clamped
                // to 5..18.
                update_my_pointer();
                update_pet_pointer();

                if (map.getZoomLevelDouble() < 5)
                    map.getController().setZoom(5.0);

                if (map.getZoomLevelDouble() > 18)
                    map.getController().setZoom(18.0);
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {


                // Zooming reuses the scroll handler; onScroll never reads its event, so passing
                // null is harmless.
                return onScroll(null);
            }
        });
        IMapController mapController = map.getController();

        // Default view is zoom 9.5 on a fixed start point; a preset replaces both with zoom 16 on
        // the preset and also becomes the picked point.
        mapController.setZoom(9.5);
        GeoPoint startPoint = new GeoPoint(34.816003, 3.03338);

        if (preset !=null) {
            petCords = preset;
            startPoint = preset;
            mapController.setZoom(16);
        }

        mapController.setCenter(startPoint);

        findViewById(R.id.btn_zoom_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                IMapController mapController = map.getController();

                // Zooms in one level over 300 ms, capped at 18; at 17.5 the sum 18.5 is not below
                // 18, so it zooms straight to 18.
                if (map.getZoomLevelDouble() + 1 < 18)
                    mapController.zoomTo(map.getZoomLevelDouble() + 1, 300L);
                else
                    mapController.zoomTo(18.0, 300L);
            }
        });
        findViewById(R.id.btn_zoom_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                IMapController mapController = map.getController();

                // Zooms out one level, floored at 5; at 5.6 the result 4.6 is not above 5, so it
                // zooms to 5.
                if (map.getZoomLevelDouble() - 1 > 5)
                    mapController.zoomTo(map.getZoomLevelDouble() - 1, 300L);
                else
                    mapController.zoomTo(5, 300L);
            }
        });

        findViewById(R.id.btn_focus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // View-only mode recenters on the preset at the current zoom; otherwise it fits
                // the city bounds, and it does nothing until the lookup has filled cityCords.
                if (disable_picking){
                    map.getController().animateTo(preset,map.getZoomLevelDouble(),300L);

                } else  if (cityCords != null)
                    map.zoomToBoundingBox(cityCords.boundingBox, true);
            }
        });
        MapEventsReceiver mReceive = new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {

                // Returning false in both branches leaves the tap unconsumed.
                if (disable_picking){
                    return false;
                }

                set_pet_location(p);


                return false;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                return false;
            }
        };

        // Added before the shading polygon, which find_locations adds later.
        MapEventsOverlay OverlayEvents = new MapEventsOverlay(getBaseContext(), mReceive);
        map.getOverlays().add(OverlayEvents);

        // Limits panning to a fixed box, given in north, east, south, west order as BoundingBox
        // expects.
        map.setScrollableAreaLimitDouble(new BoundingBox(38.2962055, 12.997337, 17.968147, -9.668908));
        // Sets lost_radius and the label from the seek bar's starting position before either
        // branch below runs.
        calculate_radius(bar_radius.getProgress());


        if (preset == null) {
            find_locations();
        } else {

            // Runs after calculate_radius(). The seek bar moves to the preset, then the preset
            // radius replaces the value it set, skipping its 10 meter floor, and the label shows it.
            bar_radius.setProgress(preset_radius);
            lost_radius = preset_radius;
            text_meters.setText(lost_radius + " " + getString(R.string.meters));
            panel_loading.setVisibility(View.GONE);
            // Posted to the map view so the pointer is positioned after onCreate returns rather
            // than during it.
            findViewById(R.id.map_view).post(new Runnable() {
                @Override
                public void run() {
                    update_pet_pointer();
                }
            });
        }

    }

    /**
     * Clamps the radius to at least 10 m: progress 4 gives 10 m, progress 250 gives 250 m. It then
     * relabels and resizes the circle.
     */
    void calculate_radius(int progress) {

        if (progress > 10) {
            lost_radius = progress;
        } else {
            lost_radius = 10;
        }
        text_meters.setText(lost_radius + " " + getString(R.string.meters));
        update_pet_pointer();
    }

    /**
     * A null point, which the shaded polygon passes, hides the pointers and makes done() refuse.
     */
    void set_pet_location(GeoPoint p) {
        petCords = p;
        update_pet_pointer();

    }

    void find_locations() {
        panel_loading.setVisibility(View.VISIBLE);

        // The lookup answers through a callback. found() zooms to the bounds with 40 dp of
        // padding, clears any earlier pick and builds the city outline from the bounds' corners.
        MapFunctions.find_city_cords(this, wilaya, city, new MapFunctions.CityFoundListener() {
            @Override
            public void found(CityCords data) {
                cityCords = data;

                int px = Tools.DpToPx(PickLocationActivity.this, 40);

                map.zoomToBoundingBox(data.boundingBox, false, px);
                petCords = null;
                update_pet_pointer();
                update_my_pointer();
                // Corners go south-west, south-east, north-east, north-west, which traces the ring
                // used as the polygon's hole.
                cityCords.points = new ArrayList<GeoPoint>();

                double south = cityCords.south;
                double north = cityCords.north;
                double west = cityCords.west;
                double east = cityCords.east;

                cityCords.points.add(new GeoPoint(south, west));
                cityCords.points.add(new GeoPoint(south, east));
                cityCords.points.add(new GeoPoint(north, east));
                cityCords.points.add(new GeoPoint(north, west));

                int color = Tools.get_resource_color(PickLocationActivity.this, R.attr.colorB_LightTrans);


                // Shade everything outside the city bounds by cutting the city out as a hole
                Polygon polygon = new Polygon();

                polygon.setHoles(Collections.singletonList(cityCords.points));


                polygon.getFillPaint().setColor(color);
                polygon.getOutlinePaint().setStrokeWidth(0);

                // The outer ring spans latitudes -20 to 80 and longitudes -40 to 50, which
                // encloses the whole scrollable limit, so only the city hole stays untinted.
                polygon.addPoint(new GeoPoint(-20.0, -40.0));
                polygon.addPoint(new GeoPoint(-20.0, 50.0));
                polygon.addPoint(new GeoPoint(80.0, 50.0));
                polygon.addPoint(new GeoPoint(80.0, -40.0));

                map.getOverlays().add(polygon);

                polygon.setOnClickListener(new Polygon.OnClickListener() {
                    @Override
                    public boolean onClick(Polygon polygon, MapView mapView, GeoPoint eventPos) {

                        // A tap on the shaded area warns the user and clears the pick; returning
                        // true consumes the tap.
                        Toasty.normal(PickLocationActivity.this, getString(R.string.location_warning)).show();

                        set_pet_location(null);
                        return true;
                    }
                });
                // Reapplies the same pan limit after the bounding-box zoom above.
                map.setScrollableAreaLimitDouble(new BoundingBox(38.2962055, 12.997337, 17.968147, -9.668908));

                panel_loading.setVisibility(View.GONE);


            }

            @Override
            public void failed() {
                // Shows the failure as an error toast mentioning the internet connection.
                Toasty.error(PickLocationActivity.this, getString(R.string.something_went_wrong) + "\n" + getString(R.string.Check_your_internet)).show();
            }
        });

    }


    /**
     * my_pointer stays hidden as onCreate left it, since this method changes nothing.
     */
    void update_my_pointer() {

    }

    /**
     * Hides both views when no point is set; otherwise it projects the point to pixels and moves
     * the marker and circle there at the current zoom.
     */
    void update_pet_pointer() {
        if (petCords == null) {
            pet_pointer.setVisibility(View.GONE);
            pet_pointer_radius.setVisibility(View.GONE);

            return;
        }
        // Pixel position from the map's current projection, applied directly below as the views'
        // translations.
        long x = map.getProjection().getLongPixelXFromLongitude(petCords.getLongitude());
        long y = map.getProjection().getLongPixelYFromLatitude(petCords.getLatitude());

        pet_pointer.setVisibility(View.VISIBLE);
        pet_pointer_radius.setVisibility(View.VISIBLE);

        // The cast truncates, so a radius shorter than one pixel at the current zoom yields a
        // zero-sized circle.
        int metersToPixels = (int) map.getProjection().metersToPixels(lost_radius);

        // Size the radius circle (twice the radius across) and center it on its translated position
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(2 * metersToPixels, 2 * metersToPixels);

        // Negative margins of half the size put the circle's center on the translated point; for
        // example a 40 px radius gives an 80 px circle and margins of -40 on both axes.
        params.leftMargin = -metersToPixels;
        params.topMargin = -metersToPixels;

        pet_pointer_radius.setLayoutParams(params);


        pet_pointer.setTranslationY(y);
        pet_pointer.setTranslationX(x);
        pet_pointer_radius.setTranslationY(y);
        pet_pointer_radius.setTranslationX(x);


    }

    /**
     * Returns lat and lon as doubles and radius as int meters with RESULT_OK. Without a point it
     * warns and stays open, while the back button finishes without setResult, so the caller gets
     * RESULT_CANCELED.
     */
    void done() {
        if (petCords == null) {
            Toasty.warning(this,getString(R.string.Set_location_first)).show();
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("lat", petCords.getLatitude());
        intent.putExtra("lon", petCords.getLongitude());
        intent.putExtra("radius", lost_radius);
        setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * Forwards the activity's resume and pause to the MapView, as osmdroid expects.
     */
    @Override
    public void onResume() {
        super.onResume();
        map.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        map.onPause();
    }

    void find_location_details() {


    }
}
