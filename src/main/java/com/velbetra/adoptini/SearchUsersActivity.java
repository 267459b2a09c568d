/*
 * Searches users by name with four type tabs and loads the results in pages as the list scrolls.
 * Two adapters are joined in a ConcatAdapter: users holds the result rows, and users_loading holds
 * at most one status row (loading or failed) that sits after them. load() is the single entry
 * point. Search, tab change and refresh reset page to 0 before calling it, and load() then cancels
 * the previous request and clears the results. The flags loading and can_load_more, together with
 * page, decide whether a call sends a request, and each request's callbacks update them. Scrolling
 * to the status row asks for the next page.
 */
package com.velbetra.adoptini;

import adapters.adapter_users;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Tools;

public class SearchUsersActivity extends BaseActivity {
    Context context;
    /**
     * Result rows, plus a nothing_found placeholder when the first page is empty.
     */
    ArrayList<User> users = new ArrayList<>();
    /**
     * Holds zero or one status row, shown after all result rows.
     */
    ArrayList<User> users_loading = new ArrayList<>();
    RecyclerView recyclerView;
    adapter_users adapter_users;
    adapter_users adapter_users_loading;
    ConcatAdapter merged_adapter;
    SwipeRefreshLayout SwipeRefreshLayout;
    LinearLayout holder_tabs;
    EditText edittext_search;
    int currentTab = 0;
    String username = "";
    /**
     * Page size used to detect the last page; each response overwrites it with the server's
     * "limit".
     */
    int limit = 8;
    int records = 0;
    /**
     * True while a request is in flight; load() returns at once while it is set, and onTaskEnd
     * clears it.
     */
    boolean loading = false;
    /**
     * Next page to request; it goes up only when a full page arrives.
     */
    int page = 0;
    /**
     * Turns false once a short page arrives, which stops further paging until a page-0 load resets
     * it.
     */
    boolean can_load_more = true;
    /**
     * Kept so that a new page-0 load can cancel the request still running.
     */
    Network.Post post;
    int text_color_selected;
    int back_color_selected;
    int text_color_normal;
    int back_color_normal;
    String[] titles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_users);
        context = this;
        recyclerView = findViewById(R.id.recyclerView);
        SwipeRefreshLayout = findViewById(R.id.SwipeRefreshLayout);
        edittext_search = findViewById(R.id.edittext_search);
        SwipeRefreshLayout.setOnRefreshListener(new androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ignores pull-to-refresh while a request is running, and stops its spinner.
                if (loading) {
                    SwipeRefreshLayout.setRefreshing(false);
                    return;
                }
                // Refresh reloads from the first page with the current query and tab.
                page = 0;
                hide_loading_users();
                SwipeRefreshLayout.setRefreshing(false);
                // Refresh stays disabled until the request's onTaskEnd, or an early return in
                // load(), enables it again.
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
        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search();
            }
        });

        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));

        users = new ArrayList<>();
        users_loading = new ArrayList<>();
        adapter_users = new adapter_users(context, users);
        adapter_users.searchUsersActivity = this;
        adapter_users_loading = new adapter_users(context, users_loading);
        adapter_users_loading.searchUsersActivity = this;
        // User rows come first, so the status row, when present, has adapter position
        // users.size().
        merged_adapter = new ConcatAdapter(adapter_users, adapter_users_loading);
        recyclerView.setAdapter(merged_adapter);

        edittext_search.requestFocus();
        InputMethodManager imm = (InputMethodManager)
                SearchUsersActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edittext_search, InputMethodManager.SHOW_IMPLICIT);

        edittext_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                StaggeredGridLayoutManager layoutManager
                        = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                // get last item position
                int[] lastItemPositions = {-1, -1};
                // With one span only the first slot is written, so slot 1 keeps -1 and the
                // fallback below uses slot 0.
                layoutManager.findLastVisibleItemPositions(lastItemPositions);
                int lastVisibleItemPosition = lastItemPositions[1];

                if (lastVisibleItemPosition == -1) {
                    lastVisibleItemPosition = lastItemPositions[0];
                }
                // Positions at or past users.size() belong to the status row. With 8 users
                // (positions 0-7) and the loading row at 8, seeing position 8 when scrolling stops
                // requests the next page.
                if (lastVisibleItemPosition > -1 && lastVisibleItemPosition >= users.size()) {
                    if (can_load_more && !loading) {
                        load();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        setupTabs();
        // selecttab(0) in setupTabs does not load because currentTab already is 0, so this call
        // does the first load; with an empty query it sends nothing.
        load();
    }

    void setupTabs() {
        holder_tabs = findViewById(R.id.holder_tabs);
        text_color_selected = Tools.get_resource_color(this, R.attr.colorText_white);
        text_color_normal = Tools.get_resource_color(this, R.attr.colorText_primary);
        back_color_selected = Tools.get_resource_color(this, R.attr.colorPrimary);
        back_color_normal = Tools.get_resource_color(this, R.attr.colorB_Light2);

        // Tab views are added in titles order, so child i of holder_tabs matches titles[i] and the
        // index passed to selecttab.
        holder_tabs.removeAllViews();
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        titles = new String[]{getString(R.string.All), getString(R.string.People),
                getString(R.string.Veterinarians), getString(R.string.Animal_shelters)};
        for (int i = 0; i < titles.length; i++) {
            View view = layoutInflater.inflate(R.layout.item_tab_40, null);
            CardView card = view.findViewById(R.id.card);
            TextView text = view.findViewById(R.id.text);
            text.setText(titles[i]);
            final int index = i;
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selecttab(index);
                }
            });

            holder_tabs.addView(view);
        }

        selecttab(0);
    }

    void selecttab(int index) {
        // Only a change of tab reloads; tapping the current tab just repaints the colours.
        if (currentTab != index) {
            page = 0;
            // Clearing loading lets load() go ahead even with a request in flight; the page-0 path
            // then cancels that request.
            loading = false;
            currentTab = index;
            load();
        }
        // Assumes holder_tabs has one child per title, as setupTabs builds it.
        for (int i = 0; i < titles.length; i++) {
            View view = holder_tabs.getChildAt(i);
            CardView card = view.findViewById(R.id.card);
            TextView text = view.findViewById(R.id.text);
            if (i == index) {
                card.setCardBackgroundColor(back_color_selected);
                text.setTextColor(text_color_selected);
            } else {
                card.setCardBackgroundColor(back_color_normal);
                text.setTextColor(text_color_normal);
            }
        }
    }

    private void hide_kayboard() {
        edittext_search.clearFocus();
        InputMethodManager imm = (InputMethodManager) SearchUsersActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edittext_search.getWindowToken(), 0);
    }

    void search() {
        // The trimmed text becomes the query for every later page and for refresh, until the next
        // search.
        username = edittext_search.getText().toString().trim();
        hide_kayboard();
        page = 0;
        // Like a tab change, a new search overrides an in-flight request, which load() then
        // cancels.
        loading = false;
        hide_loading_users();
        SwipeRefreshLayout.setRefreshing(false);
        // Re-enabled by onTaskEnd or by an early return in load().
        SwipeRefreshLayout.setEnabled(false);
        load();
    }


    public void show_loading_users() {
        User loading = new User();
        loading.loading = true;
        users_loading.clear();
        users_loading.add(loading);
        adapter_users_loading.notifyDataSetChanged();
    }

    void hide_loading_users() {
        users_loading.clear();
        adapter_users_loading.notifyDataSetChanged();
    }

    void show_failed_to_load() {
        User loading = new User();
        loading.faild_load = true;
        users_loading.clear();
        users_loading.add(loading);
        adapter_users_loading.notifyDataSetChanged();
    }

    public void load() {
        // A second call while a request runs, for example from repeated scroll events, is dropped.
        if (loading) {
            return;
        }
        if (page == 0) {
            if (post != null) {
                // The old request is cancelled so that it cannot append stale results to the list
                // cleared below.
                post.cancel(true);
            }
            users.clear();
            adapter_users.notifyDataSetChanged();
            can_load_more = true;
        }
        loading = true;
        // Reached only for later pages after the last page arrived, because page 0 has just reset
        // can_load_more.
        if (!can_load_more) {
            loading = false;
            SwipeRefreshLayout.setEnabled(true);
            return;
        }
        // An empty query sends no request, leaves the list empty and re-enables refresh.
        if (username.equals("")) {
            users.clear();
            adapter_users.notifyDataSetChanged();
            hide_loading_users();
            loading = false;
            SwipeRefreshLayout.setEnabled(true);
            return;
        }

        // The first page adds the loading row, and a later page puts it back over a failed-load
        // row; otherwise later pages reuse it, since it stays until the last page arrives.
        if (page == 0 || !users_loading.isEmpty() && users_loading.get(0).faild_load) {
            show_loading_users();
        }
        JSONObject jdata = new JSONObject();
        try {
            jdata.put("page", page);
            jdata.put("username", username);
            // Indexed by currentTab, in the same order as the tab titles: All, People,
            // Veterinarians and Animal shelters.
            String[] types = new String[]{"all", "individual", "vet", "animal_shelter"};
            jdata.put("type", types[currentTab]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post = new Network.Post(jdata, Network.host + "/cats/users_search", new Network.onTaskEnd() {
            @Override
            public void onTaskEnd(String result) {
                // Runs when the request ends, so loading and the refresh gesture are reset on both
                // success and failure.
                SwipeRefreshLayout.setEnabled(true);
                loading = false;
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // The status value is not compared; a missing "status" key throws and shows
                    // the failed row.
                    response.getString("status");
                    limit = response.getInt("limit");
                    records = response.getInt("records");
                    JSONArray jrecords = response.getJSONArray("data");
                    for (int i = 0; i < jrecords.length(); i++) {
                        User user = new Gson().fromJson(jrecords.get(i).toString(), User.class);
                        user.checkContent();
                        user.loading = false;
                        users.add(user);
                    }
                    adapter_users.notifyDataSetChanged();
                    // A page shorter than limit is the last one. With limit 8, a reply of 8 users
                    // moves to the next page, while 3 users stop paging and remove the loading
                    // row.
                    if (jrecords.length() < limit) {
                        can_load_more = false;
                        hide_loading_users();
                        // An empty first page adds one nothing_found row to users, so the list
                        // shows a message instead of staying blank.
                        if (page == 0 && jrecords.length() == 0) {
                            User user = new User();
                            user.nothing_found = true;
                            users.add(user);
                            adapter_users.notifyDataSetChanged();
                        }
                    } else {
                        // After a full page the loading row stays in place, so scrolling to it
                        // fetches the next page.
                        page++;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("error", e.getMessage());
                    // The failed row takes the status slot; reaching it by scrolling calls load()
                    // again, which swaps it back to a loading row.
                    show_failed_to_load();
                }
            }

            @Override
            public void onFailed(String error) {
                // A transport failure is handled like a parse error, and page stays unchanged so
                // the same page is retried.
                show_failed_to_load();
            }
        });
        post.usedelay = true;
        post.delay = 1000;
        post.execute();
    }
}
