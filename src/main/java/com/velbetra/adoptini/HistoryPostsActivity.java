/*
 * Hosts a MainFragment configured to list the user's post history from the posts_history endpoint,
 * with the is_history flag set and tabs hidden. Unlike the found-pets screen, it sends an empty
 * request object, so only the URL and the history flag set this list apart. The back button closes
 * the activity.
 */
package com.velbetra.adoptini;

import Fragments.MainFragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

public class HistoryPostsActivity extends BaseActivity {

    TextView text_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_posts);

        text_title = (TextView)findViewById(R.id.text_title);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Bundle extras = getIntent().getExtras();

        // Left empty on purpose: the posts_history URL alone selects the posts, with no filter
        // keys in the body.
        JSONObject obj = new JSONObject();

        String qurl = Network.host + "/cats/posts_history";
        MainFragment fragment = MainFragment.newInstance(null);
        fragment.is_main = false;
        fragment.is_favs = false;
        fragment.is_history = true;
        fragment.hide_tabs = true;
        fragment.custom_json_object = obj;
        fragment.custom_search_url = qurl;
        fragment.title = "";
        fragment.nothing_found_value = getString(R.string.No_posts_found);

        // Every option is assigned to the fragment before this commit places it into frame_posts.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_posts, fragment, "frag").commit();

    }
}
