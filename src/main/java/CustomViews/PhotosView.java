/*
 * Lets a user fill up to four photo slots, shows each with add or delete buttons and a filled
 * count, and opens a full-screen viewer when a photo is tapped. Picking runs through the host
 * Activity: SelectPhoto starts a content chooser with one request code per slot, and the Activity
 * must pass its result to onResult, which loads the image with EXIF rotation, scales it so its
 * longer side is max_size and redraws. init must supply that Activity before any button is tapped.
 * bitmaps is the shared state, and update_ui rebuilds every slot and the count from it after each
 * change.
 */
package CustomViews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetra.adoptini.R;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.loader.ImageLoader;

import es.dmoral.toasty.Toasty;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import tools.ExifUtils;

public class PhotosView extends FrameLayout {
    private LayoutInflater mInflater;
    View  photo1,photo2,photo3,photo4;
    TextView text_count;
    View photopicker_top_bar;
    Activity activity;
    /**
     * update_ui recomputes images_count from bitmaps on every redraw; images_lenght is only the
     * denominator of the count text.
     */
    public   int images_count=0,images_lenght=4;
    AttributeSet attrs;
    /**
     * Set while a chooser is open so a second tap cannot start another; onResult clears it.
     */
    boolean picking=false;
    public Bitmap [] bitmaps=new Bitmap[4];
    /**
     * One request code per slot, each shifted by code_off, so a host can give another instance its
     * own range: with code_off 10 the codes are 12011 to 12014.
     */
    int [] CODES={12001,12002,12003,12004};
    public int  code_off=0;
    /**
     * Longer side, in pixels, that onResult scales every picked image to.
     */
    public int max_size=800;

    private Context context;

    public PhotosView(Context context) {
        super(context);
        this.mInflater = LayoutInflater.from(context);

        init_();
    }

    public PhotosView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.attrs = attrs;
        this.context=context;
        this.mInflater = LayoutInflater.from(context);

