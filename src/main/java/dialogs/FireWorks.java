/*
 * Overlays a burst of tinted copies of a drawable on an Activity's window; they rise up the screen
 * and fade out, and then the overlay is removed. show inflates the fireworks layout into the
 * window's root view, stores the drawable, tint and size, and posts start. start creates number
 * images with random positions, scales and speeds, and schedules finish_ for when the slowest one
 * ends. Static last_spawn and first_spawn are shared by all instances, and any show within 500 ms
 * of the previous accepted one does nothing. The Activity constructor must be used before show,
 * since show reads context.
 */
package dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velbetra.adoptini.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import tools.Tools;

public class FireWorks {
    public boolean rotate;
    public static ArrayList<FireWorks> instances = new ArrayList<FireWorks>();
    int index, width, height, color, drawable, size_dp;
    View popupView;
    Activity context;
    PopupWindow popupWindow;
    TextView text_title;
    TextView text_description;
    RelativeLayout container;
    int number = 20;
    ArrayList<ImageView> images = new ArrayList<>();ArrayList<Float> imagesSpeed = new ArrayList<>();ArrayList<Integer> imagesPoses = new ArrayList<>();
    ArrayList<Boolean> skip = new ArrayList<>(); int skips = 0;
    ViewGroup rootLayout;
    ProgressBar loading_indicator;
    /**
     * Time of the last accepted show, shared by all instances; first_spawn below records whether
     * one has happened yet.
     */
    public static Long last_spawn;
    public static boolean first_spawn;

    public FireWorks(){

    }
    public FireWorks(Activity context) {
        this.context = context;
    }

    public void show(int drawable, int color, int size_dp) {
        Log.e("FireWorks", "new");
        //check if there was a recently spawn
        Long now =  new Date().getTime();

        // A call within 500 ms of the last accepted one returns before anything is inflated.
        // first_spawn keeps the very first call from reading last_spawn while it is still null.
        if (first_spawn){
            if (now - last_spawn < 500){
                return;
            }
        }

        first_spawn = true;
        last_spawn = now;

        rootLayout = (ViewGroup) context.getWindow().getDecorView().getRootView();
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a root passed, inflate attaches the layout to rootLayout and returns that root.
        // popupView is therefore the window root, and its size becomes width and height.
        popupView = layoutInflater.inflate(R.layout.layout_fireworks, rootLayout);

        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        height = popupView.getHeight();
        width = popupView.getWidth();

        container = (RelativeLayout) popupView.findViewById(R.id.fireworks_container);
        this.drawable = drawable;this.color = color;
        this.size_dp = size_dp;

        // start runs later on the UI thread rather than inside show.
        container.post(new Runnable() {
            @Override
            public void run() {
                index = rootLayout.getChildCount() - 1;
                start();
            }
        });
    }

    void start(){
        images.clear();

        int size = Tools.DpToPx(context, size_dp);

        // Tracks the shortest and longest durations; only longest is used, to time finish_.
        int fastest = 100000, longest = 0;

        int color = this.color;

        container.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        for (int i = 0; i < number; i++){
            int random_multi = 200;
            int speed_mod = 800;

            final ImageView newImg = new ImageView(context);
            newImg.setLayoutParams(new FrameLayout.LayoutParams(size, size));
            newImg.setImageResource(drawable);
            newImg.setScaleType(ImageView.ScaleType.FIT_XY);
            newImg.setColorFilter(color);

            container.addView(newImg);

            // Each image starts between size and 3 * size pixels below its reference point.
            int random_pos = randomInt(0,size* 2) + size;

            imagesPoses.add(random_pos);
            newImg.setTranslationY(random_pos); // 0 is used for position as reference
            newImg.setTranslationX(randomInt(size, width - size)); // 0 is used for position as reference


            // scale is 0.8, 0.9 or 1.0.
            float scale = (float)randomInt(8,10)/10;
            newImg.setScaleX(scale);
            newImg.setScaleY(scale);

            // Smaller images rise more slowly. Scale 1.0 gives 200 times 8 to 12, so 1600 to 2400
            // ms, while smaller scales add roughly 80 or 160 to the 200 before the multiply.
            int speed = (int)((Math.floor((1 - scale) * speed_mod)+(random_multi)) * randomInt(8,12));

            if (speed > longest) longest = speed;
            if (speed < fastest) fastest = speed;

            imagesSpeed.add((float)speed);
            images.add(newImg);
            skip.add(false);

            // The target lies height plus 2 * size above the reference point, so each image leaves
            // the view by the end of its duration.
            newImg.animate()
                    .translationY(-height - size * 2) // position after animation
                    .setDuration(speed)
                    .start();

            if (rotate){
                newImg.animate()
                        .rotationY(900)
                        .setDuration(speed)
                        .start();
            }

            // The fade starts halfway through the rise and lasts 500 ms; fill-after keeps the
            // image invisible afterwards.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.0F);
                    alpha.setDuration(500);
                    alpha.setRepeatCount(0);
                    alpha.setFillAfter(true);
                    newImg.startAnimation(alpha);
                }
            }, speed/2);
        }

        // longest is the slowest image's duration, so the overlay is removed only after every rise
        // has ended.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {finish_(true);}
        }, longest);
    }

    /**
     * Fades every image over 1000 ms; start must already have filled images with number entries.
     */
    void vanish(){
        for (int i = 0; i < number; i++){
            final ImageView image = images.get(i);

            AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.0F);
            alpha.setDuration(1000);
            alpha.setRepeatCount(0);
            image.startAnimation(alpha);
        }
    }

    boolean finishing = false;
    /**
     * Runs at most once per instance. With instant false it waits 500 ms, fades the container over
     * 1000 ms, then removes it 1000 ms later; with true it removes it at once.
     */
    public void finish_(boolean instant){
        if (finishing) return;
        finishing = true;

        if (instant == false){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    container.animate()
                            .alpha(0)
                            .setDuration(1000)
                            .start();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hide();
                        }
                    }, 1000);
                }
            }, 500);
        }else hide();
    }

    /**
     * Both bounds are included: randomInt(8, 10) returns 8, 9 or 10. max must be at least min, or
     * nextInt throws.
     */
    int randomInt(int min, int max){
        int range = (max - min) + 1;
        return new Random().nextInt(range) + min;
    }

    public void hide(){
        // Removes the container's parent view from rootLayout.
        rootLayout.removeView((View) container.getParent());
    }
}
