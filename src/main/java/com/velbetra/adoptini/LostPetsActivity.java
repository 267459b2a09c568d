/*
 * Shows lost-pet posts by embedding MainFragment in frame_posts and pointing it at the
 * posts_search endpoint with a get_lost flag instead of its default feed.
 */
package com.velbetra.adoptini;

import Fragments.MainFragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class LostPetsActivity extends BaseActivity {

    TextView text_title;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lost_pets);

        text_title = findViewById(R.id.text_title);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        getIntent().getExtras();

        // Search body for the fragment; if put fails the error is only printed and the fragment
        // gets an empty object.
        JSONObject json_fields = new JSONObject();
        try {
            json_fields.put("get_lost", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = Network.host + "/cats/posts_search";

        // All fields are set before the transaction is committed, so the fragment has them when it
        // starts; is_main and is_favs false with hide_tabs true keep it out of its main and
        // favourites modes.
        MainFragment fragment = MainFragment.newInstance(null);
        fragment.is_main = false;
        fragment.is_favs = false;
        fragment.hide_tabs = true;
        fragment.custom_json_object = json_fields;
        fragment.custom_search_url = url;
        fragment.title = "";
        fragment.nothing_found_value = getString(R.string.No_posts_found);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_posts, fragment, "frag").commit();
    }


}