        init_();
    }

    public PhotosView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.attrs = attrs;
        this.context=context;
        this.mInflater = LayoutInflater.from(context);

        init_();
    }

    void init_() {

        View view = mInflater.inflate(R.layout.layout_newpost_photos, this, true);
        text_count=view.findViewById(R.id.text_count);
        photopicker_top_bar=view.findViewById(R.id.photopicker_top_bar);
        photo1=view.findViewById(R.id.photo_1);
        photo2=view.findViewById(R.id.photo_2);
        photo3=view.findViewById(R.id.photo_3);
        photo4=view.findViewById(R.id.photo_4);
        ArrayList<View> views=new ArrayList<>();
        views.add(photo1);
        views.add(photo2);
        views.add(photo3);
        views.add(photo4);
        TypedArray styledAttrs =getContext().obtainStyledAttributes(attrs, R.styleable.PhotosView);
       // The slot count defaults to 4.
       int count= styledAttrs.getInt(R.styleable.PhotosView_photos_count,4);
       boolean enable_picker= styledAttrs.getBoolean(R.styleable.PhotosView_photos_show_picker_bar,true);
        if(!enable_picker){
            photopicker_top_bar.setVisibility(GONE);
        }else{
            photopicker_top_bar.setVisibility(VISIBLE);

        }
        // Slots at index count or above are hidden, but bitmaps keeps four entries and update_ui
        // still walks all of them; with count 2, photo_3 and photo_4 are hidden.
        for (int i=0;i<4;i++){
            if(i>count-1){
                views.get(i).setVisibility(GONE);
            }else{
                views.get(i).setVisibility(VISIBLE);

            }

        }
        // Draws every slot empty and shows 0/4 before any photo is set.
        update_ui();
        styledAttrs.recycle();
    }
    void update_ui(){
        View slots[]={photo1,photo2,photo3,photo4};
        images_count=0;
        // bitmaps.length must not exceed the four slot views in slots.
        for (int i=0;i<bitmaps.length;i++){
            ImageView image= (ImageView) slots[i].findViewById(R.id.image);
            Button btn_add= (Button) slots[i].findViewById(R.id.btn_add);
            Button btn_delete= (Button) slots[i].findViewById(R.id.btn_delete);
            // Final copy of i so the click listeners below capture this slot's index.
            int k=i;
            if(bitmaps[i]==null){
                image.setImageBitmap(null);
                btn_add.setVisibility(VISIBLE);
                btn_delete.setVisibility(GONE);
                // Removes the viewer listener left over from when this slot held a photo.
                image.setOnClickListener(null);
                btn_add.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SelectPhoto(k);

                    }
                });

            }else{
                image.setImageBitmap(bitmaps[i]);
                image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        show_image(k);
                        
                    }
                });
                btn_add.setVisibility(GONE);
                btn_delete.setVisibility(VISIBLE);
                images_count++;
                btn_delete.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        delete_photo(k);

                    }
                });
            }

            
        }
        // With two filled slots the text reads 2/4.
        text_count.setText(images_count+"/"+images_lenght);

    }

    /**
     * Opens the viewer on the single bitmap of slot k, starting at index 0; it needs the Activity
     * given to init.
     */
    void show_image(int k) {
        StfalconImageViewer.Builder<Bitmap> builder = new StfalconImageViewer.Builder<>(activity, new Bitmap[] {bitmaps[k] }, new ImageLoader<Bitmap>() {
            @Override
            public void loadImage(ImageView imageView, Bitmap image) {
                imageView.setImageBitmap(image);
            }

        }).withHiddenStatusBar(false).withStartPosition(0);
        builder.show();




    }

    /**
     * Must run before any add or view tap; only the Activity is kept, title is not stored.
     */
    public void init( Activity activity, String title) {
        this.activity = activity;

    }

    /**
     * Clearing the slot and redrawing brings its add button back and lowers the count by one.
     */
    void delete_photo(int position){
        bitmaps[position]=null;
        update_ui();

    }

    /**
     * The result goes to the Activity's onActivityResult, which must forward it to onResult. While
     * a pick is pending, further taps only show a wait toast.
     */
    void  SelectPhoto (int position){
        if(picking){
            Toasty.normal(activity, "please wait...").show();
            return;
        }
        picking=true;
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        activity.startActivityForResult(Intent.createChooser(i, "Select pet photo"),CODES[position]+code_off);
    }


    /**
     * picking is cleared for any request code, then the slot whose shifted code matches is filled.
     * A canceled pick with no data leaves the slot unchanged, and a load or scale failure is
     * logged with the slot left as it was.
     */
    public void onResult(int requestCode, int resultCode, Intent intent) {
        picking=false;
        for (int i=0;i<CODES.length;i++){
            if (requestCode == CODES[i]+ code_off) {
                if (intent != null && intent.getData() != null) {
                    Uri uri = intent.getData();
                    try {
                        Bitmap bm = ExifUtils.getRotatedBitmap(activity, uri);
                        bitmaps[i]=getResizedBitmap(bm, max_size);
                        update_ui();
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                        Log.e("io" ,e.getMessage());
                    }

                }

            }
        }

    }





    /**
     * Keeps the aspect ratio and sets the longer side to maxSize, scaling up as well as down. With
     * 1600 by 1200 and 800 the ratio is 1.333, giving 800 by 600. A square or portrait image fixes
     * the height instead: 1000 by 2000 gives 400 by 800.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float)width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }
    /**
     * Uses JPEG quality 80.
     */
    public byte[] bitmap_to_bytes(Bitmap bitmap) {
        return bitmap_to_bytes(bitmap, 80);

    }

    /**
     * Encodes the bitmap as JPEG in memory; Bitmap.compress takes quality from 0 to 100.
     */
    public byte[] bitmap_to_bytes(Bitmap bitmap, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        return stream.toByteArray();
    }

    /**
     * Saves bm as JPEG at quality 50 under a folder on external storage named from id, then
     * registers the file with MediaStore using its file name as title and description. IO errors
     * are logged and not rethrown.
     */
    void write_image(String id, Bitmap bm)   {
        String path = Environment.getExternalStorageDirectory().toString();
        OutputStream fOut = null;
        File file = new File(path+"/Adoptini/", id+"_image"+".jpeg");
        // Creates the folder on the first save.
        if (!file.getParentFile().exists())
            file.getParentFile().mkdirs();

        try {
            fOut = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.JPEG, 50, fOut);
            fOut.flush();
            fOut.close();
            MediaStore.Images.Media.insertImage(activity.getContentResolver(), file.getAbsolutePath(),
                    file.getName(), file.getName());



        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("FileNotFoundException" ,e.getMessage());

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("IOException" ,e.getMessage());

        }
    }




}
