/*
 * Shows a fixed OpenStreetMap tile map centred on one location, with a pet marker, an optional
 * circle whose pixel size matches a radius in metres, a title card and a clickable overlay.
 * Constructors only inflate the layout through init_; a caller must then call init, which stores
 * title, location and radius, wires the overlay click and builds the map. Marker placement is
 * posted to run after the map's layout pass, because the projection's pixel values depend on the
 * map's measured size.
 */
package CustomViews;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.velbetra.adoptini.R;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;

public class LostMapView extends FrameLayout {
    private LayoutInflater mInflater;
    private MapView map;
    View view,pet_pointer,my_pointer;
    CardView card;
    TextView text_title;
    String title;
    GeoPoint location;
    String city,wilaya;
    int animal_id,radius;
    FrameLayout  panel_click,panel_loading;
    AttributeSet attrs;
    View pet_pointer_radius;
    private Context context;
    public LostMapView(Context context) {
        super(context);
        this.context=context;
        this.mInflater = LayoutInflater.from(context);

        init_();
    }

    public LostMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.attrs = attrs;
        this.context=context;
        this.mInflater = LayoutInflater.from(context);

        init_();
    }

    public LostMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.attrs = attrs;
        this.context=context;
        this.mInflater = LayoutInflater.from(context);

        init_();
    }

    /**
     * Runs from every constructor; inflate with attachToRoot true adds the layout to this view and
     * returns this view, so view and this are the same object.
     */
    void init_() {

        view = mInflater.inflate(R.layout.layout_lostmapview, this, true);
        card=view.findViewById(R.id.card);
        text_title=view.findViewById(R.id.text_title);
    }

    public void init(String title, GeoPoint location, int radius) {
        init(title,location,radius,null);
    }
    /**
     * The overlay is made visible and consumes clicks even when onclick is null, in which case a
     * tap does nothing. The listener receives a null View, so it must not rely on its argument.
     */
    public void init(String title, GeoPoint location, int radius,OnClickListener onclick) {
        this.title = title;
        this.location = location;
        this.radius=radius;
        text_title.setText(title);
        panel_click=view.findViewById(R.id.panel_click);
        panel_click.setVisibility(VISIBLE);
        panel_click.setOnClickListener(new FrameLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onclick!=null){

                    onclick.onClick(null);

                }
            }
        });
        init_map();
    }


    /**
     * Runs from init only after location and radius are set, since setCenter and the posted marker
     * update both read them.
     */
    void init_map() {
        map =  view.findViewById(R.id.map_view);
        pet_pointer=view.findViewById(R.id.pet_pointer);
        pet_pointer_radius=view.findViewById(R.id.pet_pointer_radius);
        my_pointer=view.findViewById(R.id.my_pointer);
        panel_loading=view.findViewById(R.id.panel_loading);

        my_pointer.setVisibility(View.GONE);

        Context ctx = context.getApplicationContext();
        // Loads osmdroid's global configuration from the app's default shared preferences before
        // the map starts fetching tiles.
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));

        map.setTileSource(TileSourceFactory.MAPNIK);


        // consume touches so the map stays fixed
        this.map.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        panel_loading.setVisibility(View.GONE);
        map.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        map.setMultiTouchControls(true);
        IMapController mapController = map.getController();
        // Zoom stays at 16 because touches are consumed, so the metres-to-pixels conversion in
        // update_pet_pointer always uses this zoom's projection.
        mapController.setZoom(16);


        mapController.setCenter(location);



        // Deferred until the map has been laid out; called directly here, the projection could
        // come from a map that has no size yet and give wrong pixel positions.
        this.map.post(new Runnable() {
            @Override
            public void run() {


                update_pet_pointer();
            }
        });

    }


    void update_pet_pointer()   {



        // Projection pixel coordinates of location, applied below as translations of both the
        // marker and the radius box so they line up.
        long  x = map.getProjection().getLongPixelXFromLongitude(location.getLongitude());
        long y =  map.getProjection().getLongPixelYFromLatitude(location.getLatitude());
        pet_pointer.setVisibility(View.VISIBLE);
        pet_pointer_radius.setVisibility(View.VISIBLE);
        pet_pointer.setTranslationY(y);
        pet_pointer.setTranslationX(x);
        // Any radius of -1 or below hides the circle; 0 still takes this branch and gives a 0 by 0
        // box.
        if(radius>-1){
            // The pixel size depends on the projection at zoom 16. For example, at 2 m per pixel a
            // radius of 100 becomes 50 px, and the box spans twice that in width and height.
            int pixel_radius = (int) this.map.getProjection().metersToPixels(radius);
            LayoutParams lp = new LayoutParams(pixel_radius * 2,  pixel_radius * 2);
            // Negative half-size margins centre the box on its translated origin. A 100 px box gets
            // -50 margins.
            lp.leftMargin =lp.topMargin= -pixel_radius;
            pet_pointer_radius.setLayoutParams(lp);
            pet_pointer_radius.setTranslationY(y);
            pet_pointer_radius.setTranslationX(x);


        }else{
            pet_pointer_radius.setVisibility(GONE);

        }


    }


}
