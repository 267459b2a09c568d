/*
 * Shows a paged, scrollable list of account type change requests fetched from the server, for use
 * inside AdminActivity. onCreateView builds the list and wires two triggers to load: scrolling to
 * the bottom and pulling to refresh. load posts the current page number, appends the decoded
 * requests to items and moves page forward. The loading and can_load_more flags stop requests from
 * overlapping or going past the last page, and setting page to 0 before load starts again from an
 * empty list.
 */
package Fragments;

import adapters.Adapter_ACTrequests;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import classes.ACTrequest;

import com.velbetra.adoptini.AdminActivity;
import com.velbetra.adoptini.Network;
import com.velbetra.adoptini.R;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActRequestsFragment extends Fragment {

    View view;
    Context context;

    public ActRequestsFragment() {
    }

    RecyclerView recyclerView;
    SwipeRefreshLayout SwipeRefreshLayout;
    ArrayList<ACTrequest> items;
    Adapter_ACTrequests adapter_acTrequests;
    TextView  text_records;
    /**
     * Page size; each successful response replaces it with the server's "limit" field, and it is
     * compared with the number of returned rows to find the last page.
     */
    int limit = 8;
    int records = 0;
    /**
     * True from the start of load until onTaskEnd, so scroll and refresh triggers do nothing while
     * a request is in flight.
     */
    boolean loading = false;
    int page = 0;
    /**
     * Cleared when a page comes back shorter than limit, and set back to true whenever load starts
     * again from page 0.
     */
    boolean can_load_more = true;


    public static ActRequestsFragment newInstance(String param1, String param2) {
        ActRequestsFragment fragment = new ActRequestsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_act_requests, container, false);
        context = getContext();

        recyclerView = view.findViewById(R.id.recyclerView);
        SwipeRefreshLayout = view.findViewById(R.id.SwipeRefreshLayout);
        text_records = view.findViewById(R.id.text_records);

        items = new ArrayList<>();
        adapter_acTrequests = new Adapter_ACTrequests(getContext(), items);
        // The host activity is cast to AdminActivity, so this fragment must be attached to an
        // AdminActivity or the cast throws ClassCastException.
        adapter_acTrequests.adminActivity = (AdminActivity) getActivity();
        recyclerView.setLayoutManager(new   StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter_acTrequests);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // The next page is asked for once the list can't scroll further down.
                if (!view.canScrollVertically(1) && can_load_more && !loading) load();
            }
        });

        SwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull during a running load is ignored, so page is not reset under a request
                // that is still appending rows.
                if (loading) return;
                page = 0;
                // The gesture's own spinner is stopped and pulling is disabled; load turns the
                // spinner back on, and onTaskEnd enables pulling again once the request ends.
                SwipeRefreshLayout.setRefreshing(false);
                SwipeRefreshLayout.setEnabled(false);
                load();
            }
        });

        load();
        return view;
    }

    Network.Post post;

    /**
     * Fetches page number page and appends its rows to items; with page at 0 it first empties the
     * list.
     */
    public void load(){
        if (loading) return;

        if (page == 0){
            // The earlier request is cancelled so that its rows are not appended to the list just
            // cleared.
            if (post != null) post.cancel(true);
            items.clear();
            adapter_acTrequests.notifyDataSetChanged();
            can_load_more = true;
        }
        loading = true;
        SwipeRefreshLayout.setRefreshing(true);
        // Once the last page has been read, the call ends here without sending anything, and the
        // loading flag is cleared again.
        if (!can_load_more){
            loading = false;
            SwipeRefreshLayout.setEnabled(true);
            return;
        }
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("page", page);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post = new Network.Post(parameters, Network.host + "/cats/get_change_account_type_requests", new Network.onTaskEnd() {
            @Override
            public void onTaskEnd(String status) {
                SwipeRefreshLayout.setEnabled(true);
                SwipeRefreshLayout.setRefreshing(false);
                loading = false;
            }

            @Override
            public void onSuccess(final JSONObject jsonObject) {
                try {
                    String status = jsonObject.getString("status");
                    // With limit 8, a response of 8 rows moves page from 0 to 1, and the next
                    // scroll to the bottom asks for page 1; a response of 5 rows clears
                    // can_load_more, so later scrolls send nothing.
                    limit = jsonObject.getInt("limit");
                    records = jsonObject.getInt("records");
                    text_records.setText("Total requests: " + records);
                    JSONArray data = jsonObject.getJSONArray("data");
                    // A parse error inside the loop leaves the rows added before it in the list
                    // and leaves page unchanged.
                    int current_count = items.size();

                    for (int i = 0; i < data.length() ; i++){
                        String json = data.get(i).toString();
                        ACTrequest item = new Gson().fromJson(json, ACTrequest.class);
                        item.profile.checkContent();
                        items.add(item);
                    }

                    adapter_acTrequests.notifyDataSetChanged();
                    // A short page is the last one; page advances only after a full page.
                    if (data.length() < limit) can_load_more = false;
                    else page++;

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("error", e.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {

            }
        });
        post.usedelay = true;
        post.delay = 100;
        post.execute();
    }
}
