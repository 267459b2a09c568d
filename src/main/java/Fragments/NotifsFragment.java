/*
 * Notifications tab that lists notifications in a RecyclerView, starting from the copy stored by
 * NotifsManager and fetching from the server when that copy is empty, on pull-to-refresh, or on
 * the reload button. items is the list the adapter shows: load replaces its contents, the static
 * add_notif prepends pushed notifications through instance, and mark_notifs_as_seen flags them all
 * as seen. After each of these, check_new_notifs counts the items that are neither seen nor read
 * and turns the badge on MainActivity's btn_tab_2 on or off. The loading flag keeps two fetches
 * from overlapping.
 */
package Fragments;

import adapters.adapter_notifs;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import classes.Notif_info;
import classes.NotifsManager;

import com.velbetra.adoptini.MainActivity;
import com.velbetra.adoptini.Network;
import com.velbetra.adoptini.R;
import com.velbetra.adoptini.Session;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Styling;

public class NotifsFragment extends Fragment {


    View view;
    Context context;
    /**
     * The adapter holds this exact list object, so it is changed in place with clear and add,
     * never reassigned.
     */
    ArrayList<Notif_info> items;
    adapter_notifs adapter_notifs;
    RecyclerView recyclerView;
    FrameLayout panel_failed_to_load;
    LinearLayout panel_no_notifs;
    SwipeRefreshLayout SwipeRefreshLayout;
    ImageButton btn_reload;

    int unseen = 0;


    public NotifsFragment() {
        // Required empty public constructor
    }

    public static NotifsFragment newInstance() {
        NotifsFragment fragment = new NotifsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set in onCreateView so the static add_notif can reach the live fragment; while it is null,
     * add_notif does nothing.
     */
    public static NotifsFragment instance;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_notifs, container, false);
        context = getContext();
        instance = this;


        recyclerView = view.findViewById(R.id.recyclerView);

        SwipeRefreshLayout = view.findViewById(R.id.SwipeRefreshLayout);
        panel_no_notifs = view.findViewById(R.id.panel_no_notifs);
        panel_failed_to_load = view.findViewById(R.id.panel_failed_to_load);
        btn_reload = view.findViewById(R.id.btn_reload);


