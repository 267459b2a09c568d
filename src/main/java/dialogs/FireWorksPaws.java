/*
 * Pops a random number of tinted copies of a drawable onto an Activity's window at scattered
 * points, each growing from zero to its scale with a random tilt. show picks the count, applies a
 * 500 ms throttle through static fields shared by every instance, inflates the fireworks layout
 * into the window root and posts start. start computes the pixel size, calls generate_positions to
 * space the points apart around a reserved centre point, and puts one image on each point. Nothing
 * here schedules removal; finish_ or hide takes the overlay away.
 */
package dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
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

import com.velbetra.adoptini.Functions;
import com.velbetra.adoptini.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import tools.Tools;

public class FireWorksPaws {
    public boolean rotate;
    public static ArrayList<FireWorksPaws> instances = new ArrayList<FireWorksPaws>();
    int index, width, height, color, drawable, size_dp;
    View popupView;
    Activity context;
    PopupWindow popupWindow;
    TextView text_title;
    TextView text_description;
    RelativeLayout container;
    int number = 10;
    ArrayList<ImageView> images = new ArrayList<>();ArrayList<Float> imagesSpeed = new ArrayList<>();ArrayList<Integer> imagesPoses = new ArrayList<>();
    ArrayList<Boolean> skip = new ArrayList<>(); int skips = 0;
    ViewGroup rootLayout;
    ProgressBar loading_indicator;
    public static Long last_spawn;
    public static boolean first_spawn;
    Point poses[];
    int size;
    List<Point> poses_final = new ArrayList<Point>();
    boolean random_error = false;

    public FireWorksPaws(){

    }
    public FireWorksPaws(Activity context) {
        this.context = context;
    }

    public void show(int drawable, int color, int size_dp) {
        // The count, from 12 to 30 inclusive, is chosen before the throttle check, so even a call
        // that is turned away changes it.
        number = randomInt(12, 30);

        Log.e("FireWorks", "new");
        //check if there was a recently spawn
        Long now =  new Date().getTime();

        if (first_spawn){
            if (now - last_spawn < 500){
                return;
            }
        }

        first_spawn = true;
        last_spawn = now;

        rootLayout = (ViewGroup) context.getWindow().getDecorView().getRootView();
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(R.layout.layout_fireworks, rootLayout);

        container = (RelativeLayout) popupView.findViewById(R.id.fireworks_container);
        this.drawable = drawable;this.color = color;
        this.size_dp = size_dp;

        container.post(new Runnable() {
            @Override
            public void run() {
                index = rootLayout.getChildCount() - 1;
                start();
            }
        });
    }

    /**
     * Fills poses_final with number points, using popupView's size and the size field, so start
     * must set size first. x lies in [size, width - size] and y in [-(height - size), -size].
     * Points must be at least min_side / number + size apart. On a 1080 x 1920 view with 20 images
     * of size 100, that gap is 1080 / 20 + 100 = 154 px.
     */
    void generate_positions(){
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        height = popupView.getHeight();
        width = popupView.getWidth();

        poses = new Point[number];

        int min_side = height < width ? height : width;
        int minimum_distance = min_side / number + size;

        int minimum_distance_top = (int)Functions.dpToPx(context, 90);

        poses_final.clear();
        random_error = false;
        // The reserved point is index 0 and is checked against the larger 90 dp gap below.
        poses_final.add(new Point(width / 2, -height / 2)); // a void space to keep the middle spaceless

        for (int i = 0; i < number; i++){

            int y = -randomInt(size, height - size);
            int x = randomInt(size, width - size);

            Point pos_now = new Point(x,y);

            boolean found = true;

            // Draws a new candidate and restarts the check whenever it is too close to any
            // accepted point. Once randomInt has failed and set random_error, or after 1000
            // candidates when the screen has no room left, the loop stops and the current
            // candidate is taken as it is.
            int tries = 0;
            retry :
            while (found && random_error == false && tries++ < 1000) {

                //check if generated pos is too close to any existing one

                for (int o = 0; o < poses_final.size(); o++) {
                    // Index 0 is the reserved centre point, so it uses minimum_distance_top
                    // instead of the spacing between images.
                    if (distance(pos_now, poses_final.get(o)) < (o == 0 ? minimum_distance_top : minimum_distance)) {
                        //too close, try another position

                        y = -randomInt(size, height - size);
                        x = randomInt(size, width - size);

                        pos_now = new Point(x,y);

                        continue retry;
                    }
                }

                found = false;
            }
            //if not
            poses_final.add(pos_now);
        }

        // Dropping the reserved point leaves exactly number entries, so poses_final.get(i) in
        // start matches image i.
        poses_final.remove(0);
    }

    /**
     * Straight-line distance in pixels.
     */
    double distance(Point p1, Point p2) {
        double deltaX = p1.x - p2.x;
        double deltaY = p1.y - p2.y;

        return Math.hypot(deltaX, deltaY);
    }

    void start(){
        images.clear();

        // Must be set before generate_positions, which uses it for the margins and the spacing.
        size = Tools.DpToPx(context, size_dp);

        int color = this.color;

        generate_positions();

        container.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        for (int i = 0; i < number; i++){

            final ImageView newImg = new ImageView(context);
            newImg.setLayoutParams(new FrameLayout.LayoutParams(size, size));
            newImg.setImageResource(drawable);
            newImg.setScaleType(ImageView.ScaleType.FIT_XY);
            newImg.setColorFilter(color);

            container.addView(newImg);
            images.add(newImg);

            int random_pos_y = poses_final.get(i).y;
            int random_pos_x = poses_final.get(i).x;

            //assign random position
            newImg.setTranslationY(random_pos_y); // 0 is used for position as reference
            newImg.setTranslationX(random_pos_x); // 0 is used for position as reference

            //assign scale
            final float scale = (float)randomInt(8,10)/10;
            // Images start invisible at scale 0, and the delayed animation below grows them to
            // 0.8, 0.9 or 1.0.
            newImg.setScaleX(0);
            newImg.setScaleY(0);

            // Tilt between -44 and 44 degrees.
            newImg.setRotation(random_negative(45));

            //increase scale visibile
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Each image waits 0 to 25 ms and then grows over 50 to 300 ms.
                    int speed = randomInt(50,300);
                    newImg.animate().scaleY(scale).scaleX(scale).setDuration(speed).start();
                }
            }, randomInt(0,50)/2);
        }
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
     * 1000 ms and removes it 1000 ms later; with true it removes it at once.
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
     * Returns a value from -(val - 1) to val - 1. Zero is twice as likely as any other value,
     * since both signs map it to 0.
     */
    int random_negative(int val){
        Random rnd = new Random();
        return rnd.nextInt(val) * (rnd.nextBoolean() ? -1 : 1);
    }

    /**
     * Both bounds are included. When max is below min, for example on a view narrower than 2 *
     * size, nextInt throws. The error is logged, random_error is set and min + 1 is returned, and
     * random_error then ends the spacing loop in generate_positions.
     */
    int randomInt(int min, int max){
        int range = 0;
        try {
            range = (max - min) + 1;
            int result = new Random().nextInt(range);
            return result + min;
        } catch (Exception e) {
            Log.e("randomInt_error", e.getMessage());
            random_error = true;
            return min + 1;
        }
    }

    public void hide(){
        // Removes the container's parent view from rootLayout.
        rootLayout.removeView((View) container.getParent());
    }
}
