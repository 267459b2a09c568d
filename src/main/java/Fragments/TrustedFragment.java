/*
 * Bottom sheet listing users from the trusted_search endpoint in a single column, fetched page by
 * page as the user scrolls. A ConcatAdapter joins two adapter_trusted lists: users holds the real
 * results, plus a nothing_found marker when the first page is empty, and users_loading holds at
 * most one placeholder User flagged as loading or failed, shown after the results. load posts the
 * current page number, appends what comes back, and advances page after a full page; a short page
 * stops further loading. The scroll listener calls load once the last visible position reaches
 * past the real results.
 */
package Fragments;

import adapters.adapter_trusted;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.velbetra.adoptini.Network;
import com.velbetra.adoptini.R;
import com.velbetra.adoptini.User;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrustedFragment extends BottomSheetDialogFragment {

    View view;
    Context context;
    FrameLayout mainlayout;
    RecyclerView recyclerView;
    TextView title, description;
    adapter_trusted adapter_users;
    adapter_trusted adapter_users_loading;

    public static TrustedFragment newInstance(String param1, String param2) {
        TrustedFragment fragment = new TrustedFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    public static void showFrag(FragmentManager fragmentManager) {
        TrustedFragment fragment = new TrustedFragment();
        fragment.show(fragmentManager, fragment.getTag());
    }


    /**
     * Both lists are replaced with fresh ones in onCreateView before the adapters are built on
     * them.
     */
    ArrayList<User> users = new ArrayList<>();
    ArrayList<User> users_loading = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        view = inflater.inflate(R.layout.fragment_trusted, container, false);

        mainlayout = view.findViewById(R.id.mainlayout);

        context = getContext();

        // mainlayout must carry a BottomSheetBehavior in its layout params, or from throws.
        BottomSheetBehavior behavior = BottomSheetBehavior.from(mainlayout);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setFitToContents(true);
        behavior.setSaveFlags(BottomSheetBehavior.SAVE_ALL);
        behavior.setHideable(false);
        behavior.setDraggable(false);


        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setNestedScrollingEnabled(true);
        // A staggered grid with one span, which works as a plain vertical list.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(staggeredGridLayoutManager);

        users = new ArrayList<User>();
        users_loading = new ArrayList<User>();

        adapter_users = new adapter_trusted(context, users);
        adapter_users.trustedFrag = this;

        adapter_users_loading = new adapter_trusted(context, users_loading);
        adapter_users_loading.trustedFrag = this;

        // Real results come first and the placeholder row is always after them.
        merged_adapter = new ConcatAdapter(adapter_users, adapter_users_loading);

        recyclerView.setAdapter(merged_adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                StaggeredGridLayoutManager layoutManager = ((StaggeredGridLayoutManager)view.getLayoutManager());
                // The array has length 2 while the grid has one span, so only slot 0 is filled and
                // slot 1 stays -1, which makes target fall back to slot 0.
                int [] lastVisibleItems = {-1, -1};
                layoutManager.findLastVisibleItemPositions(lastVisibleItems);
                int target = lastVisibleItems[1];
                if(target == -1) {
                    target = lastVisibleItems[0];
                }

                if(target > -1){

                    // A position at or past users.size() is the placeholder row. For example, with
                    // 8 users, seeing position 8 requests the next page.
                    if(target >= users.size() && can_load_more && !loading){
                        load();
                    }

                }

            }
        });

        load();


        return view;
    }

    ConcatAdapter merged_adapter;

    /**
     * The single placeholder replaces whatever was in users_loading, including a failure row.
     */
    public void show_loading_users(){

        User u = new User();
        u.loading = true;

        users_loading.clear();
        users_loading.add(u);

        adapter_users_loading.notifyDataSetChanged();

        //will be added to loading list

    }

    void hide_loading_users(){

        users_loading.clear();

        adapter_users_loading.notifyDataSetChanged();

    }

    /**
     * Swaps the placeholder for a failure row.
     */
    void show_failed_to_load(){
        User u = new User();
        u.faild_load = true;
        users_loading.clear();
        users_loading.add(u);

        adapter_users_loading.notifyDataSetChanged();
    }


    /**
     * Both are overwritten by every response; limit is the page size used to detect the last page.
     */
    int limit = 8;
    int records = 0;


    boolean loading = false;
    int page = 0;
    boolean can_load_more = true;
    /**
     * Kept so a page-0 reload can cancel a request still in flight.
     */
    Network.Post post;
    public void load(){

        if(loading){
            return;
        }

        // A load at page 0 starts over: it cancels any pending request, empties the results and
        // allows loading again.
        if(page == 0){

            if(post != null){
                post.cancel(true);
            }

            users.clear();
            adapter_users.notifyDataSetChanged();
            can_load_more = true;

        }

        // loading is raised before the can_load_more check and lowered again when there is nothing
        // more to fetch.
        loading = true;

        if(can_load_more == false){
            loading = false;
            return;
        }

        // The placeholder is shown only at the start. After a full page it stays at the end of the
        // list, where it is the row that triggers the next page, and it is removed only when a
        // short page arrives.
        if(page == 0){
            show_loading_users();
        }


        JSONObject data = new JSONObject();

        try {
            data.put("page", page);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        post = new Network.Post(data, Network.host + "/cats/trusted_search", new Network.onTaskEnd() {
            @Override
            public void onTaskEnd(String result) {

                loading = false;

            }

            @Override
            public void onSuccess(JSONObject result) {

                try {

                    String status = result.getString("status");

                    limit = result.getInt("limit");
                    records= result.getInt("records");

                    JSONArray data = result.getJSONArray("data");

                    int insert_point = users.size();


                    for (int i = 0; i < data.length(); i++) {

                        User temp_user = new Gson().fromJson(data.get(i).toString(), User.class);

                        temp_user.checkContent();
                        temp_user.loading = false;

                        users.add(temp_user);
                    }
                    adapter_users.notifyDataSetChanged();


                    // Example with limit 8: 8 rows advance page; 5 rows stop loading and remove
                    // the placeholder; 0 rows on page 0 add a nothing_found marker as the only
                    // result.
                    if(data.length() < limit){
                        can_load_more = false;
                        hide_loading_users();


                        if(page == 0){
                            if(data.length() == 0){

                                User marker = new User();
                                marker.nothing_found = true;
                                users.add(marker);
                                adapter_users.notifyDataSetChanged();
                            }
                        }

                    }else {
                        page++;
                    }


                } catch (JSONException e) {
                    e.printStackTrace();

                    Log.e("error", e.getMessage());
                    // A response missing status, limit, records or data shows the failure row;
                    // page and can_load_more are unchanged, so scrolling to that row requests the
                    // same page again.
                    show_failed_to_load();

                }

            }

            @Override
            public void onFailed(String error) {

                show_failed_to_load();

            }
        });

        // The request is sent only after a delay of 1000 ms.
        post.usedelay = true;
        post.delay = 1000;

        post.execute();

    }


}
