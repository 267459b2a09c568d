/*
 * Lists users from the /cats/trusted_search endpoint page by page. The RecyclerView shows a
 * ConcatAdapter of the fetched users followed by a footer list that holds at most one placeholder
 * row, either a loading or a failed-load User. Scrolling until the footer is visible calls load,
 * which posts the current page; a full page advances page, a shorter one stops further loads, and
 * swipe-to-refresh restarts at page 0. The loading, page and can_load_more fields are shared by
 * the scroll listener, the refresh listener and the network callbacks.
 */
package com.velbetra.adoptini;

import adapters.adapter_trusted;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrustedActivity extends AppCompatActivity  {
    RecyclerView recyclerView;

    adapter_trusted adapter_users,adapter_users_loading;
    ArrayList<User> users = new ArrayList<>();
    ArrayList<User> users_loading = new ArrayList<>();


    TextView title,description;
    SwipeRefreshLayout SwipeRefreshLayout;
    ConcatAdapter merged_adapter;
    Network.Post post;

    /**
     * Page size; the server's limit replaces this after each response, and a page shorter than it
     * ends paging.
     */
    int limit = 8;
    int records = 0;

    /**
     * True from the start of a request until onTaskEnd; it keeps requests from overlapping.
     */
    boolean loading = false;
    int page = 0;
    boolean can_load_more = true;

    Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trusted);

        context = this;

        recyclerView = findViewById(R.id.recyclerView);
        SwipeRefreshLayout = findViewById(R.id.SwipeRefreshLayout);


        // Ignored while a request is running, apart from stopping the spinner. Otherwise restarts
        // from page 0, and swipe stays disabled until onTaskEnd re-enables it.
        SwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(loading){SwipeRefreshLayout.setRefreshing(false); return;}
                page = 0;
                hide_loading_users();
                SwipeRefreshLayout.setRefreshing(false);
                SwipeRefreshLayout.setEnabled(false);
                load();
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        // The lists are recreated before the adapters are built on them, and each adapter gets a
        // back-reference to this activity.
        users = new ArrayList<>();
        users_loading = new ArrayList<>();
        adapter_users = new adapter_trusted(context,users);
        adapter_users.trustedActivity = this;
        adapter_users_loading = new adapter_trusted(context,users_loading);
        adapter_users_loading.trustedActivity = this;
        merged_adapter = new ConcatAdapter(adapter_users,adapter_users_loading);
        recyclerView.setAdapter(merged_adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                StaggeredGridLayoutManager layout = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                // With one span only entry 0 is filled, so entry 1 stays -1 and the check below
                // falls back to entry 0.
                int[] last_visible_items = new int[]{-1,-1};
                int last_visible_index = -1;
                layout.findLastVisibleItemPositions(last_visible_items);
                last_visible_index = last_visible_items[1];
                if(last_visible_index == -1){
                    last_visible_index = last_visible_items[0];
                }
                if(last_visible_index >-1){
                    // The footer sits at position users.size(), so this fires once it is on
                    // screen. Example: with 8 users, seeing position 8 requests the next page.
                    if(last_visible_index >= users.size()){
                        if(can_load_more){
                            if(!loading){
                                load();
                            }
                        }
                    }
                }
            }
        });

        load();
    }

    /**
     * Replaces any footer row with a single loading placeholder.
     */
    public void show_loading_users(){
        User user = new User();
        user.loading = true;
        users_loading.clear();
        users_loading.add(user);
        adapter_users_loading.notifyDataSetChanged();
    }

    void hide_loading_users(){
        users_loading.clear();
        adapter_users_loading.notifyDataSetChanged();
    }

    /**
     * Replaces the footer with a failed-load row; page is left unchanged, so the next load retries
     * the same page.
     */
    void show_failed_to_load(){
        User user = new User();
        user.faild_load= true;
        users_loading.clear();
        users_loading.add(user);
        adapter_users_loading.notifyDataSetChanged();
    }

    public void load(){
        if(loading){return;}
        // Page 0 starts over: the previous request object is cancelled, shown users are dropped
        // and paging is allowed again.
        if(page == 0){
            if(post != null){
                post.cancel(true);
            }
            users.clear();
            adapter_users.notifyDataSetChanged();

            can_load_more = true;
        }
        loading = true;
        // Reached when an earlier short page ended paging; swipe is re-enabled here because no
        // request will run to do it.
        if(!can_load_more){
            loading = false;
            SwipeRefreshLayout.setEnabled(true);
            return;
        }

        // The loading footer is added for page 0, and put back over a failed-load row on a later
        // page. It stays in place through later pages until a short page hides it.
        if(page==0 || !users_loading.isEmpty() && users_loading.get(0).faild_load){
            show_loading_users();
        }

        JSONObject post_data = new JSONObject();
        try {
            post_data.put("page",page);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post = new Network.Post(post_data, Network.host + "/cats/trusted_search", new Network.onTaskEnd() {
            @Override
            public void onTaskEnd(String string) {
                SwipeRefreshLayout.setEnabled(true);
                loading = false;
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    String status = response.getString("status");
                    limit = response.getInt("limit");
                    records =response.getInt("records");

                    JSONArray posts_array = response.getJSONArray("data");
                    int list_index = users.size();

                    for(int i = 0;i<posts_array.length();i++){
                        // Gson fills a new User per entry, then checkContent picks the picture
                        // from the linked social account.
                        User user =new Gson().fromJson(posts_array.get(i).toString(), User.class);
                        user.checkContent();
                        user.loading = false;
                        users.add(user);
                    }
                    adapter_users.notifyDataSetChanged();

                    // Example with limit 8: page 0 returning 8 users moves to page 1; page 1
                    // returning 3 sets can_load_more false and removes the footer. An empty first
                    // page adds a nothing-found row to the main list instead.
                    if(posts_array.length()<limit){
                        can_load_more = false;
                        hide_loading_users();
                        if(page == 0 && posts_array.length()==0){
                            User user = new User();
                            user.nothing_found = true;
                            users.add(user);
                            adapter_users.notifyDataSetChanged();
                        }
                    }
                    else{
                        page++;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("error",e.getMessage());
                    show_failed_to_load();
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                show_failed_to_load();

            }
        });
        post.usedelay = true;
        post.delay = 1000;
        post.execute();
    }
}
