package com.velbetra.adoptini;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The about screen, and the links to the store page, the feedback mail and the terms and privacy
 * pages of the site.
 */
public class AboutActivity extends BaseActivity {

    public static String store_url = "https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID;
    public static String feedback_mail = "feedback@jobboard.example";

    public static void show(Activity activity) {
        Intent intent = new Intent(activity, AboutActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView text_version = findViewById(R.id.text_version);
        text_version.setText(getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);
    }

    /**
     * Opens the store app on the app's page. Without a store app the page opens in the browser.
     */
    public static void open_store(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(store_url)));
        }
    }

    public static void share_app(Activity activity) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, store_url);
        activity.startActivity(Intent.createChooser(sharingIntent, null));
    }

    public static void sendMail(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + feedback_mail));
        activity.startActivity(intent);
    }

    public static void open_terms(Context context) {
        open_page(context, Network.host + "/terms");
    }

    public static void open_privacy(Context context) {
        open_page(context, Network.host + "/privacy");
    }

    /**
     * A context that is not an Activity can only start the browser in a new task.
     */
    static void open_page(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
