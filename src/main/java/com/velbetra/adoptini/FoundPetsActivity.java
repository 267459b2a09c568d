/*
 * Hosts a MainFragment configured to list found-pet posts: the request body carries a get_found
 * flag and is sent to the posts_search endpoint, tabs are hidden, and the screen is neither the
 * main feed nor favourites. The fragment is given a no-posts message, and the back button closes
 * the activity.
 */
package com.velbetra.adoptini;

import Fragments.MainFragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class FoundPetsActivity extends BaseActivity {

    TextView text_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_found_pets);

        text_title = (TextView)findViewById(R.id.text_title);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Bundle extras = getIntent().getExtras();

        JSONObject obj = new JSONObject();

        try {
            obj.put("get_found", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String qurl = Network.host + "/cats/posts_search";
        // All options are assigned to the new fragment instance before the transaction commits it
        // into frame_posts.
        MainFragment fragment = MainFragment.newInstance(null);
        fragment.is_main = false;
        fragment.is_favs = false;
        fragment.hide_tabs = true;
        fragment.custom_json_object = obj;
        fragment.custom_search_url = qurl;
        fragment.title = "";
        fragment.nothing_found_value = getString(R.string.No_posts_found);

        getSupportFragmentManager().beginTransaction().replace(R.id.frame_posts, fragment, "frag").commit();

    }
}
