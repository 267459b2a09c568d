/*
 * The app's main screen. It hosts four fragment pages in a ViewPager with tab buttons, badges and
 * sliding title panels, plus a side menu that opens from a profile button or a drag gesture from
 * the right edge. It also has a location picker that reloads the post feed, checks for app updates
 * through Play in-app updates and a server version endpoint, and routes dynamic links and
 * "open_chat" extras to other activities. Other classes reach it through the static instance and
 * is_on_foreground fields. onCreate must set instance before calculateDisplayMetrics and the touch
 * code, since both read the window and density through it.
 */
package com.velbetra.adoptini;

import CustomViews.PickerView;
import CustomViews.ViewPageAdapter;

import Fragments.ChatsFragment;
import Fragments.MainFragment;
import Fragments.MoreFragment;
import Fragments.NewPostTypeFragment;
import Fragments.NotifsFragment;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import classes.Animal;
import classes.ChatsManager;
import classes.NotifsManager;
import classes.Pickerview_item;
import classes.PostChatsManager;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import dialogs.BottomPickerActivity;
import dialogs.CustomDialog;
import dialogs.LoadingActivity;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Tools;

public class MainActivity extends BaseActivity {

    /**
     * Set in onCreate and cleared in onDestroy, so it is null before the first onCreate and after
     * destruction. calculateDisplayMetrics, the drag and side-menu code and send_fcm_token all go
     * through it.
     */
    public static MainActivity instance;
    Button btn_add;
    MaterialButton btn_messages;
    FrameLayout mainlayout;
    boolean firstLoad = false;

    /**
     * Index into the picker list, where entry 0 is the "anywhere" item. Wilaya i of
     * Settings.wilayas therefore sits at index i + 1. The index is persisted under
     * "selected_wilaya" and stays -1 only until onCreate reads it.
     */
    public int selected_wilaya_index = -1;

    ViewPager viewPager;
    /**
     * tabs_ids and tabs_notifs_ids are parallel lists: the same index pairs a tab button id with
     * its badge view id. tab_flag_notif depends on that pairing.
     */
    ArrayList<Integer> tabs_ids;
    ArrayList<Integer> tabs_notifs_ids;

    ImageView notif_update;
    /**
     * Set by check_update_server when the server reports a newer version code. While true, tapping
     * the logo opens the update dialog instead of the about screen.
     */
    boolean update_availble = false;

    boolean dissmissed_methods_warning = false;

    /**
     * Stays false until the first onPageSelected, so the first title switch after startup is not
     * animated and later ones are.
     */
    boolean first_tab_set = false;

    /**
     * Title panel ids in tab order. set_title indexes this array up to tabs_ids.size(), so both
     * must keep the same length.
     */
    int[] tab_titles_ids = new int[]{
            R.id.panel_title_tab_0,
            R.id.panel_title_tab_1,
            R.id.panel_title_tab_2,
            R.id.panel_title_tab_3
    };

    /**
     * Together with skips, makes the first onResume after a welcome-screen launch return early.
     */
    boolean first_launch = false;

    /**
     * True after setUp_tabs, onResume and onRestart; false after onPause and onDestroy.
     */
    public static boolean is_on_foreground = false;

    int skips = 0;

    /**
     * Request codes matched in onActivityResult: CODE_UPDATE for the Play update flow and
     * CODE_LOGIN for LoginActivity.
     */
    int CODE_UPDATE = 999699;
    int CODE_LOGIN = 99;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        AndroidThreeTen.init(this);

        Animal.init(this);
        // Must be assigned before calculateDisplayMetrics and any touch dispatch, because both
        // read the window and density through instance.
        instance = this;

        firstLoad = false;

        // The dynamic link lookup completes asynchronously. The listeners are registered with the
        // activity, so they are tied to its lifecycle; a null result means the launch carried no
        // link.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();

                            Log.e("Main", "got link!");

                            // For a query "postid=42&src=x", vars becomes ["postid=42", "src=x"]
                            // and the loop stores postid→"42" and src→"x". A null query gives an
                            // empty array, so no activity is started.
                            String[] vars = deepLink.getEncodedQuery() == null ? new String[0] : deepLink.getEncodedQuery().split("&");

                            // A key repeated in the query overwrites the earlier value, so the
                            // last occurrence wins.
                            Dictionary query = new Hashtable<>();

