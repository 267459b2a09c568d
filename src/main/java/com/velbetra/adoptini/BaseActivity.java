package com.velbetra.adoptini;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Base of the app's screens. Each one is created in the stored language and theme, so a screen
 * that is recreated after a change in SettingsActivity shows it. No window decor is installed
 * here, so the dialog screens can still call requestWindowFeature after super.onCreate.
 */
public class BaseActivity extends AppCompatActivity {

    protected Context context = this;

    /**
     * Settings.setLanguage only updates the Application's resources, which new activities do not
     * inherit, so the stored language is laid over each activity's own configuration.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Configuration conf = new Configuration();
        conf.setLocale(new Locale(Settings.getLanguage()));
        super.attachBaseContext(newBase.createConfigurationContext(conf));
    }

    /**
     * The theme must be set before super.onCreate, where AppCompat reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Settings.getTheme());
        super.onCreate(savedInstanceState);
    }
}
