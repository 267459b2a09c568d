/*
 * Shows the user's favourite posts by hosting a MainFragment set up for favourites, with no tabs,
 * an empty request body and the posts_favourites endpoint as its search URL.
 */
package com.velbetra.adoptini;

import Fragments.MainFragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

public class FavouritesPostsActivity extends BaseActivity {
    TextView text_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourites_posts);

        text_title = (TextView) findViewById(R.id.text_title);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Bundle extras = getIntent().getExtras();

        JSONObject posts_request = new JSONObject();
        String new_search_url = Network.host + "/cats/posts_favourites";

        // These fields are set on the instance before the transaction commits. The empty-list
        // message joins two strings on separate lines.
        MainFragment fragment = MainFragment.newInstance(null);
        fragment.is_main = false;
        fragment.is_favs = true;
        fragment.hide_tabs = true;
        fragment.custom_json_object = posts_request;
        fragment.custom_search_url = new_search_url;
        fragment.title = "";
        fragment.nothing_found_value = getString(R.string.no_favs) + "\n" + getString(R.string.find_pets_you_like);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_posts, fragment, "frag").commit();
    }
}
