/*
 * Shows the user's handle and a QR code that encodes the numeric id from the intent extras. The
 * profile picture is loaded with Picasso, cropped round, and handed to ProfileQR together with the
 * id. The progress view is hidden only once the code is set, so a failed load leaves it spinning
 * and toasts the error.
 */
package com.velbetra.adoptini;

import Extensions.CircleTransform;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import es.dmoral.toasty.Toasty;

public class ShareProfileActivity extends BaseActivity {
    String username, picture;
    int id;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_profile);

        Bundle b = getIntent().getExtras();
        username = b.getString("username");
        picture = b.getString("picture");
        id = b.getInt("id");



        Picasso.get().load(picture).transform(new CircleTransform()).into(target);

        TextView text_username =  findViewById(R.id.text_username);
        text_username.setText("@"+username);

        // Scanning is not offered; the button only shows a notice.
        findViewById(R.id.btn_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toasty.normal(ShareProfileActivity.this,getString(R.string.not_available_yet)).show();
            }
        });
    }

    /**
     * Kept in a field because Picasso holds targets weakly; a local target could be collected
     * before the image arrives.
     */
    Target target = new Target(){
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            ProfileQR p = new ProfileQR();
            ImageView qrcode =  findViewById(R.id.qrcode);
            qrcode.setImageBitmap(p.generateqrcode(ShareProfileActivity.this,id+"",bitmap));

            findViewById(R.id.progress).setVisibility(View.GONE);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            Toasty.normal(ShareProfileActivity.this,e.getMessage()).show();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

    };
}
