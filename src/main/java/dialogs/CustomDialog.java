/*
 * Shows a modal dialog as its own activity, with a title, a description, an OK button, an optional
 * cancel button, and an optional icon or Lottie animation. show() passes the texts as intent
 * extras but the listeners through static fields. Callers set the other statics (icon, animation,
 * HTML flag, gravity, cancel options) before calling show(). The buttons only set a flag and
 * finish, and onDestroy calls the listener that matches, then resets the statics. Back presses and
 * outside touches don't close it, so only the buttons do.
 */
package dialogs;

import CustomViews.RoundBtnView;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.velbetra.adoptini.BaseActivity;
import com.velbetra.adoptini.R;

import tools.Tools;

public class CustomDialog extends BaseActivity {

    public static CustomDialog instance;

    /**
     * onCreate reads the static options, so set them before this call. These listeners replace any
     * earlier ones still stored.
     */
    public static void show(Context context, String title, String desc, String ok_text,
                             View.OnClickListener func_ok,
                             String cancel_text,
                             View.OnClickListener func_cancel){
        Intent intent = new Intent(context, CustomDialog.class);
        intent.putExtra("title", title);
        intent.putExtra("Desc", desc);
        intent.putExtra("ok_text", ok_text);
        intent.putExtra("cancel_text", cancel_text);
        listner_ok = func_ok;
        listener_cancel = func_cancel;
        Log.e("newdialogue","startActivity");
        context.startActivity(intent);
    }

    /**
     * A raw resource id, used only when icon_res is not positive; -1 means none.
     */
    public static int lottie_animation = -1;

    public static int icon_res = -1;

    /**
     * Both are one-shot: onCreate applies them and resets them straight away. For example,
     * desc_gravity = Gravity.CENTER (17) is applied and then set back to -1.
     */
    public static boolean desc_isHtml = false;
    public static int desc_gravity = -1;

    public static boolean
            has_cancel = false,
            has_ok = false,
            dismiss_is_cancel = false;

    public static View.OnClickListener
            listner_ok = null,
            listener_cancel = null;

    /**
     * instance refers to the most recently constructed dialog until that one is destroyed.
     */
    public CustomDialog(){
        instance = this;
    }

    LottieAnimationView
            LottieAnimationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("newdialogue","new instance");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Tools.SetThemeDialog(this);
        setContentView(R.layout.activity_custom_dialog);
        // Together with the empty onBackPressed, this leaves the two buttons as the only way to
        // close the dialog.
        setFinishOnTouchOutside(false);

        ok_clicked = false;

        // Missing extras come back as null, and the "" + text used for the button labels turns a
        // null into the visible string "null".
        String
                title   = getIntent().getStringExtra("title"),
                Desc = getIntent().getStringExtra("Desc"),
                ok_text = getIntent().getStringExtra("ok_text"),
                cancel_text = getIntent().getStringExtra("cancel_text");

        TextView text_head = findViewById(R.id.title);
        text_head.setText(title);

        TextView text_desc = findViewById(R.id.description);

        if (desc_isHtml) {
            text_desc.setText(Html.fromHtml(Desc));
            desc_isHtml = false;
        }
        else
            text_desc.setText(Desc);

        if (desc_gravity > 0) {
            text_desc.setGravity(desc_gravity);
            desc_gravity = -1;
        }

        RoundBtnView btn_ok = findViewById(R.id.btn_ok);
        btn_ok.setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ok_clicked = true;
                finish();
            }
        });
        btn_ok.setText(""+ok_text);

        RoundBtnView btn_cancel = findViewById(R.id.btn_cancel);
        // The cancel button is always wired, but it stays hidden unless has_cancel was set before
        // show().
        if (!has_cancel)
            btn_cancel.setVisibility(View.GONE);
        btn_cancel.setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel_clicked = true;
                finish();
            }
        });
        btn_cancel.setText(""+cancel_text);

        FrameLayout frame_top = findViewById(R.id.top);
        ImageView img_icon = findViewById(R.id.icon);
        LottieAnimationView = findViewById(R.id.lottieAnimationView);
        img_icon.setVisibility(View.GONE);
        LottieAnimationView.setVisibility(View.GONE);

        // An icon takes precedence over an animation. With icon_res -1 and a positive
        // lottie_animation, only the animation is shown, and with neither, the whole top frame is
        // hidden.
        if (icon_res > 0) {
            frame_top.setVisibility(View.VISIBLE);
            img_icon.setImageResource(icon_res);
            img_icon.setVisibility(View.VISIBLE);
        }
        else if (lottie_animation > 0) {
            frame_top.setVisibility(View.VISIBLE);
            LottieAnimationView.setAnimation(lottie_animation);
            LottieAnimationView.setVisibility(View.VISIBLE);
        }
        else
            frame_top.setVisibility(View.GONE);


    }

    /**
     * Set by the buttons just before finish(), and read in onDestroy to choose which listener to
     * call.
     */
    boolean
            ok_clicked, cancel_clicked;

    // the back button does not close the dialog
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Listeners run after the activity is torn down and get a null view. OK comes first, then
        // cancel, then dismiss_is_cancel.
        if (ok_clicked && listner_ok != null)
            listner_ok.onClick(null);
        else if (cancel_clicked && listener_cancel != null)
            listener_cancel.onClick(null);
        else if (dismiss_is_cancel && listener_cancel != null)
            listener_cancel.onClick(null);
        has_cancel = false;
        has_ok = false;
        icon_res = -1;
        lottie_animation = -1;
        dismiss_is_cancel = false;
        // The check keeps a newer dialog, already constructed, from having its instance reference
        // cleared by an older one that is being destroyed.
        if (instance == this) instance = null;

    }

    /**
     * Passing 0, 0 removes the exit animation, so the dialog disappears at once.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
