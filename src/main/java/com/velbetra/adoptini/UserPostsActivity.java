/*
 * Shows one user's posts by building a JSON request that carries the profile id from the launching
 * intent and handing it, with the posts-search URL, to an embedded MainFragment set up as a
 * non-main list without tabs or admin tools. The header puts the label before the name in Arabic
 * and after it otherwise.
 */
package com.velbetra.adoptini;

import Fragments.MainFragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPostsActivity extends BaseActivity {

    int id;
    String name;

    TextView text_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_posts);

        text_title = findViewById(R.id.text_title);

        // The launching intent must carry extras, and getExtras() is dereferenced directly; a
        // missing "id" reads as 0 and a missing "name" as null.
        Bundle intent_extras = getIntent().getExtras();
        id = intent_extras.getInt("id");
        name = intent_extras.getString("name");
        // In Arabic the title is label, space, name; otherwise the name comes first with no
        // separator before the label.
        if(Settings.getLanguage().equals("ar"))
            text_title.setText(getString(R.string.Posts_from)+" "+name);
        else
            text_title.setText(name+getString(R.string.Posts_from));

        // The request flags get_user_posts=1 and names the profile, and is given to the fragment
        // below as its custom request object.
        JSONObject json_object = new JSONObject();
        try {
            json_object.put("get_user_posts", 1);
            json_object.put("profile_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String search_url = Network.host + "/cats/posts_search";

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // All fields are set before the transaction is committed, so the fragment has them by the
        // time it is attached to frame_posts.
        MainFragment fragment = MainFragment.newInstance(null);
        fragment.is_main = false;
        fragment.hide_tabs = true;
        fragment.custom_json_object = json_object;
        fragment.custom_search_url = search_url;
        fragment.title = "";
        fragment.nothing_found_value = getString(R.string.No_posts_found);
        fragment.show_admin_tools = false;
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_posts, fragment, "frag").commit();
    }

}
