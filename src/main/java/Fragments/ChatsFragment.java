/*
 * Shows a paged list of chats fetched from the server's get_chats endpoint, with native ads mixed
 * in as extra rows. The flags get_sent, get_received and get_all, or else post_chat_id, choose
 * which chats the request asks for. In get_all mode the list starts from the ChatsManager local
 * copy and writes changes back to it. A ConcatAdapter joins the chat rows with a footer list of at
 * most one marker row (loading or failed). Scrolling onto the loading marker calls load() for the
 * next page, which is keyed by start_id and items_added. Static fields keep the last created
 * fragment of each mode so other code can push new chats, seen marks and blocks into it.
 */
package Fragments;

import adapters.adapter_chats;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import classes.Chat;
import classes.ChatsManager;

import com.velbetra.adoptini.App;
import com.velbetra.adoptini.Network;
import com.velbetra.adoptini.R;
import com.velbetra.adoptini.Session;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Styling;

public class ChatsFragment extends Fragment {


    /**
     * Mode flags that must be set before onCreateView. When more than one is true, the request in
     * load() sends only the first in the order sent, received, all.
     */
    public boolean get_sent;
    public boolean get_received;
    public boolean get_all;

    /**
     * Each is set in onCreateView when its flag is on, so a newer view of the same mode replaces
     * the older one.
     */
    public static ChatsFragment all_instance;
    public static ChatsFragment sent_instance;
    public static ChatsFragment received_instance;

    /**
     * Sent as the request key only when none of the mode flags is set.
     */
    public int post_chat_id = -1;
    /**
     * Set on every onCreateView whatever the mode, so it points at the most recently created view
     * of any kind.
     */
    public static ChatsFragment instance;
    Context context;
    View view;
    RecyclerView recyclerView;
    SwipeRefreshLayout SwipeRefreshLayout;
    LinearLayout panel_no_messages;
    FrameLayout panel_failed_to_load;
    LinearLayout btn_reload;
    /**
     * Chat rows plus any ad rows; ad rows carry id -1 and is_ad.
     */
    ArrayList<Chat> items;
    ConcatAdapter concatAdapter;
    adapter_chats adapter_chats;
    adapter_chats adapter_chats_loading;
    /**
     * Holds zero or one marker Chat, flagged either loading or failed_to_load, shown after all
     * chat rows.
     */
    ArrayList<Chat> items_loading;
    TextView notice_1;
    TextView notice_2;
    TextView title;

    /**
     * Read only in onCreateView, so changes made after the view is built are not shown. title_text
     * defaults to an empty string, so the length check never meets null and an unset title is
     * hidden.
     */
    public String notice_1_text;
    public String notice_2_text;
    public String title_text = "";

    /**
     * Static gate checked by load_more_ads; while false, no ad request is made.
     */
    public static boolean can_load_ads =false;

    /**
     * Queue of loaded ads not yet placed in the list; get_ad_chat takes from the front.
     */
    List<NativeAd> NativeAds = new ArrayList<>();
    int loaded_ads = 0;
    int ads_frequency = 0;
    int ads_steps = 4;

    /**
     * True while an ad batch is in flight, which blocks a second batch; cleared when the loader
     * finishes or fails.
     */
    boolean ads_loading = false;
    int new_ads = 0;
    AdLoader adLoader;
    /**
     * Makes insert_first_ad run only for the first ad this fragment ever receives.
     */
    boolean first_ad_load = false;
    int inserted_ads = 0;



    public static ChatsFragment newInstance() {
        ChatsFragment fragment = new ChatsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    /**
     * The in-flight request, kept so load() can cancel it before starting another.
     */
    Network.Post get;
    public boolean loading = false;
    /**
     * items_added counts chat rows received in the current paging run and is sent as skip for
     * later pages. start_id is the id of the last chat of the previous page, with 0 meaning the
     * first page. LIMIT is the cached-row count at which paging of cached chats continues.
     */
    int items_added = 0;
    int start_id = 0;
    int skip = 0;
    boolean can_load_more = true;
    int LIMIT = 12;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_chats, container, false);
        context = getContext();

        instance = this;

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        SwipeRefreshLayout=(SwipeRefreshLayout) view.findViewById(R.id.SwipeRefreshLayout);

