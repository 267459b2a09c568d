/*
 * Shows the activity_overlay layout. The static bitmap is shared by every instance and is neither
 * read nor set in this class.
 */
package com.velbetra.adoptini;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class OverlayActivity extends AppCompatActivity {
    public static Bitmap bitmap ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overlay);
    }
}