                            for (int i = 0; i < vars.length; i++) {
                                String[] pair = vars[i].split("=");
                                query.put(pair[0], pair[1]);
                                Log.e("query", pair[0] + ": " + pair[1]);
                            }

                            // postid is checked first, so it wins when both keys are present. "42"
                            // opens PostActivity with extra "id" = 42. A non-numeric value makes
                            // Integer.parseInt throw NumberFormatException.
                            if (query.get("postid") != null) {
                                int post_id = Integer.parseInt((String) query.get("postid"));

                                Intent intent = new Intent(MainActivity.this, PostActivity.class);
                                intent.putExtra("id", post_id);
                                startActivity(intent);

                            } else if (query.get("profileid") != null) {
                                int profile_id = Integer.parseInt((String) query.get("profileid"));

                                Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
                                intent.putExtra("id", profile_id);
                                startActivity(intent);

                            }
                        }

                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("Main", "getDynamicLink:onFailure", e);
                    }
                });


        // setting up ui elements

        btn_profile = findViewById(R.id.btn_profile);
        // These fields are declared further down with the side-menu state. They must be bound
        // here, before updateUI, calculateDisplayMetrics and the listeners below use them.
        layout_main = findViewById(R.id.layout_main);
        frame_fragment_menu = findViewById(R.id.frame_fragment_menu);
        shadowright = findViewById(R.id.shadowright);
        overframe = findViewById(R.id.overframe);
        picker_location = findViewById(R.id.picker_location);
        viewPager = findViewById(R.id.viewPager);
        btn_add = findViewById(R.id.btn_add);
        notif_update = findViewById(R.id.notif_update);

        notif_update = findViewById(R.id.notif_update);
        // The update badge stays hidden until check_update_server finds a higher server version
        // code.
        notif_update.setVisibility(View.GONE);

        findViewById(R.id.image_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a pending update the logo opens the about screen. Otherwise a dialog
                // offers the store or "remind me later". The latter only clears the flag and hides
                // the badge for this activity instance, and the next onCreate queries the server
                // again.
                if (!update_availble) {
                    AboutActivity.show(MainActivity.this);
                } else {
                    // CustomDialog is configured through static switches, which are set
                    // immediately before each show call.
                    CustomDialog.has_ok = true;
                    CustomDialog.has_cancel = true;

                    String msg = getString(R.string.new_version_desc_1) + "\n" +
                            "\n" +
                            getString(R.string.new_version_desc_2);

                    CustomDialog.show(MainActivity.this,
                            getString(R.string.New_update),
                            msg,
                            getString(R.string.ok),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AboutActivity.open_store(MainActivity.this);
                                }
                            },
                            getString(R.string.Remind_me_later),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    update_availble = false;
                                    notif_update.setVisibility(View.GONE);
                                }
                            });
                }
            }
        });

        // Defaults to 0, the "anywhere" entry, when nothing is stored yet.
        selected_wilaya_index = Settings.getInt("selected_wilaya", 0);
        // setting up picker
        List<Pickerview_item> list = new ArrayList<>();

        // The "anywhere" item is inserted just before the first wilaya. Three wilayas give
        // [anywhere, w0, w1, w2], size 4. An empty wilaya list leaves the picker list empty,
        // without even the "anywhere" item.
        for (int i = 0; i < Settings.wilayas.size(); i++) {

            if (i == 0) {
                Pickerview_item item = new Pickerview_item();
                item.value = getString(R.string.anywhere);
                list.add(item);
            }

            Pickerview_item item = new Pickerview_item();
            item.value = Settings.wilayas.get(i).name.toLowerCase();
            list.add(item);
        }

        // Resets a stored index that no longer fits. With 4 entries, a stored 7 becomes 0. With an
        // empty list, size - 1 is -1, so any stored index resets to 0.
        if (selected_wilaya_index > list.size() - 1) selected_wilaya_index = 0;

        picker_location.init(getString(R.string.Select_wilaya), list, selected_wilaya_index, new BottomPickerActivity.Listener() {
            @Override
            public void onItemClick(String value, int index) {
                // The chosen index is persisted, and the main feed is reloaded through the static
                // MainFragment.instance with load_posts(true, false).
                selected_wilaya_index = index;
                Settings.setInt("selected_wilaya", index);
                MainFragment.instance.load_posts(true, false);
            }
        });


        // overframe starts hidden. openSide shows it, and closeSide hides it again once its
        // animation ends.
        if (overframe.getVisibility() == View.VISIBLE) overframe.setVisibility(View.GONE);

        overframe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSide();
            }
        });

        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new_post();
            }
        });


        // Fills width, which dispatchTouchEvent uses for the drag range and the right-edge grab
        // zone.
        calculateDisplayMetrics();
        updateUI();


        btn_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSide();
            }
        });

        // Starting the welcome screen pauses this activity. first_launch lets onResume skip its
        // first run.
        if (Settings.is_first_launch()) {
            show_welcome();
            first_launch = true;
        }

        setUp_tabs();



        // Forces sideopen to true so that toggleside calls closeSide. closeSide flips sideopen
        // back to false, moves the menu off to the right, resets layout_main and disables menu
        // touch, using the 300 ms duration that toggleside sets.
        sideopen = true;
        toggleside();

        // The Play in-app update check and the server version check run independently, and either
        // can report an update.
        check_update();
        check_update_server();

    }



    /**
     * Reads the installed versionCode and sends a GET to /cats/app_version_code, configured with
     * delay 2000 and usedelay on. If the server returns 15 and the app is 14, the flag is set and
     * the badge shown; an equal or lower value changes nothing. A missing "version_code" key is
     * caught as JSONException and only printed, and onFailed ignores errors.
     */
    void check_update_server() {
        try {
            int versioncode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            Network.Get get = new Network.Get(Network.host + "/cats/app_version_code", new Network.onTaskEnd() {
                @Override
                public void onSuccess(JSONObject json) {
                    try {
                        if (json.getInt("version_code") > versioncode) {
                            update_availble = true;
                            notif_update.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String error) {

                }

                @Override
                public void onTaskEnd(String output) {

                }
            });

            get.delay = 2000;
            get.usedelay = true;
            get.execute();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posting requires a logged-in user who is not suspended. Otherwise a warning toast is shown
     * and no dialog opens.
     */
    void new_post() {
        if (Session.currentuser == null) {
            Toasty.warning(context, getString(R.string.Login_to_post)).show();
            return;
        }

        if (Session.currentuser.suspended) {
            Toasty.warning(context, getString(R.string.suspended_post_notice)).show();
            return;
        }

        new_post_now();
    }

    /**
     * Opens the post-type chooser dialog on the support fragment manager.
     */
    void new_post_now() {
        NewPostTypeFragment.showDialog(getSupportFragmentManager());
    }

    /**
     * tab_id must be one of the four tab button view ids, not a page position. Its index in
     * tabs_ids selects the matching badge in tabs_notifs_ids.
     */
    public void tab_flag_notif(int tab_id, boolean has_notif) {
        int index = tabs_ids.indexOf(tab_id);
        findViewById(tabs_notifs_ids.get(index)).setVisibility(has_notif ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the tab and badge id lists, places the four fragments, wires the pager and tab
     * buttons, restores the last tab and handles an "open_chat" extra. It runs once from onCreate,
     * after viewPager is bound.
     */
    void setUp_tabs() {
        // tabs
        tabs_ids = new ArrayList<>();
        tabs_ids.add(R.id.btn_tab_0);
        tabs_ids.add(R.id.btn_tab_1);
        tabs_ids.add(R.id.btn_tab_2);
        tabs_ids.add(R.id.btn_tab_3);

        tabs_notifs_ids = new ArrayList<>();
        tabs_notifs_ids.add(R.id.btn_tab_0_notif);
        tabs_notifs_ids.add(R.id.btn_tab_1_notif);
        tabs_notifs_ids.add(R.id.btn_tab_2_notif);
        tabs_notifs_ids.add(R.id.btn_tab_3_notif);

        // All badges start hidden. tab_flag_notif turns them on individually later.
        for (int i = 0; i < tabs_notifs_ids.size(); i++) {
            findViewById(tabs_notifs_ids.get(i)).setVisibility(View.GONE);
        }


        MainFragment mainFragment = MainFragment.newInstance(null);
        mainFragment.is_main = true;
        mainFragment.nothing_found_value = getString(R.string.No_posts_found) + "\n" + getString(R.string.try_different_search_filters);


        JSONObject queryparams = new JSONObject();
        try {
            queryparams.put("animal_id", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String query = Network.host;
        ChatsFragment chatsFragment = ChatsFragment.newInstance();
        chatsFragment.get_all = true;
        chatsFragment.notice_1_text = getString(R.string.No_messages);
        chatsFragment.notice_2_text = getString(R.string.chat_all_desc);
        chatsFragment.title_text = "";


        NotifsFragment notifsFragment = NotifsFragment.newInstance();
        final MoreFragment moreFragment = MoreFragment.newInstance();

        // The four fragments are placed into their own containers by tag. The commit is scheduled
        // rather than run immediately, so static fragment instances such as
        // NotifsFragment.instance can still be null right after this call.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_fragment, mainFragment, "main_fragment")
                .replace(R.id.messages_fragment, chatsFragment, "messages_fragment")
                .replace(R.id.notifs_fragment, notifsFragment, "notifs_fragment")
                .replace(R.id.more_fragment, moreFragment, "more_Fragment")
                .commit();

        int count = tabs_ids.size();

        ViewPageAdapter mViewPageAdapter = new ViewPageAdapter(count);

        // The offscreen limit equals the page count of 4, so ViewPager keeps every page alive
        // instead of destroying distant ones while swiping.
        viewPager.setOffscreenPageLimit(count);
        viewPager.setAdapter(mViewPageAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // On each page change this recolors the buttons and moves the title panels. It
                // also marks notifications as seen when page 2 is shown, and persists the page for
                // the next launch.
                updateBtns(position);
                set_title(position, first_tab_set);

                first_tab_set = true;

                if (position == 2 && NotifsFragment.instance != null) {
                    NotifsFragment.instance.mark_notifs_as_seen();
                }

                Settings.setInt("mainactivity_last_tab", position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Each tab button smooth-scrolls the pager to its own index. The final copy of i is what
        // the anonymous listener captures.
        for (int i = 0; i < tabs_ids.size(); i++) {
            final int index = i;
            ((MaterialButton) findViewById(tabs_ids.get(i))).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(index, true);
                }
            });
        }

        // Restores the last page. onPageSelected does not fire when the stored page is already
        // current (for example 0), so the buttons and titles are updated explicitly and without
        // animation.
        int last_tab_index = Settings.getInt("mainactivity_last_tab", 0);
        viewPager.setCurrentItem(last_tab_index);

        updateBtns(last_tab_index);

        set_title(last_tab_index, false);

        is_on_foreground = true;


        // A launch carrying "open_chat" goes straight to ChatActivity with "chat_id", which reads
        // as 0 if absent. The key is removed from the activity's intent so a later read of that
        // intent does not open the chat again.
        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("open_chat")) {
            int chat_id = b.getInt("chat_id");
            getIntent().removeExtra("open_chat");

            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra("chat_id", chat_id);
            context.startActivity(intent);
        }

    }

    /**
     * The selected tab gets its own color from colors: primary for 0 and 3, messaging for 1,
     * status-away for 2. Every other tab gets the theme's primary text color. colors has four
     * entries, so tabs_ids must not grow past four.
     */
    void updateBtns(int tab_index) {

        ColorStateList color_unselected = ColorStateList.valueOf(Tools.get_resource_color(context, R.attr.colorText_primary));
        ColorStateList color_selected = ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary));
        ColorStateList color_chat_selected = ColorStateList.valueOf(getResources().getColor(R.color.colorMessaging));
        ColorStateList color_info_selected = ColorStateList.valueOf(getResources().getColor(R.color.colorStatusAway));
        ColorStateList color_more_selected = ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary));

        ColorStateList[] colors = new ColorStateList[]{color_selected, color_chat_selected, color_info_selected, color_more_selected};

        for (int i = 0; i < tabs_ids.size(); i++) {
            final MaterialButton btn = findViewById(tabs_ids.get(i));

            if (i == tab_index) {
                btn.setIconTint(colors[i]);
                btn.setTextColor(colors[i]);
            } else {
                btn.setIconTint(color_unselected);
                btn.setTextColor(color_unselected);
            }

        }
    }

    /**
     * panelh is 50 dp from Tools.DpToPx, e.g. 100 px at density 2. The selected panel moves to
     * translationY 0 and every other panel moves down by panelh, either instantly or over 300 ms.
     * Hides are posted to the panel's queue, while the show runs at once.
     */
    void set_title(int tab_index, boolean animate) {
        int panelh = Tools.DpToPx(MainActivity.this, 50);

        for (int i = 0; i < tabs_ids.size(); i++) {
            // 1. get panel title by index of tab
            final LinearLayout panel = findViewById(tab_titles_ids[i]);

            // 2. set title panel status
            if (i == tab_index) {
                // show panel
                if (!animate) {
                    panel.setTranslationY(0);
                } else {
                    panel.animate().translationY(0).setDuration(300).start();
                }


            } else {
                // hide panel
                panel.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!animate) {
                            panel.setTranslationY(panelh);
                        } else {
                            panel.animate().translationY(panelh).setDuration(300).start();
                        }
                    }
                });

            }
        }
    }

    /**
     * Only starts WelcomeActivity. The first_launch bookkeeping happens in onCreate.
     */
    void show_welcome() {
        startActivity(new Intent(this, WelcomeActivity.class));
    }


    /**
     * Runs when an already running instance receives a new intent. It handles "open_chat" the same
     * way setUp_tabs does at creation.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent must come first so that getIntent().removeExtra below acts on the new intent,
        // not the one from creation.
        setIntent(intent);
        Log.e("onNewIntent", "onNewIntent");

        Bundle b = intent.getExtras();
        if (b != null && b.containsKey("open_chat")) {
            int chat_id = b.getInt("chat_id");
            getIntent().removeExtra("open_chat");

            Intent new_intent = new Intent(context, ChatActivity.class);
            new_intent.putExtra("chat_id", chat_id);
            context.startActivity(new_intent);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // On a first launch, the first resume follows the welcome screen and returns here. skips
        // then becomes 1, so every later resume runs fully. Without first_launch nothing is
        // skipped.
        if (first_launch && skips == 0) {
            skips++;
            return;
        }

        // Reloads posts only when the main fragment exists and its first_load flag is false.
        if (MainFragment.instance != null && !MainFragment.instance.first_load) {
            MainFragment.instance.load_posts();
        }

        // Snaps the title panels to the current page without animation, in case their translations
        // changed while the activity was hidden.
        set_title(viewPager.getCurrentItem(), false);

        is_on_foreground = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        set_title(viewPager.getCurrentItem(), false);
        is_on_foreground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        is_on_foreground = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        is_on_foreground = false;
        // Clearing the static reference stops other classes from reaching a destroyed activity
        // through instance.
        instance = null;
    }

    /**
     * Asks Play for update info. Only when an update is available and the IMMEDIATE type is
     * allowed does it start the update flow, with CODE_UPDATE; the outcome arrives in
     * onActivityResult.
     */
    void check_update() {
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(context);

        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {

            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {

                    show_update_availble();

                    appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            // Or 'AppUpdateType.FLEXIBLE' for flexible updates.
                            AppUpdateType.IMMEDIATE,
                            // The current activity making the update request.
                            this,
                            // Include a request code to later monitor this update request.
                            CODE_UPDATE);

                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                    Log.e("update_failed", e.getMessage());
                }
            }
        });
    }

    void show_update_availble() {
    }

    /**
     * Screen size in pixels from calculateDisplayMetrics. width sets the drag range in
     * dispatchTouchEvent.
     */
    int width;
    int height;

    /**
     * Reads the display through instance, so it only works after onCreate has assigned instance.
     */
    void calculateDisplayMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        instance.getWindowManager().getDefaultDisplay().getMetrics(dm);
        height = dm.heightPixels;
        width = dm.widthPixels;
    }

    /**
     * Asks for confirmation first. "Yes" calls logout, and "No" passes a null listener, so the
     * dialog only closes.
     */
    void logout_() {
        CustomDialog.has_ok = true;
        CustomDialog.has_cancel = true;
        CustomDialog.icon_res = R.drawable.ic_undraw_login_re_4vu2;
        CustomDialog.show(this,
                getString(R.string.Logout),
                getString(R.string.Are_you_sure_you),
                getString(R.string.Yes),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logout();
                    }
                },
                getString(R.string.No),
                null);
    }

    /**
     * Shows a loading overlay and sends a GET to /cats/user_logout after a 1000 delay. Only on
     * success are the local chat, notification and post-chat stores cleared, the session removed,
     * the UI and side menu reset and the feeds reloaded. onFailed does nothing, so a failed
     * request leaves the user logged in. onTaskEnd hides the overlay.
     */
    void logout() {
        LoadingActivity.show(this, "...");
        Network.Get get = new Network.Get(Network.host + "/cats/user_logout", new Network.onTaskEnd() {
            @Override
            public void onSuccess(JSONObject output) {
                ChatsManager.clear(MainActivity.this);
                NotifsManager.clear(MainActivity.this);
                PostChatsManager.clear(MainActivity.this);

                Session.removeUser();
                updateUI();

                closeSide();

                // Each fragment is reached through its static instance and is skipped when that
                // instance is null.
                if (MainFragment.instance != null)
                    MainFragment.instance.load_posts(true, false);
                if (MainFragment.favs_instance != null)
                    MainFragment.favs_instance.load_posts(true, false);
                if (NotifsFragment.instance != null)
                    NotifsFragment.instance.load();
                if (ChatsFragment.all_instance != null) {
                    // loading is cleared before force_load, so the chat list reload starts from a
                    // non-loading state.
                    ChatsFragment.all_instance.loading = false;
                    ChatsFragment.all_instance.force_load();
                }
            }

            @Override
            public void onTaskEnd(String output) {
                LoadingActivity.hide();
            }

            @Override
            public void onFailed(String error) {

            }
        });
        get.delay = 1000;
        get.usedelay = true;
        get.execute();

    }

    /**
     * The result returns with CODE_LOGIN, and onActivityResult then refreshes the profile picture
     * and menus.
     */
    public void login() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, CODE_LOGIN);
    }

    /**
     * Requires a logged-in user, because it reads Session.currentuser.id without a null check.
     */
    public void show_profile() {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("id", Session.currentuser.id);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded to every attached fragment, so a fragment also sees request
        // codes it did not issue and must check requestCode itself.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            f.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == CODE_LOGIN) {
            updateUI();
        }

        if (requestCode == CODE_UPDATE) {
            // Any result other than RESULT_OK from the immediate update flow is logged and passed
            // to show_update_availble.
            if (resultCode != RESULT_OK) {
                Log.e("update", "Update flow failed! Result code: " + resultCode);
                show_update_availble();
            } else {
                Log.e("update", "Update flow success, Result code: " + resultCode);
            }
        }
    }

    /**
     * Revokes the Facebook permissions with a Graph DELETE on /me/permissions and logs out of
     * LoginManager in the callback, then signs out of Google. Each provider has its own try block,
     * so an exception in the Facebook step does not skip the Google step; exceptions are
     * swallowed.
     */
    void signOut() {

        try {
            if (AccessToken.getCurrentAccessToken() != null) {
                new GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        "/me/permissions/",
                        null,
                        HttpMethod.DELETE,
                        new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse graphResponse) {
                                LoginManager.getInstance().logOut();
                            }
                        }).executeAsync();
            }
        }catch (Exception e){}


        try {
            // Build a GoogleSignInClient with the default sign-in options.
            GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this,
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken(getString(R.string.default_web_client_id))
                            .requestEmail()
                            .build());

            mGoogleSignInClient.signOut();
        }catch (Exception e){}

    }

    public void updateUI(){
        updateUI(false);
    }
    /**
     * Loads the user's picture into btn_profile, or the default image when logged out. It can show
     * a welcome dialog, then refreshes the menu and more fragments through their static instances.
     */
    public void updateUI(boolean welcome) {
        // load profile picture.
        if (Session.currentuser == null) {
            btn_profile.setImageResource(R.drawable.image_profile);
        } else {
            // NO_CACHE on both the network and memory policies makes Picasso skip cached copies
            // and not store the result, so a new picture at the same URL shows up immediately.
            Picasso.get()
                    .load(Session.currentuser.picture)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .placeholder(R.drawable.image_profile)
                    .into(btn_profile);
        }

        // The welcome dialog's second button has an empty listener, so it only dismisses the
        // dialog.
        if (welcome){
            CustomDialog.has_ok = true;
            CustomDialog.has_cancel = true;
            CustomDialog.lottie_animation = R.raw.lottie_cat_space_hi;

            CustomDialog.show(this,
                    getString(R.string.welcome_to_adoptini),
                    getString(R.string.welcome_text) + "\n" +
                    "\n" +
                    getString(R.string.welcome_notice),
                    getString(R.string.go_to_profile),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            show_profile();
                        }
                    }, getString(R.string.i_will_do_that_later),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
        }

        // update side menu state
        if (MenuFragment.instance != null) {
            MenuFragment.instance.updateUi();
        }
        if (MoreFragment.instance != null) {
            MoreFragment.instance.updateUi();
        }


    }



    /**
     * Declared public and updated by updateUI. Tapping it opens the side menu.
     */
    public CircleImageView btn_profile;


    RelativeLayout layout_main;
    FrameLayout frame_fragment_menu,
            shadowright,
            overframe;
    PickerView picker_location;

    /**
     * opening and closing are true while a side animation runs; openSide, closeSide and
     * dispatchTouchEvent ignore new requests meanwhile. The 300 ms duration is used for taps and
     * slow releases, 200 ms for flings, and duration holds whichever was chosen last.
     */
    boolean sideopen = false;
    boolean opening = false;
    boolean closing = false;
    int openclose_duration = 300;
    int openclose_duration2 = 200;
    int duration;

    /**
     * posx is the x at ACTION_DOWN. dragvalue is the layout translation at that moment: 0 when
     * closed, offset when open. delta is the clamped current translation. lastdelta is the x
     * change since the previous move, positive when the finger moves left, and lastdelta2 keeps
     * the previous x.
     */
    float posx;
    boolean canceldrag;
    boolean sidemoving;
    float delta;
    float lastdelta,
            lastdelta2;
    float dragvalue;

    boolean doubleBackToExitPressedOnce = false;

    /**
     * offset is minus (width minus 100 dp). At 1080 px and density 3 that is -780, leaving a 300
     * px strip of the main layout visible when open. While a gesture is tracked, super is never
     * called and true is returned, so child views get none of its events.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float offset = -(width - Functions.dpToPx(instance, 100));
        float confirmdrag = Functions.dpToPx(instance, 20);

        // When closed, a drag is tracked only if ACTION_DOWN lands within 20 dp of the right edge
        // (x at least 1020 in the example). Any other press is marked canceldrag and passed
        // through untouched.
        if (!sideopen) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (event.getX() < width - confirmdrag) {
                    canceldrag = true;
                }
            }
        }

        // When open, only presses inside the left 100 dp strip (x up to 300 in the example) are
        // tracked. Others pass through.
        if (sideopen) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (event.getX() > Functions.dpToPx(instance, 100)) canceldrag = true;
            }
        }

        // The canceled gesture's UP or CANCEL clears canceldrag, so the next ACTION_DOWN is judged
        // afresh.
        if (canceldrag && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
            canceldrag = false;
            return super.dispatchTouchEvent(event);
        }

        if (canceldrag) {
            return super.dispatchTouchEvent(event);
        }

        // A touch during an open or close animation is passed to the children and not tracked.
        if (closing || opening) {
            return super.dispatchTouchEvent(event);
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            sidemoving = false;

            if (!sideopen) {
                dragvalue = 0;
            } else {
                dragvalue = offset;
            }

            delta = dragvalue;
            posx = event.getX();
            lastdelta2 = event.getX();
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Starting closed with dragvalue 0, a press at x 1050 moved to 650 gives delta -400.
            // The two clamps keep delta between offset and 0.
            delta = dragvalue - (posx - event.getX());

            delta = Math.min(delta, 0);
            delta = Math.max(delta, offset);

            lastdelta = lastdelta2 - event.getX();
            lastdelta2 = event.getX();

            // Nothing moves until the finger travels more than 5 dp from the press point. After
            // that, sidemoving stays true until release.
            if (Math.abs(posx - event.getX()) > Functions.dpToPx(instance, 5)) {
                sidemoving = true;
            }

            if (sidemoving) {
                layout_main.setTranslationX(delta);
                // The menu moves from 100 dp when delta is 0 to 0 when delta equals offset. delta
                // -390 with offset -780 gives 0.5 × 300 = 150 px.
                frame_fragment_menu.setTranslationX((1 - (delta / offset)) * Functions.dpToPx(instance, 100));
                // The shadow tracks the layout at 0.95 × delta.
                shadowright.setTranslationX(delta - (delta / 20f));
            }
        }


        if (sidemoving && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {

            // A last move of more than 5 dp left opens and more than 5 dp right closes, both at
            // 200 ms. Otherwise the position decides: past half of offset (e.g. -500 < -390) opens
            // and anything else closes, at 300 ms.
            if (lastdelta > Functions.dpToPx(instance, 5)) {
                duration = openclose_duration2;
                // openSide flips sideopen, so it is set false first to end as true. The close
                // branches likewise set it true before closeSide flips it.
                if (sideopen) sideopen = false;
                openSide();
            } else if (lastdelta < -Functions.dpToPx(instance, 5)) {
                duration = openclose_duration2;
                if (!sideopen) sideopen = true;
                closeSide();
            } else {
                if (delta < offset / 2f) {
                    duration = openclose_duration;
                    if (sideopen) sideopen = false;
                    openSide();
                } else {
                    duration = openclose_duration;
                    if (!sideopen) sideopen = true;
                    closeSide();
                }
            }

            sidemoving = false;

        }

        frame_fragment_menu.requestFocus();
        frame_fragment_menu.callOnClick();

        return true;
    }

    /**
     * An open side menu closes first. Otherwise a page other than 0 goes back to page 0, and from
     * page 0 the task moves to the back without finishing the activity.
     */
    @Override
    public void onBackPressed() {
        if (sideopen) {
            toggleside();
        } else {
            if (viewPager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(0, true);
            } else {
                moveTaskToBack(true);
            }
        }
    }

    /**
     * Always uses the 300 ms duration, then opens or closes based on sideopen.
     */
    public void toggleside() {
        duration = openclose_duration;
        if (!sideopen) openSide();
        else closeSide();
    }

    /**
     * Does nothing while an animation runs. It flips sideopen rather than setting it, so callers
     * must ensure it was false, as toggleside and the release handling do. overframe becomes
     * visible at alpha 0; it stays transparent but receives clicks, which call closeSide. Menu
     * touch is enabled and opening cleared after duration.
     */
    public void openSide() {
        if (closing || opening) return;

        opening = true;
        sideopen = !sideopen;

        overframe.setVisibility(View.VISIBLE);
        overframe.setAlpha(0);

        float fragw = Functions.dpToPx(instance, 100);

        DisplayMetrics dm = new DisplayMetrics();
        instance.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;

        float offx = -(width - fragw);
        layout_main.animate().translationX(offx).setDuration(duration);
        frame_fragment_menu.animate().translationX(0).setDuration(duration);
        shadowright.animate().translationX(offx - (offx / 20f)).setDuration(duration);
        overframe.animate().alpha(0).setDuration(duration);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MenuFragment.instance.enabletouch();
                opening = false;
            }
        }, duration);
    }

    /**
     * Also a no-op during an animation, and it flips sideopen as well. Menu touch is disabled
     * immediately. After duration, closing is cleared, overframe is hidden, and the menu is set to
     * exactly 100 dp in case the animation did not land there.
     */
    public void closeSide() {
        if (closing || opening) return;

        float dp = Functions.dpToPx(instance, 100);

        closing = true;
        sideopen = !sideopen;
        MenuFragment.instance.disabletouch();

        layout_main.animate().translationX(0).setDuration(duration);
        frame_fragment_menu.animate().translationX(dp).setDuration(duration);
        shadowright.animate().translationX(0).setDuration(duration);
        overframe.animate().alpha(0).setDuration(duration);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closing = false;

                overframe.setVisibility(View.GONE);
                overframe.setAlpha(0);

                frame_fragment_menu.setTranslationX(dp);
            }
        }, duration);

    }

    /**
     * Posts the token as {"token": token} to /app_update_fcm_token. Success is ignored, and a
     * failure shows an error toast using the static instance as its context.
     */
    static void send_fcm_token(String token) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Network.Post post = new Network.Post(params, Network.host + "/app_update_fcm_token", new Network.onTaskEnd() {
            @Override
            public void onSuccess(JSONObject output) {

            }

            @Override
            public void onTaskEnd(String output) {

            }

            @Override
            public void onFailed(String error) {
                Toasty.error(instance, error).show();
            }
        });
        post.execute();
    }

    public static void update_fcm_token() {
    }
}