        panel_no_messages = view.findViewById(R.id.panel_no_messages);
        panel_failed_to_load = (FrameLayout) view.findViewById(R.id.panel_failed_to_load);
        btn_reload = view.findViewById(R.id.btn_reload);
        notice_1 = view.findViewById(R.id.notice_1);
        notice_2 = view.findViewById(R.id.notice_2);
        title = view.findViewById(R.id.title);
        notice_1.setText(notice_1_text);
        notice_2.setText(notice_2_text);

        title.setText(title_text);
        if (title_text.length() == 0) {
            title.setVisibility(View.GONE);
        }


        panel_failed_to_load.setVisibility(View.GONE);

        btn_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                load();
            }
        });



        items = new ArrayList<>();
        // The all-chats mode shows the locally stored chats at once. The clone is a new ArrayList,
        // so adding or removing rows here leaves ChatsManager.chats itself unchanged.
        if (get_all){
            ChatsManager.init(context);
            items = (ArrayList<Chat>) ChatsManager.chats.clone();
            if (items.size() > 0){
                panel_no_messages.setVisibility(View.GONE);
                load_more_ads();
            } else{
                panel_no_messages.setVisibility(View.VISIBLE);
            }
        }

        items_loading = new ArrayList<>();
        adapter_chats = new adapter_chats(context, items);
        adapter_chats.chatsFragment = this;

        adapter_chats_loading = new adapter_chats(context, items_loading);
        adapter_chats_loading.chatsFragment = this;

        // Chat rows come first, so the footer marker's adapter position equals items.size(), which
        // the scroll listener relies on.
        concatAdapter = new ConcatAdapter(adapter_chats,adapter_chats_loading);

        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(1,StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);
        recyclerView.setAdapter(concatAdapter);


        // Zero durations make inserts, moves and full refreshes appear instantly, including the
        // swap done in add_chat.
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);
        itemAnimator.setChangeDuration(0);
        itemAnimator.setRemoveDuration(0);
        itemAnimator.setAddDuration(0);
        itemAnimator.setMoveDuration(0);
        recyclerView.setItemAnimator(itemAnimator);


        if (get_sent || get_received || get_all){
            adapter_chats.show_title = true;
        } else {
            adapter_chats.show_title = false;
        }

        if (get_all) {
            adapter_chats.show_whos = true;
        }

        if (get_received){
            received_instance = this;
        }
        if (get_sent){
            sent_instance = this;

        }
        if (get_all){
            all_instance = this;

        }


        SwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh during a running load is ignored; otherwise paging is reset and the
                // first page is fetched again.
                if (loading) {
                    return;
                }
                start_id = 0;
                skip = 0;
                can_load_more = true;
                load();
            }
        });
        Styling.styleSwipeRefrech(context,SwipeRefreshLayout);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                StaggeredGridLayoutManager layoutManager = ((StaggeredGridLayoutManager) recyclerView.getLayoutManager());
                // With a span count of 1, only the first slot is filled, so positions[1] stays -1
                // and the fallback to positions[0] applies.
                int[] positions = new int[]{-1,-1};
                layoutManager.findLastVisibleItemPositions(positions);
                int lastItemPosition = positions[1];
                if (lastItemPosition==-1)
                    lastItemPosition = positions[0];
                // A position at or past items.size() means the footer row is visible. For example,
                // with 12 chats plus the footer, a last visible position of 12 qualifies. Only a
                // loading marker triggers load(); a failed marker does not.
                if (lastItemPosition > -1 && lastItemPosition >= items.size())
                {
                    if (can_load_more && !loading && items_loading.size()>0) {
                        if (items_loading.get(0).loading) {
                            load();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Sent and received lists fetch at once. All-chats fetches only when the cache is empty. A
        // cache of at least LIMIT rows continues paging after its last chat, e.g. 12 cached with
        // the last id 500 gives start_id 500 and items_added 12. A cache of 1 to LIMIT-1 rows
        // starts no request and shows no footer.
        if (get_sent || get_received){
            load();
        }
        if (get_all && items.size()==0){
           load();
        } else if (get_all && items.size() >= LIMIT){
            start_id = items.get(items.size() - 1).id;
            items_added = items.size();
            skip = items.size();
            show_loading();
        }


        return view;
    }
    /**
     * Replaces the footer with a single loading marker; clearing first keeps the footer to one
     * row.
     */
    public void show_loading(){
        Chat chat = new Chat();
        chat.loading = true;
        items_loading.clear();
        items_loading.add(chat);
        adapter_chats_loading.notifyDataSetChanged();
    }
    void hide_loading(){
        items_loading.clear();
        adapter_chats_loading.notifyDataSetChanged();
    }
    void show_failed_to_load(){
        Chat chat = new Chat();
        chat.failed_to_load = true;
        items_loading.clear();
        items_loading.add(chat);
        adapter_chats_loading.notifyDataSetChanged();
    }

    /**
     * Requests a batch of up to 3 native ads. It returns early when ads are off, the static gate
     * is closed, or a batch is already loading. Each delivered ad is appended to NativeAds, and
     * the first ad ever delivered is placed by insert_first_ad.
     */
    public void load_more_ads() {
        if (!App.show_ads){
            return;
        }
        if (!can_load_ads){
            Log.e("AdMob","cant load yet");
            return;
        }
        if (ads_loading) {
            Log.e("AdMob","ads are still being loaded..");
            return;
        }
        String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

        // The debug flag swaps in a different ad unit id.
        if (App.Is_Debug_ads) {
            AD_UNIT_ID = "ca-app-pub-3940256099942544/2247696110";
        }

        Log.e("admob", "loading more ads...");

        int adCount = 3;
        ads_loading = true;
        new_ads = 0;
        AdLoader.Builder builder = new AdLoader.Builder(context, AD_UNIT_ID)
                .forNativeAd(
                        new NativeAd.OnNativeAdLoadedListener() {
                            @Override
                            public void onNativeAdLoaded(NativeAd ad) {
                                // Ads that arrive after the activity is gone are destroyed instead
                                // of queued.
                                if (getActivity() == null || getActivity().isDestroyed()) {
                                    ad.destroy();
                                    return;
                                }
                                NativeAds.add(ad);
                                loaded_ads++;
                                new_ads++;
                                if (!first_ad_load) {
                                    insert_first_ad();
                                    first_ad_load = true;
                                }
                                // isLoading stays true while other ads of the same batch are
                                // pending, so ads_loading is cleared only after the last one
                                // arrives.
                                if (adLoader.isLoading()) {
                                    ads_loading = true;
                                } else {
                                    ads_loading = false;
                                    Log.e("AdMob", "loaded " + new_ads + " new ads");
                                    new_ads = 0;
                                }
                            }
                        }
                ).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Clearing the flag on failure lets a later call start a new batch.
                        ads_loading = false;
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build());
        adLoader = builder.build();
        adLoader.loadAds(new AdRequest.Builder().build(), adCount);
    }
    /**
     * Pops the oldest queued ad and wraps it in a row with id -1, or returns null when the queue
     * is empty. It refills when one or none remain. For example, with 3 queued, the first call
     * leaves 2 and does not refill, while the next leaves 1 and calls load_more_ads.
     */
    Chat get_ad_chat(){
        if (NativeAds.size() == 0) {
            return null;
        }
        NativeAd nativeAd = NativeAds.get(0);
        Chat chat = new Chat();
        chat.id = -1;
        chat.is_ad = true;
        chat.ad = nativeAd;
        inserted_ads++;
        NativeAds.remove(0);
        Log.e("Admob", "added an ad chat , left " + NativeAds.size());
        if (NativeAds.size() <= 1) {
            load_more_ads();
        }
        return chat;

    }
    /**
     * Skipped while a page load runs, because onSuccess places its own ad into the page it builds.
     * It needs at least two rows and puts the ad after the first two chats.
     */
    void insert_first_ad() {
        if (loading){
            return;
        }
        if (items.size() > 1) {
            Chat chat = get_ad_chat();
            if (chat != null) {
                int pos = 1;
                if (items.size() >= 2) {
                    pos = 2;
                }
                items.add(pos, chat);
                adapter_chats.notifyItemInserted(pos);
                Log.e("Chats",  "inserted first ad");
            }
        }
    }
    /**
     * Marks only the first row with this id as blocked, redraws that row, and in all-chats mode
     * saves the list.
     */
    public void block_chat(int id){
        for (int i=0; i<items.size(); i++) {
            Chat chat = items.get(i);
            if (chat.id == id){
                chat.blocked = true;
                adapter_chats.notifyItemChanged(i);
                if (get_all) ChatsManager.set(context,items);
                break;
            }
        }
    }
    public void add_chat(Chat chat){

        // check exist
        int exist_index = exist_index(chat.id);
        if (exist_index > -1){
            items.remove(exist_index);
            adapter_chats.notifyItemRemoved(exist_index);
        }

        items.add(0,chat);
        adapter_chats.notifyDataSetChanged();

        // Example: rows [A, B, ad, C] plus new N become [N, A, B, ad, C]. The swap then gives [N,
        // A, ad, B, C].
        if (items.size() > 3 && items.get(3).is_ad){
            // keep the ad at position 2 after the new chat pushed it down
            Chat ad = items.get(3);
            Chat swapped = items.get(2);
            items.set(3,swapped);
            items.set(2,ad);


            adapter_chats.notifyItemMoved(3,2);
        }
        if (get_all) ChatsManager.set(context,items);
        // The list now has at least one row, so both the empty and the failed panels are hidden.
        panel_no_messages.setVisibility(View.GONE);
        panel_failed_to_load.setVisibility(View.GONE);
    }
    /**
     * Only raises last_seen_message_by_remote; an equal or lower value is ignored. For example,
     * with 40 stored, an event carrying 38 changes nothing, so late events cannot move the mark
     * back.
     */
    public void remote_seen(int chat_id,int last_seen_message_by_remote){
        int exist_index = exist_index(chat_id);
        if (exist_index==-1){
            Log.e("Chats","chat does not exist, not marked as seen by remote");
            return;
        }
        Chat chat = items.get(exist_index);
        if (last_seen_message_by_remote>chat.last_seen_message_by_remote) {
            chat.last_seen_message_by_remote = last_seen_message_by_remote;
            items.set(exist_index,chat);
            adapter_chats.notifyItemChanged(exist_index);
            if (get_all) ChatsManager.set(context,items);
            Log.e("Chats","marked as seen by remote");
        }
    }
    /**
     * When from_id is the signed-in user, the value updates the user's own read mark; otherwise it
     * updates the remote side. The loop does not stop at the first match, so every row with this
     * id is updated.
     */
    public void mark_as_read(int chat_id,int last_seen_message_by_me,int from_id){
        for (int i=0; i<items.size(); i++){
            if (items.get(i).id==chat_id){
                if (Session.currentuser !=null && Session.currentuser.id.equals(from_id)){
                    items.get(i).last_seen_message_by_me = last_seen_message_by_me;
                }else{
                    items.get(i).last_seen_message_by_remote = last_seen_message_by_me;
                }
                adapter_chats.notifyDataSetChanged();
                if (get_all) ChatsManager.set(context,items);
            }
        }
    }
    /**
     * Returns the first index with this id, or -1. Ad rows carry id -1, so looking up -1 finds the
     * first ad row.
     */
    int exist_index(int id){
        for (int i=0; i<items.size(); i++){
            if (items.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Clears the loading flag so a request can start even while one is in flight; load() then
     * cancels the old request and fetches the first page.
     */
    public void force_load(){
        start_id = 0;
        skip = 0;
        loading = false;
        can_load_more = true;
        load();
    }
    public void load() {
        if (loading) {
            return;
        }
        loading = true;
        panel_failed_to_load.setVisibility(View.GONE);
        panel_no_messages.setVisibility(View.GONE);
        if (get != null) {
            get.cancel(true);
        }
        // Without a signed-in user, no request is made. The list is emptied, the empty panel is
        // shown, and paging is reset.
        if (Session.currentuser == null) {
            loading = false;
            SwipeRefreshLayout.setRefreshing(false);
            panel_no_messages.setVisibility(View.VISIBLE);
            items.clear();
            can_load_more = true;
            adapter_chats.notifyDataSetChanged();
            items_added = 0;
            start_id = 0;
            hide_loading();
            return;
        }
        if (start_id==0){
            SwipeRefreshLayout.setRefreshing(true);
        }
        else {
            SwipeRefreshLayout.setRefreshing(true);
        }
        // Requests ads when none are queued, so onSuccess may have one to mix into the page.
        if (NativeAds.size() == 0) {
            load_more_ads();
        }

        // Later pages show the footer spinner. The first page relies on the swipe spinner and
        // removes any footer.
        if (start_id>0) {
            show_loading();
        }
        else {
            hide_loading();
        }
        JSONObject jsonData = new JSONObject();
        try {
            if (get_sent){
                jsonData.put("get_sent",get_sent);
            } else if (get_received){
                jsonData.put("get_received",get_received);
            } else if (get_all){
                jsonData.put("get_all",get_all);
            } else {
                jsonData.put("post_chat_id", post_chat_id);
            }
            // Example: after a first page of 12 whose last id is 500, the next request sends
            // start_id 500 and skip 12.
            jsonData.put("start_id", start_id);
            if (start_id > 0) {
                jsonData.put("skip", items_added);
            } else {
                jsonData.put("skip", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        get = new Network.Post(jsonData, Network.host + "/cats/get_chats", new Network.onTaskEnd() {
            @Override
            public void onTaskEnd(String result) {
                // Clears the spinner and the loading flag, which load() and the scroll listener
                // check before starting another request.
                SwipeRefreshLayout.setRefreshing(false);
                SwipeRefreshLayout.setEnabled(true);
                loading = false;

            }

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // The response carries status, a data array of chats, and the server's page
                    // limit.
                    if (result.getString("status").equals("success")) {
                        JSONArray array = result.getJSONArray("data");
                        int limit = result.getInt("limit");
                        // an ad is only mixed into the first page
                        boolean ad_inserted = true;
                        // Only the first page clears the list, resets the counter and allows an
                        // ad.
                        if (start_id == 0) {
                            items.clear();
                            items_added = 0;
                            ad_inserted = false;
                        }

                        boolean save_to_local = false;
                        if (start_id == 0) {
                            save_to_local = true;
                        }

                        for (int i = 0; i < array.length(); i++) {
                            Chat chat = (new Gson()).fromJson(array.get(i).toString(), Chat.class);
                            // Each parsed chat has checkContent called on its remote before it is
                            // added.
                            chat.remote.checkContent();
                            items.add(chat);
                            items_added++;
                            if (i == array.length() - 1) {
                                // The last chat's id becomes the cursor for the next page.
                                start_id = chat.id;
                            }
                            // On the first page, an ad goes in right after the second chat. If the
                            // queue is empty at that point, each later chat tries again. Ad rows
                            // are not counted in items_added, so they do not shift skip.
                            if (i >= 1 && ad_inserted == false) {
                                Chat ad_chat = get_ad_chat();
                                if (ad_chat != null) {
                                    items.add(ad_chat);
                                    ad_inserted = true;
                                }
                            }
                        }
                        // Only the all-chats list's first page is written to local storage.
                        if (save_to_local && get_all){
                            ChatsManager.set(context,items);
                        }
                        adapter_chats.notifyDataSetChanged();
                        // Fewer rows than the server limit means this was the last page; for
                        // example, limit 12 with 5 received stops paging and removes the footer. A
                        // full later page keeps the loading marker that load() already showed, and
                        // a full first page adds it.
                        if (array.length() < limit) {
                            can_load_more = false;
                            hide_loading();
                        } else {
                            if (save_to_local){
                                show_loading();
                            }
                        }
                        if (items.size() > 0) {
                            panel_no_messages.setVisibility(View.GONE);
                        } else {
                            panel_no_messages.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A non-success status on a later page shows a failed footer row; on the
                        // first page it shows the full failed panel with its reload button.
                        if (start_id>0){
                            show_failed_to_load();
                        }else {
                            panel_failed_to_load.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (start_id>0){
                        show_failed_to_load();
                    }else {
                        panel_failed_to_load.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailed(String error) {
                // Transport failures are shown the same way as a non-success status.
                if (start_id>0){
                    show_failed_to_load();
                }else {
                    panel_failed_to_load.setVisibility(View.VISIBLE);
                }
            }
        });
        get.usedelay = true;
        // Later pages, or loads while rows are already shown, set the delay to 1000; a first load
        // into an empty list keeps Network.Post's default.
        if (start_id>0 || items.size()>0){
            get.delay = 1000;
        }
        get.execute();
    }
}
