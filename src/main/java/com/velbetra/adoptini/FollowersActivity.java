/*
 * Shows a paged list of users, either those following the current user or those the user follows,
 * depending on which intent extra is present. Two adapters are joined in a ConcatAdapter: the
 * first holds fetched users and the second holds at most one placeholder row, either a loading row
 * or a failed-load row. load() posts the page number and mode to the server, and its callbacks
 * either append users and advance the page or mark the list as finished. Scrolling onto the row
 * after the last user, or pulling to refresh, calls load(); the loading flag allows only one
 * request at a time.
 */
package com.velbetra.adoptini;

import adapters.adapter_followers;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowersActivity extends BaseActivity {

    TextView title, description;
    Context context;
    /**
     * Only the presence of each key is checked, never its value; when get_followers is false the
     * screen runs in following mode whether or not get_following was passed.
     */
    boolean get_followers = false, get_following = false;
    adapter_followers adapter_users, adapter_users_loading;
    ArrayList<User> users = new ArrayList<>();
    ArrayList<User> users_loading = new ArrayList<>();
    RecyclerView recyclerView;

    ConcatAdapter merged_adapter;

    /**
     * Default page size, replaced by the server's "limit" on every successful response and used
     * there to detect the last page.
     */
    int limit = 8;
    int records = 0;
    boolean loading = false;
    int page = 0;
    /**
     * Turns false once a page shorter than limit arrives, and is set back to true only by a page-0
     * load.
     */
    boolean can_load_more = true;

    Network.Post post;
    SwipeRefreshLayout SwipeRefreshLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followers);

        get_followers = getIntent().getExtras().containsKey("get_followers");
        get_following = getIntent().getExtras().containsKey("get_following");

        title = (TextView) findViewById(R.id.title);
        description = (TextView) findViewById(R.id.description);

        if (get_followers){
            title.setText(getString(R.string.Followers));
            description.setText(getString(R.string.Users_that_are_following_you));
        }else{
            title.setText(getString(R.string.Following));
            description.setText(getString(R.string.Users_you_are_following));
        }

        context = this;

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        SwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.SwipeRefreshLayout);
        SwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {

                // A pull during a request is ignored, and its spinner stopped. Resetting page to 0
                // makes load() clear the list and start over.
                if (loading){
                    SwipeRefreshLayout.setRefreshing(false);
                    return;
                }

                page = 0;
                hide_loading_users();

                SwipeRefreshLayout.setRefreshing(false);
                // Refresh stays disabled until the request's onTaskEnd re-enables it, so a second
                // pull cannot start while the reload runs.
                SwipeRefreshLayout.setEnabled(false);

                load();
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));

        users = new ArrayList<User>();
        users_loading = new ArrayList<User>();

        adapter_users = new adapter_followers(context, users);
        adapter_users.followersActivity = FollowersActivity.this;

        adapter_users_loading = new adapter_followers(context, users_loading);
        adapter_users_loading.followersActivity = FollowersActivity.this;

        // The mode flag is set only on the adapter for real users; the placeholder adapter never
        // receives it.
        adapter_users.get_followers = this.get_followers;

        // User rows come first and the placeholder row follows, so position users.size() in the
        // merged list is the loading or failed row.
        merged_adapter = new ConcatAdapter(adapter_users, adapter_users_loading);
        recyclerView.setAdapter(merged_adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager)recyclerView.getLayoutManager();

                // findLastVisibleItemPositions writes one entry per span; with the single span
                // used here only index 0 is filled, so index 1 stays -1 and the fallback below
                // reads index 0.
                int[] lastVisibleItem = {-1, -1};
                layoutManager.findLastVisibleItemPositions(lastVisibleItem);

                int lastitem = lastVisibleItem[1];

                if (lastitem == -1){
                    lastitem = lastVisibleItem[0];
                }

                // With 8 users at positions 0 to 7, the placeholder sits at 8; once position 8
                // becomes visible the next page is requested. The loading row from page 0 is kept
                // while more pages remain, which is what makes this position reachable.
                if (lastitem > -1 && lastitem >= users.size()) {
                    // Last item reached: load the next page
                    if (can_load_more && !loading){
                        load();
                    }
                }
            }
        });


        load();
    }

    /**
     * Clearing before adding keeps the placeholder list at exactly one row, flagged as loading.
     */
    public void show_loading_users(){
        User u = new User();
        u.loading = true;
        users_loading.clear();
        users_loading.add(u);
        adapter_users_loading.notifyDataSetChanged();
    }

    void hide_loading_users(){
        users_loading.clear();
        adapter_users_loading.notifyDataSetChanged();
    }

    /**
     * Puts a failed-load row in the same single placeholder slot, replacing any loading row.
     */
    void show_failed_to_load(){
        User u = new User();
        u.faild_load = true;
        users_loading.clear();
        users_loading.add(u);
        adapter_users_loading.notifyDataSetChanged();
    }

    /**
     * Returns at once while a request is running. A page-0 call first cancels the previous
     * request, empties the list, re-allows paging and shows the loading row; every call then sends
     * the page number and mode, and the callbacks below update the list.
     */
    public void load(){

        if (loading){
            return;
        }

        if (page == 0){

            if (post != null){
                post.cancel(true);
            }

            users.clear();
            adapter_users.notifyDataSetChanged();
            can_load_more = true;
        }

        loading = true;

        // No request will be sent, so onTaskEnd will not run; the flag and the refresh gesture are
        // restored here instead.
        if (!can_load_more) {
            loading = false;
            SwipeRefreshLayout.setEnabled(true);
            return;
        }

        if (page == 0) {
            show_loading_users();
        }



        JSONObject send = new JSONObject();
        try {
            send.put("page", this.page);
            if (get_followers){
                send.put("get_followers", true);
            }else{
                send.put("get_following", true);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // onTaskEnd is the only place where loading is cleared and refresh re-enabled after a
        // request has been sent.
        post = new Network.Post(send, Network.host + "/cats/followers_search", new Network.onTaskEnd() {
            @Override
            public void onTaskEnd(String message) {
                SwipeRefreshLayout.setEnabled(true);
                loading = false;
            }

            @Override
            public void onSuccess(JSONObject data) {
                try {
                    String status = data.getString("status");
                    limit = data.getInt("limit");

                    records = data.getInt("records");

                    JSONArray posts = data.getJSONArray("data");

                    int originalsize = users.size();

                    for (int i = 0; i < posts.length(); i++) {
                        User post = new Gson().fromJson(posts.get(i).toString(), User.class);
                        post.checkContent();
                        post.loading = false;
                        users.add(post);
                    }

                    adapter_users.notifyDataSetChanged();

                    // With limit 8, a response of 5 users ends paging and removes the loading row;
                    // a response of 8 keeps the row and increments page, so the next load asks for
                    // the following page.
                    if (posts.length() < limit){
                        can_load_more = false;
                        hide_loading_users();

                        // An empty first page adds a single row flagged nothing_found to the user
                        // list itself, so users.size() becomes 1.
                        if (page == 0 && posts.length() == 0){
                            User post = new User();
                            post.nothing_found = true;
                            users.add(post);
                            adapter_users.notifyDataSetChanged();
                        }
                    }else{
                        page++;
                    }


                } catch (JSONException e) {
                    e.printStackTrace();

                    Log.e("error", e.getMessage());

                    // page is not incremented on a parse error, so a later load asks for the same
                    // page again.
                    show_failed_to_load();
                }
            }

            @Override
            public void onFailed(String error) {
               show_failed_to_load();
            }
        });



        post.usedelay = true;
        post.delay = 1000;
        post.execute();
    }
}
