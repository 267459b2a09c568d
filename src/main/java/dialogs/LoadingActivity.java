package dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velbetra.adoptini.R;

import tools.Tools;

/**
 * Full-screen loading overlay controlled through static calls. Only the most recently created
 * instance is tracked, so show() and hide() act on one overlay at a time.
 */
public class LoadingActivity extends AppCompatActivity {

    TextView text_view;
    /**
     * Set in onCreate and cleared in onDestroy. Because show() starts the activity asynchronously,
     * update_text() does nothing until onCreate has run; a hide() before then is kept in hidden,
     * and onCreate closes the overlay at once.
     */
    static LoadingActivity instance = null;
    static boolean hidden = false;
    // ---------------------------- show
    public static void show (Context context, String text) {
        Intent intent = new Intent(context, LoadingActivity.class);
        intent.putExtra("text", text);
        hidden = false;
        context.startActivity(intent);
    }

    // ---------------------------- update_text
    public static void update_text (final String text) {
        final LoadingActivity shown = instance;
        if (shown == null) {
            return;
        }
        // setText must run on the UI thread, so callers on background threads can use this too.
        shown.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shown.text_view.setText(text);
            }
        });
    }

    // ---------------------------- hide
    public static void hide () {
        hidden = true;
        if (instance != null) {
            instance.finish();
            // No exit animation, matching the instant entry set in onCreate.
            instance.overridePendingTransition(0, 0);
        }
    }

    // ---------------------------- onCreate
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(0, 0);

        // hide title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // set theme
        setTheme(Tools.getThemeDialogFull());
        // The screen behind the overlay stays undimmed.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // set layout
        setContentView(R.layout.activity_loading);

        String text = getIntent().getExtras().getString("text");
        text_view = findViewById(R.id.text);
        text_view.setText(text);

        // hide the text view if the text is empty
        if (text.equals("")) {
            text_view.setVisibility(View.GONE);
        } else {
            text_view.setVisibility(View.VISIBLE);
        }

        // set instance
        instance = LoadingActivity.this;
        if (hidden) hide();
    }

    // ---------------------------- onDestroy
    protected void onDestroy() {
        super.onDestroy();

        // After this, hide() and update_text() become no-ops, and the static field no longer holds
        // the destroyed activity. An overlay shown since then keeps its own instance.
        if (instance == this) instance = null;
    }

    // ---------------------------- onBackPressed
    @Override
    public void onBackPressed() {
        // nothing here
    }
}
