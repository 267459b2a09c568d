/*
 * Shows a picker list inside a card that slides up from the bottom of a full-screen activity.
 * show() stores a Pickerview_params in a static field, then starts the activity for result with
 * CODE_RESULt. onCreate sets the title and hides the card. After 100 ms, init() fills the list;
 * after another 100 ms the card slides in over 300 ms; after 300 ms more, back and taps on the
 * space view can close it. Static listeners are called in onDestroy according to the click flags,
 * and the static options are reset there.
 */
package dialogs;

import pelnetra.adapter_list_pickerview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import classes.Pickerview_params;

import com.velbetra.adoptini.R;

import tools.Tools;

public class BottomPickerActivity extends AppCompatActivity {

    /**
     * Request code given to startActivityForResult by show(), for callers to match in
     * onActivityResult.
     */
    public static int
            CODE_RESULt = 8765456;

    /**
     * Reads the default display's size into a new Point, with x as width and y as height in
     * pixels.
     */
    public static Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * -1 means no icon; onDestroy puts it back to -1 after each picker.
     */
    public static int icon_res = -1;

    /**
     * Static, so only one pair is pending at a time; onDestroy calls them with a null view.
     */
    public static View.OnClickListener
            listner_ok = null,
            listener_cancel = null;

    public static boolean
            has_cancel = false,
            has_ok = false,
            dismiss_is_cancel = false;

    CardView card;
    FrameLayout space;
    ListView list_view;
    TextView text_title;
    public String
            title,
            Desc,
            ok_text,
            cancel_text;

    /**
     * onCreate and init read this directly, so the activity has to be started through show(),
     * which sets it.
     */
    static Pickerview_params params;

    public interface Listener {
        void onItemClick(String text, int index);
    }

    /**
     * The context is cast to Activity, so passing any other kind of Context throws
     * ClassCastException.
     */
    public static void show(Context context, Pickerview_params params){
        Activity activity = (Activity) context;
        Intent intent = new Intent(context, BottomPickerActivity.class);
        BottomPickerActivity.params = params;
        activity.startActivityForResult(intent, CODE_RESULt);
    }

    /**
     * loaded stays false until the slide-in finishes, so back presses are ignored during the
     * animation.
     */
    boolean
            ok_clicked, cancel_clicked,
            loaded=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(Tools.getThemeDialogFull());
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setContentView(R.layout.activity_bottom_picker);

        ok_clicked = false;

        card = findViewById(R.id.card);
        space = findViewById(R.id.space);
        list_view = findViewById(R.id.list_view);
        text_title = findViewById(R.id.text_title);

        text_title.setText(params.title);

        // Kept invisible until init() can measure and place it off-screen, so it never shows at
        // rest before sliding in.
        card.setVisibility(View.INVISIBLE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }, 100);

    }

    @Override
    public void onBackPressed() {
        if (!loaded)
            return;
        super.onBackPressed();
    }

    void init(){
        adapter_list_pickerview adapter = new adapter_list_pickerview(this, 0, params);
        list_view.setAdapter(adapter);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // slide the card up from below its own height
                card.setVisibility(View.VISIBLE);
                // Read after two delays so the card has been laid out. Offsetting it by its own
                // height puts it just below its final spot, and animating to 0 over 300 ms slides
                // it in.
                int card_h = card.getHeight();
                card.setTranslationY(card_h);
                card.animate().translationY(0).setDuration(300).start();

                // This 300 ms wait matches the animation length, so taps on the space view and
                // back presses can't close the picker partway through the slide.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loaded = true;

                        space.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
                    }
                }, 300);

            }
        }, 100);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // OK takes precedence over cancel, and dismiss_is_cancel applies only when neither button
        // flag is set.
        if (ok_clicked && listner_ok != null)
            listner_ok.onClick(null);
        else if (cancel_clicked && listener_cancel != null)
            listener_cancel.onClick(null);
        else if (dismiss_is_cancel && listener_cancel != null)
            listener_cancel.onClick(null);
        // The one-shot options go back to their defaults, so the next picker starts clean unless
        // its caller sets them again.
        has_cancel = false;
        has_ok = false;
        icon_res = -1;
        dismiss_is_cancel = false;
    }

    /**
     * Passing 0, 0 removes the exit animation, so the screen closes at once.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