        // The failure panel stays hidden until a fetch reports onFailed.
        panel_failed_to_load.setVisibility(View.GONE);
        btn_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                load();
            }
        });

        SwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        // A pull during a running fetch is ignored, although load also checks the
                        // flag itself.
                        if(loading){
                            return;
                        }

                        load();

                    }
                }
        );

        Styling.styleSwipeRefrech(context, SwipeRefreshLayout);


        // NotifsManager is initialised before its notifs list is read.
        NotifsManager.init(context);

        // ArrayList.clone is shallow: reordering or clearing items leaves NotifsManager.notifs
        // intact, but both lists share the same Notif_info objects.
        items = (ArrayList<Notif_info>) NotifsManager.notifs.clone();
        adapter_notifs = new adapter_notifs(context, items);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter_notifs);

        // A non-empty stored list is shown and only drives the badge; the server is queried at
        // creation only when nothing was stored.
        if(items.size() > 0){
            panel_no_notifs.setVisibility(View.GONE);
            check_new_notifs();
        }else {
            panel_no_notifs.setVisibility(View.VISIBLE);
        }

        if(items.size() == 0){
            load();
        }

        return view;
    }

    public static void add_notif(Notif_info notif_info){

        if(instance == null || instance.items == null){
            return;
        }

        // All list and adapter changes run on the UI thread.
        instance.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A like on the same post replaces the old entry instead of duplicating it, and
                // moves it to the top.
                int exists_index = instance.exists_index(notif_info);

                if(exists_index > -1){
                    instance.items.remove(exists_index);
                }


                instance.items.add(0, notif_info);
                instance.adapter_notifs.notifyDataSetChanged();
                instance.panel_no_notifs.setVisibility(View.GONE);
                instance.check_new_notifs();
            }
        });

    }

    /**
     * Matches a "liked" notification on a post only with an existing item whose source is "post"
     * and type is "liked", comparing source_pk. Any other notification always gets -1 and is simply
     * prepended.
     */
    public int exists_index(Notif_info notif_info){
        // Example: items [comment on post 5, liked post 7] with a new liked notification for post
        // 7 returns 1.
        for (int i = 0; i < items.size(); i++) {


            if(items.get(i).source.equals("post") && items.get(i).type.equals("liked")){
                if(items.get(i).source_pk == notif_info.source_pk && notif_info.source.equals("post") && notif_info.type.equals("liked")){
                    return i;
                }
            }

        }
        return -1;
    }

    /**
     * Counts unseen items before flagging them, and flags every item as seen locally whether or
     * not the request later succeeds. When nothing was unseen, no request is sent. Only a
     * successful response saves the list through NotifsManager.set.
     */
    public void mark_notifs_as_seen(){

        int num_unseen = 0;

        for (int i = 0; i < items.size(); i++) {
            if(!items.get(i).seen && !items.get(i).read){
                num_unseen++;
            }
            items.get(i).seen = true;
        }

        if(num_unseen == 0){
            Log.e("mark_notifs_as_seen", "all seen no need to mark");
            return;
        }


        Network.Get request = new Network.Get(Network.host + "/cats/mark_notifs_as_seen", new Network.onTaskEnd() {
            @Override
            public void onTaskEnd(String result) {

            }

            @Override
            public void onSuccess(JSONObject result) {

                Log.e("mark_notifs_as_seen", "mark_notifs_as_seen all");

                NotifsManager.set(context, items);

            }

            @Override
            public void onFailed(String error) {

                Log.e("mark_notifs_as_seen", "failed to mark as seen (all), " + "error: " + error);

            }
        });
        request.execute();


        // Runs right after the request is sent without waiting for it; since every item is now
        // seen, the badge is cleared at once.
        check_new_notifs();

    }
    /**
     * Example: three items, one seen, one read and one neither, give unseen 1, so the badge is
     * shown.
     */
    void check_new_notifs(){

        unseen = 0;


        for (int i = 0; i < items.size(); i++) {

            if(!items.get(i).seen && !items.get(i).read){
                unseen++;
            }

        }


        boolean notify = false;

        if (unseen > 0){
            notify = true;
        }


        // Relies on MainActivity.instance being set.
        MainActivity.instance.tab_flag_notif(R.id.btn_tab_2, notify);


    }



    /**
     * Set by load and cleared only in onTaskEnd or on the signed-out path.
     */
    boolean loading = false;


    public void load(){

        if(loading){
            return;
        }

        loading = true;
        panel_failed_to_load.setVisibility(View.GONE);

        // With no signed-in user, the list is emptied, the empty panel is shown and the badge is
        // cleared, without any request.
        if(Session.currentuser == null){
            loading = false;
            SwipeRefreshLayout.setRefreshing(false);
            panel_no_notifs.setVisibility(View.VISIBLE);

            items.clear();
            adapter_notifs.notifyDataSetChanged();
            check_new_notifs();

            return;
        }

        SwipeRefreshLayout.setRefreshing(true);


        JSONObject data = new JSONObject();


        Network.Get request = new Network.Get(Network.host + "/cats/get_notifications", new Network.onTaskEnd() {
            @Override
            public void onTaskEnd(String result) {

                SwipeRefreshLayout.setRefreshing(false);
                loading = false;
            }

            @Override
            public void onSuccess(JSONObject result) {

                try {
                    String status = result.getString("status");

                    // Any status other than "success" leaves the current list untouched.
                    if(status.equals("success")){

                        JSONArray data = result.getJSONArray("data");

                        items.clear();

                        for (int i = 0; i < data.length(); i++) {

                            // Each array entry is turned back into JSON text and parsed by Gson
                            // into a Notif_info.
                            Notif_info notif_info = new Gson().fromJson(data.get(i).toString(), Notif_info.class);

                            items.add(notif_info);
                        }



                        adapter_notifs.notifyDataSetChanged();



                        if(data.length() > 0){
                            panel_no_notifs.setVisibility(View.GONE);
                        }else {
                            panel_no_notifs.setVisibility(View.VISIBLE);
                        }

                        // The fetched list is saved so the next onCreateView can show it without a
                        // request.
                        NotifsManager.set(context, items);
                        check_new_notifs();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailed(String error) {

                // The previously shown items stay in place under the failure panel.
                panel_failed_to_load.setVisibility(View.VISIBLE);

            }
        });
        request.execute();

    }

}
