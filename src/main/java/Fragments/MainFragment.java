/*
 * Shows a paged, two-column grid of posts fetched from a search endpoint, with native ads spliced
 * into the list and placeholder cards after it. The RecyclerView joins two adapters: one over
 * posts (real posts and ad entries) and one over posts_loading (loading or retry placeholders), so
 * scrolling into the second part asks load_posts for the next page. Picking an animal tab or
 * getting a result back from the filter screen resets the filter state and calls load_posts with
 * fresh set, which cancels any pending request and restarts at page 0. load_more_ads fills the
 * NativeAds queue in batches, and get_ad_post takes ads from it one at a time. The mode flags such
 * as is_main, is_favs and hide_tabs are read in onCreate and onCreateView, so callers set them
 * before the fragment is attached.
 */
package Fragments;

import adapters.adapter_posts;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import classes.Animal;
import classes.CatPost;

import com.velbetra.adoptini.App;
import com.velbetra.adoptini.MainActivity;
import com.velbetra.adoptini.Network;
import com.velbetra.adoptini.R;
import com.velbetra.adoptini.Session;
import com.velbetra.adoptini.Settings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.gson.Gson;

import dialogs.FilterActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment {

    /**
     * Mode flags: is_main and is_favs decide which static instance slot this fragment takes, and
     * is_favs or is_history makes load_posts require a logged-in Session user.
     */
    public boolean is_main = false;
    public boolean is_favs = false;
    public boolean is_history = false;

    /**
     * When true, onCreateView hides the animal tabs and the filter bar and shows title instead, or
     * hides the title when it is empty.
     */
    public boolean hide_tabs = false;

    /**
     * Static gate checked by load_more_ads; it is never set in this class, so ad loading stays off
     * until other code sets it to true.
     */
    public static boolean can_load_ads;
    public static MainFragment instance,favs_instance;

    /**
     * A non-empty value replaces the default search endpoint, and custom_json_object then replaces
     * the whole parameter set built from tabs and filters.
     */
    public String custom_search_url = "";
    public JSONObject custom_json_object;

    public boolean auto_load = true;
    public boolean auto_first_loaded = false;

    Context context;

    adapter_posts adapter_posts,adapter_posts_loading;

    ConcatAdapter merged_adapter;

    /**
     * Attaches args only when they are given; the mode flags are plain fields, so the caller sets
     * them on the returned object.
     */
    public static MainFragment newInstance(Bundle args) {
        MainFragment fragment = new MainFragment();
        if(args != null){
            fragment.setArguments(args);
        }
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flags are read here, so they take effect only if they were set before the fragment
        // is created.
        if(is_main)
            instance = this;

        if(is_favs)
            favs_instance = this;
    }

    /**
     * Asks for up to three native ads in one AdLoader batch. It returns early when ads are turned
     * off, in admin mode, before can_load_ads is set, or while a batch is still loading, so two
     * batches never overlap.
     */
    public void load_more_ads()
    {
        if(!App.show_ads)
            return;

        if(show_admin_tools)
            return;

        if(!can_load_ads)
        {
            Log.e("AdMob","cant load yet");
            return;
        }

        if(ads_loading)
        {
            Log.e("AdMob","ads are still being loaded..");
            return;
        }

        String ad_id = "ca-app-pub-3940256099942544/2247696110";

        // App.Is_Debug_ads chooses between the two ad unit ids.
        if(!App.Is_Debug_ads)
            ad_id = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

        Log.e("admob","loading more ads...");

        ads_loading = true;
        new_ads = 0;

        adLoader = new AdLoader.Builder(context, ad_id)
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd ad) {

                        // An ad that arrives after the activity is gone is destroyed at once
                        // instead of being queued.
                        if(getActivity() == null || getActivity().isDestroyed()) {
                            ad.destroy();
                            return;
                        }

                        NativeAds.add(ad);

                        loaded_ads ++;
                        new_ads++;

                        // The first ad of the fragment's life is placed into the posts already
                        // shown; later ads wait in the queue for get_ad_post.
                        if(!first_ad_load)
                        {
                            insert_first_ad();
                            first_ad_load = true;
                        }

                        // One batch fires a callback for each ad, so ads_loading is cleared only
                        // when the loader reports it has finished; the next load_more_ads call can
                        // then start.
                        if(adLoader.isLoading()) {
                            // The AdLoader is still loading ads.
                            // Expect more adLoaded or onAdFailedToLoad callbacks.
                            ads_loading = true;
                        } else {
                            // The AdLoader has finished loading ads.

                            ads_loading = false;

                            Log.e("AdMob","loaded " + new_ads + " new ads");
                            new_ads = 0;
                        }
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // A failed batch also clears the flag, so a later call can try again.
                        ads_loading = false;

                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()

                        // Methods in the NativeAdOptions.Builder class can be
                        // used here to specify individual options settings.
                        .build())
                .build();

        adLoader.loadAds(new AdRequest.Builder().build(), 3);
    }
    /**
     * Takes the oldest queued ad, removes it from NativeAds and wraps it in a CatPost marked
     * is_ad. It returns null when the queue is empty, and it starts a new batch as soon as it
     * hands out the last ad.
     */
    CatPost get_ad_post() {

        if(NativeAds.size() == 0)
            return null;

        NativeAd ad = NativeAds.get(0);


        CatPost post = new CatPost();
        post.is_ad = true;
        post.ad = ad;
        inserted_ads++;

        NativeAds.remove(0);



        Log.e("Admob", "added an ad post , left " + NativeAds.size());

        if(NativeAds.size() <= 0)
        {
            load_more_ads();
        }

        return post;
    }



    /**
     * Does nothing while a page request is in flight, because that page's own loop will insert an
     * ad when it arrives.
     */
    void insert_first_ad() {


        if(loading)
            return;
        if(posts.size() > 0)
        {
            CatPost ad = get_ad_post();
            if(ad != null) {
                // Example: with 5 posts the ad goes to index 3, and with 2 posts to index 1.
                int pos = posts.size() > 3 ? 3 : (posts.size() == 1 || posts.size() == 2 ? 1 : 0);
                posts.add(pos, ad);
                adapter_posts.notifyItemInserted(pos);
                // items_added is the insertion point for later pages, so it has to count this ad
                // or the next page would be inserted before the list's last entry.
                items_added++;

                Log.e("MainFrag", "inserted first ad");
            }
        }
    }
    public boolean show_admin_tools = false;

    int currentTab = -1;
    int animal_id;

    HorizontalScrollView horizontalScrollView,horizontalScrollView_filter;

    LinearLayout holder_animals,holder_filters;

    RecyclerView recyclerView;

    StaggeredGridLayoutManager manager;

    TextView text_records,text_title;

    View panel_nothing_found,panel_filering;
    TextView text_nothing_found;

    int color_normal,color_selected,color_text_normal,color_text_selected;

    Button btn_filter;
    /**
     * Request code for the filter screen, matched in onActivityResult.
     */
    int CODE_FILTER = 999;

    /**
     * -1 means the filter is not set: it is left out of the request and gets no chip.
     */
    int selected_breed_id = -1,selected_age_id = -1,selected_color_id = -1,selected_gender_id = -1,selected_hair_id = -1;

    SwipeRefreshLayout SwipeRefreshLayout;

    ArrayList<String> filters = new ArrayList<>();
    ArrayList<Integer> filters_icons = new ArrayList<>();

    public String nothing_found_value;

    public String title;

    FrameLayout panel_tabs;

    public boolean first_load = false;

    /**
     * Queue of loaded ads waiting to be placed; index 0 is the oldest.
     */
    List<NativeAd> NativeAds = new ArrayList<>();

    int loaded_ads = 0;
    int ads_frequency = 0;
    int ads_steps = 4;

    boolean ads_loading = false;

    AdLoader adLoader;

    int new_ads = 0;

    boolean first_ad_load = false;

    int inserted_ads = 0;

    String of_;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_main, container, false);

        // The Context is kept for the adapters, inflaters and AdLoader used later.
        context = getContext();

        holder_animals = view.findViewById(R.id.holder_animals);
        holder_filters = view.findViewById(R.id.holder_filters);
        horizontalScrollView = view.findViewById(R.id.horizontalScrollView);
        horizontalScrollView_filter = view.findViewById(R.id.horizontalScrollView_filter);
        recyclerView = view.findViewById(R.id.recyclerView);
        SwipeRefreshLayout = view.findViewById(R.id.SwipeRefreshLayout);
        text_records = view.findViewById(R.id.text_records);
        text_title = view.findViewById(R.id.text_title);


        panel_nothing_found = view.findViewById(R.id.panel_nothing_found);
        text_nothing_found = view.findViewById(R.id.text_nothing_found);

        panel_filering = view.findViewById(R.id.panel_filering);
        btn_filter = view.findViewById(R.id.btn_filter);

        panel_tabs = view.findViewById(R.id.panel_tabs);


        panel_tabs.setVisibility(View.VISIBLE);
        panel_nothing_found.setVisibility(View.GONE);


        if(hide_tabs)
        {
            panel_tabs.setVisibility(View.GONE);

            if(!title.equals("")){
                text_title.setVisibility(View.VISIBLE);
                text_title.setText(title);
            }
            else
                text_title.setVisibility(View.GONE);

            panel_filering.setVisibility(View.GONE);

        }

        text_nothing_found.setText(nothing_found_value);

        // Two columns; the scroll logic and update_records read the last visible position of each
        // span.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL));


        adapter_posts = new adapter_posts(context,this,posts);
        adapter_posts_loading = new adapter_posts(context,this,posts_loading);

        // Placeholders come after all posts in the combined list, so any adapter position at or
        // past posts.size() is a placeholder.
        merged_adapter = new ConcatAdapter(adapter_posts ,adapter_posts_loading);

        recyclerView.setAdapter(merged_adapter);



        btn_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, FilterActivity.class);
                intent.putExtra("animal_id",animal_id);
                // The filter screen is started through the activity and gets the current animal_id
                // so it can offer that animal's options.
                getActivity().startActivityForResult(intent,CODE_FILTER);
            }
        });


        manager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();




        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Each span reports its own last visible position, and the larger of the two is
                // the bottom of the grid; -1 stays when nothing is shown.
                int [] positions = new int []{-1,-1};
                manager.findLastVisibleItemPositions(positions);

                int lvis = (positions[1] > positions[0] ? positions[1] : positions[0]);

                if(lvis > -1)
                {
                    // the loading placeholders are visible, fetch the next page
                    if(lvis >= posts.size()) {
                          if(!failed_to_load && !loading)
                              load_posts(false,true);
                        last_visible_item = lvis;
                    }


                }

                update_records();

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });


        // init must run before setTabs, because selecttab paints the tabs with the colors it
        // resolves.
        init();

        // setTabs ends with selecttab(0), which starts the first page load.
        setTabs();

        SwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // The spinner is stopped at once; the loading placeholders show progress instead.
                SwipeRefreshLayout.setRefreshing(false);
                // Reloads from page 0, because load_posts without arguments clears load_more.
                load_posts();
            }
        });

        update_filters();
        return view;
    }

    View view;

    /**
     * Holds real posts and ad entries in display order, backing adapter_posts.
     */
    List<CatPost> posts = new ArrayList<>();
    List<CatPost> posts_loading = new ArrayList<>();

    /**
     * Rebuilds the placeholder list with one card, plus a second when the post count is zero or
     * even. Example: 4 posts give two placeholders, 5 posts give one. The same CatPost object is
     * added both times.
     */
    public void show_loading_posts()
    {
        CatPost post = new CatPost();
        post.is_loading = true;

        posts_loading.clear();
        posts_loading.add(post);

        if(posts.size() == 0 || posts.size() % 2 == 0)
            posts_loading.add(post);

        adapter_posts_loading.notifyDataSetChanged();
    }
    void hide_loading_postss()
    {
        posts_loading.clear();
        adapter_posts_loading.notifyDataSetChanged();
    }

    /**
     * Replaces the placeholders with a single is_reload entry.
     */
    void show_failed_to_load()
    {
        CatPost post = new CatPost();
        post.is_reload  = true;

        hide_loading_postss();

        posts_loading.add(post);
        adapter_posts_loading.notifyDataSetChanged();
    }

    int page = 0;

    /**
     * Retries the current page without clearing the list, because load_more keeps page as it is.
     */
    public void reload()
    {
        load_posts(false,true);
    }
    public void load_posts()
    {
        load_posts(false, false);
    }
    /**
     * fresh abandons any running request and resets paging, so it can start even while loading is
     * true. load_more false restarts at page 0, and load_more true continues from page. Once a
     * short page or no_results sets can_load_more to false, only a call that resets it loads
     * again.
     */
    public void load_posts(boolean fresh, boolean load_more)
    {
        if(fresh)
        {
            // The pending request is cancelled because its callbacks would otherwise add an old
            // page to the new list.
            if(post != null)
                post.cancel(true);
            loading = false;
            page = 0;
            can_load_more = true;
            items_added = 0;
        }

        if(loading)
            return;

        first_load = true;

        if(!load_more) {
            can_load_more = true;
            page = 0;
        }

        if(!can_load_more)
        {
            loading = false;
            return;
        }

        // Page 0 replaces the list, so the old entries are removed and the insertion point and
        // scroll marker go back to zero.
        if(page == 0) {

            int rem = posts.size();
            posts.clear();
            if(rem > 0)
                adapter_posts.notifyItemRangeRemoved(0,rem);
            items_added = 0;
            last_visible_item  = 0;
        }

        show_loading_posts();

        // Clearing the failure flag lets the scroll listener trigger loads again.
        if(failed_to_load)
            failed_to_load = false;

        panel_nothing_found.setVisibility(View.GONE);

        loading = true;

        update_records();

        // Favorites and history need a logged-in user; without one the list is emptied and the
        // nothing-found panel is shown instead of a request.
        if(is_favs || is_history) {
            if (Session.currentuser == null) {
                loading = false;
                SwipeRefreshLayout.setRefreshing(false);

                panel_nothing_found.setVisibility(View.VISIBLE);

                posts.clear();
                adapter_posts.notifyDataSetChanged();

                posts_loading.clear();
                adapter_posts_loading.notifyDataSetChanged();

                return;
            }
        }

        JSONObject parameters = new JSONObject();
        try {
            parameters.put("page",page);

            // A chosen breed is sent in place of animal_id, not alongside it.
            if(selected_breed_id == -1)
                parameters.put("animal_id",animal_id);
            else
                parameters.put("breed_id",selected_breed_id);

            if(selected_color_id > -1)
                parameters.put("color_id",selected_color_id);

            if(selected_age_id > -1)
                parameters.put("age",selected_age_id);

            if(selected_gender_id > -1)
                parameters.put("gender",selected_gender_id);

            if(selected_hair_id > -1)
                parameters.put("hair",selected_hair_id);

            // Index 0 of the region selection means no region, so index i maps to wilayasNames
            // entry i - 1, sent in lower case.
            if(MainActivity.instance != null && MainActivity.instance.selected_wilaya_index > 0)
                parameters.put("wilaya",Settings.wilayasNames.get(MainActivity.instance.selected_wilaya_index - 1).toLowerCase());


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Ads are requested early so that some may be queued by the time this page arrives.
        if(NativeAds.size() == 0)
        {
            load_more_ads();
        }


        String url = Network.host + "/cats/posts_search";


        if(custom_search_url.length() > 0) {
            // The custom object is used as it is and gets page written into it, so the same object
            // carries the latest page number between calls.
            parameters = custom_json_object;

            try {
                parameters.put("page",page);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            url = custom_search_url;
        }


        post = new Network.Post(parameters, url, new Network.onTaskEnd() {
            @Override
            public void onTaskEnd(String result) {

                SwipeRefreshLayout.setRefreshing(false);

                // onTaskEnd clears loading while onSuccess or onFailed handles the result.
                loading = false;
            }

            @Override
            public void onSuccess(JSONObject result) {

                try {

                    int records_old = posts.size();

                    // limit and records are read before the status check, so a response without
                    // either key throws, and the catch below shows the retry entry.
                    String status = result.getString("status");

                    int limit = result.getInt("limit");



                    records = result.getInt("records");


                    // no_results stops paging; the nothing-found panel appears only for the first
                    // page, so an empty later page just removes the placeholders.
                    if(status.equals("no_results"))
                    {
                        can_load_more = false;
                        if(page == 0)
                            panel_nothing_found.setVisibility(View.VISIBLE);
                        hide_loading_postss();

                        update_records();

                        return;
                    }


                    if(NativeAds.size() == 0)
                    {
                        load_more_ads();
                    }


                    // page now names the next page to request, which the scroll listener asks for
                    // with load_more.
                    page ++ ;

                        int pos = posts.size();

                        JSONArray arr = result.getJSONArray("data");


                        int count = 0;

                        boolean ad_inserted = false;
                        for (int n = 0; n < arr.length(); n++) {
                            CatPost post = new Gson().fromJson(arr.get(n).toString(), CatPost.class);

                            post.is_loading = false;
                            post.show_admin_tools = show_admin_tools;
                            // Posts go in at items_added, which follows the end of the list,
                            // including any ad placed by insert_first_ad or any post removed with
                            // removePost.
                            posts.add(items_added,post);
                            items_added ++;
                            count ++;

                            // one ad per page, after the second post
                            if(n >= 1 && !ad_inserted) {
                                CatPost ad = get_ad_post();

                                if(ad != null) {
                                    ad_inserted = true;
                                    posts.add(items_added, ad);
                                    items_added++;
                                }
                            }

                        }

                    // A page shorter than limit is taken as the last one. Example: with limit 20
                    // and 12 items, paging stops and the placeholders go away; a full page puts
                    // them back for the next request.
                    if (count < limit)
                    {
                            can_load_more = false;
                            hide_loading_postss();
                    }
                        else {
                            show_loading_posts();
                        }

                    // The whole list is refreshed, since posts and ads were inserted at several
                    // places.
                    adapter_posts.notifyDataSetChanged();


                        update_records();


                    } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("error",e.getMessage());

                    // Any parse or key error in the response leaves the posts already added and
                    // shows the retry entry instead of placeholders.
                    show_failed_to_load();
                }
            }

            @Override
            public void onFailed(String msg) {

                Log.e("error",msg);

                // This flag stops the scroll listener from firing more requests until load_posts
                // runs again.
                failed_to_load = true;
                show_failed_to_load();

                update_records();

            }

        });
        post.usedelay = true;
        post.delay = 500;
        post.execute();

        isFirst_load = false;
    }
    int items_added = 0;
    boolean isFirst_load = true;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e("mainFrag","onActivityResult " + requestCode + " " + resultCode);

        // Only the main fragment handles the filter result, and only when the filter screen
        // returns result code 200.
        if(requestCode == CODE_FILTER && is_main && resultCode == 200)
        {
            Bundle bd = data.getExtras();
            selected_breed_id = bd.getInt("selected_breed_id");
            selected_age_id = bd.getInt("selected_age_id");
            selected_color_id = bd.getInt("selected_color_id");
            selected_gender_id = bd.getInt("selected_gender_id");
            selected_hair_id = bd.getInt("selected_hair_id");

            String text_breed = bd.getString("text_breed");
            String text_age = bd.getString("text_age");
            String text_color = bd.getString("text_color");
            String text_gender = bd.getString("text_gender");
            String text_hair = bd.getString("text_hair");

            // The chips are rebuilt from scratch: one label for each filter whose id is above -1,
            // in the order breed, age, color, gender, hair.
            filters.clear();

            if(selected_breed_id > -1)
                filters.add(text_breed);

            if(selected_age_id > -1)
                filters.add(text_age);

            if(selected_color_id > -1)
                filters.add(text_color);

            if(selected_gender_id > -1)
                filters.add(text_gender);

            if(selected_hair_id > -1)
                filters.add(text_hair);

            update_filters();
            // Fresh reload, so a request still running with the old filters is cancelled.
            load_posts(true,false);
        }
    }

    int last_visible_item;

    /**
     * Positions past the end are ignored. items_added is lowered so the next page is still
     * inserted at the end of the list.
     */
    public void removePost(int pos)
    {
        if(pos > posts.size() - 1)
            return;
        posts.remove(pos);
        items_added --;
        adapter_posts.notifyItemRemoved(pos);
    }
    void init()
    {

        // of_ is the word placed between the two counts in update_records.
        of_ = getString(R.string.of);

        // One TypedValue is reused; each resolveAttribute call overwrites it, so data is read
        // right after each call.
        TypedValue typedValue = new TypedValue();

        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.colorTag_back, typedValue, true);
        color_normal = typedValue.data;

        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
        color_selected = typedValue.data;

        theme.resolveAttribute(R.attr.colorText_primary, typedValue, true);
        color_text_normal = typedValue.data;

        theme.resolveAttribute(R.attr.colorText_white, typedValue, true);
        color_text_selected = typedValue.data;
    }

    boolean loading = false;
    int records = 0;
    boolean can_load_more = true;

    boolean failed_to_load = false;

    /**
     * Shows "shown of total", where shown is the number of non-ad entries up to the last visible
     * position. Example: entries [post, post, ad, post] with the last visible at 3 give 3. The
     * label stays hidden while the first page loads or when no entries have been added.
     */
    void update_records()
    {
        int [] positions = new int []{-1,-1};
        manager.findLastVisibleItemPositions(positions);

        int lvis = (positions[1] > positions[0] ? positions[1] : positions[0]);

        int real_pos = 0;

        if(lvis > -1)
        {
            // count the visible posts, ads excluded
            for(int n = 0;n <= lvis && n < posts.size();n++)
            {
                if(posts.get(n).is_ad)
                    continue;
                real_pos ++;
            }
        }

        if(loading && page == 0) {
            text_records.setVisibility(View.INVISIBLE);
        }
        else
        {
            if(items_added > 0) {
                text_records.setText(Html.fromHtml("<b>" + real_pos + "</b> " + of_ + " " + records));
                text_records.setVisibility(View.VISIBLE);
            }
            else
                text_records.setVisibility(View.INVISIBLE);
        }
    }


    Network.Post post;

    /**
     * Builds one tab for each entry in Animal.animals, using its index as the view id so that
     * selecttab can find it again. Only active animals get a click listener.
     */
    void setTabs() {

        holder_animals.removeAllViews();


        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for(int n = 0;n < Animal.animals.size();n++) {
            View view = inflater.inflate(R.layout.item_animal_btn, null);
            CardView panel = view.findViewById(R.id.card);
            TextView text = view.findViewById(R.id.title);
            ImageView icon = view.findViewById(R.id.icon);

            Animal animal = Animal.animals.get(n);

            text.setText(animal.get());

            view.setId(n);
            icon.setImageResource(animal.icon);

            holder_animals.addView(view);

            if (animal.active) {
                int index = n;
                panel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selecttab(index);
                    }
                });
            }
        }

        // currentTab starts at -1, so this first call always resets the filters and loads.
        selecttab(0);
    }
    /**
     * Switching to a different tab clears the filter screen's stored choices and all filter ids,
     * then reloads for the new animal_id. Selecting the current tab again only restyles the tabs.
     */
    void selecttab(int n) {

        if(currentTab != n)
        {
            FilterActivity.force_clear();

            selected_age_id = -1;
            selected_color_id = -1;
            selected_breed_id = -1;
            selected_gender_id = -1;
            selected_hair_id = -1;


            filters.clear();
            filters_icons.clear();
            update_filters();

            animal_id = Animal.animals.get(n).id;

            load_posts(true,false);

        }
        currentTab = n;

        for(int i = 0;i < Animal.animals.size();i++) {
            View view = holder_animals.findViewById(i);
            CardView panel = view.findViewById(R.id.card);
            TextView text = view.findViewById(R.id.title);
            ImageView icon = view.findViewById(R.id.icon);

            if(i == n) {

                // Scrolls so the selected tab starts half its width before the strip's left edge.
                horizontalScrollView.smoothScrollTo(view.getLeft() - view.getWidth() /2,0);

                panel.setCardBackgroundColor(color_selected);
                text.setTextColor(color_text_selected);
                icon.setColorFilter(color_text_selected);
            }
            else
            {
                panel.setCardBackgroundColor(color_normal);
                text.setTextColor(color_text_normal);
                icon.setColorFilter(color_text_normal);
            }

            if(!Animal.animals.get(i).active)
            {
                // Inactive animals are dimmed on every pass, whether selected or not.
                view.setAlpha(0.2f);
            }

            if(i != n) text.setTextColor(color_text_normal);
        }
    }

    /**
     * Rebuilds the filter chips from filters; with none, the filter bar is hidden. Chip icons are
     * always hidden here.
     */
    void update_filters()
    {
        holder_filters.removeAllViews();

        if(filters.size() == 0)
        {
            panel_filering.setVisibility(View.GONE);
            return;
        }
        else
            panel_filering.setVisibility(View.VISIBLE);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for(int n = 0;n < filters.size();n++) {
            View view = inflater.inflate(R.layout.item_filter, null);

            TextView text = view.findViewById(R.id.text);
            ImageView icon = view.findViewById(R.id.icon);


            text.setText(filters.get(n));
            icon.setVisibility(View.GONE);

            holder_filters.addView(view);
        }


    }


}
