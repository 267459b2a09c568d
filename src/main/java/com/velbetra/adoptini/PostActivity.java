/*
 * Shows one pet post, fetched by id from the server, with its photos, details, owner card, ad
 * banner and author-only actions. onCreate binds the views and listeners and then calls load().
 * load() shows shimmer placeholders and posts the id to the details endpoint. On success it parses
 * the post and its owner with Gson, clears the placeholders and fills the screen through
 * set_data() and then set_owner(). The fields loading, first_load and cleared_holders coordinate
 * pull-to-refresh reloads, so a second request does not start while one runs and placeholders are
 * added once per cycle. Photos arrive through four Picasso targets that fill the pager pages, the
 * blurred backdrops and the bitmap array used by the full-screen viewer.
 */
package com.velbetra.adoptini;

import CustomViews.LostMapView;
import CustomViews.NoticeView;
import CustomViews.RoundBtnView;
import CustomViews.ViewPageAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import classes.CatPost;
import classes.DeepLinking;
import classes.Pickerview_item;
import classes.Pickerview_params;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.loader.ImageLoader;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;
import com.vansuita.gaussianblur.GaussianBlur;

import de.hdodenhof.circleimageview.CircleImageView;

import dialogs.BottomPickerActivity;
import dialogs.CustomDialog;
import dialogs.LoadingActivity;
import dialogs.ReportPostActivity;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.samlss.broccoli.Broccoli;
import me.samlss.broccoli.BroccoliGradientDrawable;
import me.samlss.broccoli.PlaceholderParameter;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

import tools.Tools;

/**
 * Relies on the inherited context field for placeholders, dialogs, the blur and the pickers.
 */
public class PostActivity extends BaseActivity {

    /**
     * height and width end up as display pixels from calculateDisplayMetrics. colot_tint and
     * colot_tint_primary are the secondary and primary theme text colours resolved in onCreate;
     * they tint the fallback photo icons and the empty like heart.
     */
    int height, width, colot_tint, colot_tint_primary;
    MaterialButton btn_more, btn_message, btn_like, btn_back,btn_share, btn_share_2,btn_report;
    Button btn_back_2, btn_call, btn_view_map, btn_fb;
    ScrollView scrollView;
    FrameLayout topPanel, panel_loading, layout_closed, panel_no_longer_exists,panel_failed_to_load;
    TextInputEditText text_messageinput;
    /**
     * Trimmed text of the message box. check_message refreshes it on every edit, and message_user
     * sends it as the opening chat message.
     */
    String first_message = "";
    View panel_owner, panel_location, panel_health, panel_care, panel_top_right , panel_prize;
    TextView text_title, text_breed, text_distance, text_owner_headline, text_post_type, text_age, text_posted_on, text_visits, text_health, text_sex, text_location, text_details, text_hair_length;
    TextView text_username, text_state, text_profile_username, text_price_value, text_price_negotiable, text_view_profile;
    ImageView photo_1, photo_2, photo_3, photo_4, badge_trusted, badge_vet;
    ImageView photo_1_back, photo_2_back, photo_3_back, photo_4_back;
    CircleImageView image_status, image_profile, image_color;
    CardView cardView, panel_notice, card_owner, panel_notice_2,panel_message;
    Space space;
    View overlay_view;
    ViewPager viewpager;
    DotsIndicator dotsIndicator;
    /**
     * Post parsed from the last successful details response. It is null until then, and share,
     * report and message all read it.
     */
    CatPost loaded_post;
    TextView text_color, text_care,text_prize_value ,text_notice,text_notice_2;
    /**
     * grad1, grad2 and speeed are the shimmer colours and the animation duration in ms.
     * setPlaceHolders sets them before add_place_holder reads them.
     */
    int grad1;
    int grad2;
    int speeed;
    /**
     * Holds every placeholder added by add_place_holder; show() and clearAllPlaceholders() act on
     * the whole set at once.
     */
    Broccoli broccoli = new Broccoli();
    /**
     * Post id taken from the starting Intent and sent as the id parameter of every details
     * request.
     */
    int id;
    /**
     * True while no placeholders are showing. setPlaceHolders adds them only in that state and
     * clea_place_holders sets it back, so loads that fail do not register the same views twice.
     */
    boolean cleared_holders = true;
    /**
     * Vertical scroll offset of scrollView, kept current by the scroll listener. The touch
     * listener uses it to find how much of the photo panel is still uncovered.
     */
    int scrollY = 0;
    /**
     * Guards load(). It is set before a request starts and cleared in onTaskEnd, so only one
     * details request runs at a time.
     */
    boolean loading = false;
    /**
     * Only the first load is sent at once; every later load gets a 1000 ms delay.
     */
    boolean first_load = true;
    /**
     * The first layout stays disabled. The second drives pull-to-refresh and is disabled while a
     * reload runs.
     */
    SwipeRefreshLayout SwipeRefreshLayout,SwipeRefreshLayout2;
    AdView adView;
    TextView text_ad;
    FrameLayout panel_ad;
    /**
     * Post author parsed from the post's owner object. It is null until the first successful load,
     * which show_profile checks.
     */
    User owner;
    RoundBtnView btn_report2;
    LostMapView lostMapView;
    TextView text_closed,text_lostfound_date;
    LinearLayout panel_age;
    /**
     * Loaded photo bitmaps in page order for the full-screen viewer. set_data resizes it to the
     * page count, and each target fills its slot when Picasso delivers.
     */
    Bitmap[] bitmaps = new Bitmap[4];

    /**
     * The four pager image views in page order, so index i pairs with targets[i] and bitmaps[i].
     */
    ImageView[] photos_;
    NoticeView notice_adoption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        // The starting Intent must carry extras holding an int id. getExtras() returns null when
        // no extras were added, and getInt returns 0 for a missing key.
        id = getIntent().getExtras().getInt("id");

        btn_more = findViewById(R.id.btn_more);
        notice_adoption = findViewById(R.id.notice_adoption);
        layout_closed = findViewById(R.id.layout_closed);
        panel_no_longer_exists = findViewById(R.id.panel_no_longer_exists);
        panel_failed_to_load = findViewById(R.id.panel_failed_to_load);
        // Both error panels start hidden; load and its callbacks decide which one shows.
        panel_no_longer_exists.setVisibility(View.GONE);
        panel_failed_to_load.setVisibility(View.GONE);
        photo_1 = findViewById(R.id.photo_1);
        photo_2 = findViewById(R.id.photo_2);
        photo_3 = findViewById(R.id.photo_3);
        photo_4 = findViewById(R.id.photo_4);
        photo_1_back = findViewById(R.id.photo_1_back);
        photo_2_back = findViewById(R.id.photo_2_back);
        photo_3_back = findViewById(R.id.photo_3_back);
        photo_4_back = findViewById(R.id.photo_4_back);
        viewpager = findViewById(R.id.viewpager);
        dotsIndicator = findViewById(R.id.dotsIndicator);
        cardView = findViewById(R.id.card);
        space = findViewById(R.id.space);
        topPanel = findViewById(R.id.topPanel);
        btn_like = findViewById(R.id.btn_like);
        btn_back = findViewById(R.id.btn_back);
        scrollView = findViewById(R.id.scrollView);
        panel_owner = findViewById(R.id.panel_owner);
        text_owner_headline = findViewById(R.id.text_owner_headline);
        btn_back_2 = findViewById(R.id.btn_back_2);
        text_closed = findViewById(R.id.text_closed);
        panel_message = findViewById(R.id.panel_message);
        text_messageinput = findViewById(R.id.text_messageinput);
        btn_message = findViewById(R.id.btn_message);
        // Each edit recomputes first_message and toggles the send button. This also runs when
        // set_data pre-fills the box with a question.
        text_messageinput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                check_message();
            }
        });
        btn_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                message_user();
            }
        });
        text_lostfound_date = findViewById(R.id.text_lostfound_date);
        lostMapView= findViewById(R.id.lostMapView);
        panel_notice = findViewById(R.id.panel_notice);
        text_notice = findViewById(R.id.text_notice);
        panel_notice_2 = findViewById(R.id.panel_notice_2);
        text_notice_2 = findViewById(R.id.text_notice_2);
        text_visits = findViewById(R.id.text_visits);
        text_posted_on = findViewById(R.id.text_posted_on);
        panel_top_right = findViewById(R.id.panel_top_right);
        panel_location = findViewById(R.id.panel_location);
        panel_loading = findViewById(R.id.panel_loading);
        text_title = findViewById(R.id.text_title);
        text_breed = findViewById(R.id.text_breed);
        text_distance = findViewById(R.id.text_distance);
        text_post_type = findViewById(R.id.text_post_type);
        text_price_value = findViewById(R.id.text_price_value);
        text_price_negotiable = findViewById(R.id.text_price_negotiable);
        text_age = findViewById(R.id.text_age);
        text_health = findViewById(R.id.text_health);
        text_sex = findViewById(R.id.text_sex);
        text_location = findViewById(R.id.text_location);
        text_details = findViewById(R.id.text_details);
        card_owner = findViewById(R.id.card_owner);
        text_view_profile = findViewById(R.id.text_view_profile);
        text_care = findViewById(R.id.text_care);
        text_color = findViewById(R.id.text_color);
        image_color = findViewById(R.id.image_color);
        text_hair_length = findViewById(R.id.text_hair_length);
        panel_health = findViewById(R.id.panel_health);
        panel_care = findViewById(R.id.panel_care);
        panel_prize = findViewById(R.id.panel_prize);
        text_prize_value = findViewById(R.id.text_prize_value);
        image_profile = findViewById(R.id.image_profile);
        image_status = findViewById(R.id.image_status);
        text_username = findViewById(R.id.text_username);
        text_state = findViewById(R.id.text_state);
        btn_call = findViewById(R.id.btn_call);
        btn_view_map = findViewById(R.id.btn_view_map);
        btn_fb = findViewById(R.id.btn_fb);
        panel_age = findViewById(R.id.panel_age);
        adView = findViewById(R.id.adView);
        text_ad = findViewById(R.id.text_ad);
        panel_ad = findViewById(R.id.panel_ad);

        badge_trusted = findViewById(R.id.badge_trusted);
        badge_vet = findViewById(R.id.badge_vet);
        text_profile_username = findViewById(R.id.text_profile_username);
        // The ad panel and its label stay hidden until the ad listener reports a loaded ad.
        panel_ad.setVisibility(View.GONE);
        text_ad.setVisibility(View.INVISIBLE);
        btn_share = findViewById(R.id.btn_share);
        btn_share_2 = findViewById(R.id.btn_share_2);
        btn_report =findViewById(R.id.btn_report);
        btn_report2 =findViewById(R.id.btn_report2);
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share_post();
            }
        });
        btn_share_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share_post();
            }
        });
        btn_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                report_post();
            }
        });
        btn_report2.setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                report_post();
            }
        });
        text_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.show_why_ads(PostActivity.this);
            }
        });
        // onAdLoaded reveals the panel and its label. onAdFailedToLoad collapses the panel with
        // GONE so it takes no space. The remaining callbacks only log.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.e("PostActivity", "onAdLoaded");
                text_ad.setVisibility(View.VISIBLE);
                panel_ad.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.e("PostActivity", "onAdFailedToLoad " + adError.getMessage());
                text_ad.setVisibility(View.INVISIBLE);
                panel_ad.setVisibility(View.GONE);
            }
            @Override
            public void onAdOpened() {
                Log.e("PostActivity", "onAdOpened");
            }
            @Override
            public void onAdClicked() {
                Log.e("PostActivity", "onAdClicked");
            }
            @Override
            public void onAdClosed() {
                Log.e("PostActivity", "onAdClosed");
            }
        });
        // A banner is requested only when ads are enabled app-wide; otherwise the panel stays
        // GONE.
        if (App.show_ads) {
            AdRequest loadAd = new AdRequest.Builder().build();
            adView.loadAd(loadAd);
        }

        // Tapping the owner card opens the author's profile, which does nothing until a load
        // succeeds.
        card_owner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_profile();
            }
        });

        btn_view_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_loaction();
            }
        });

        SwipeRefreshLayout  = (SwipeRefreshLayout) findViewById(R.id.SwipeRefreshLayout);
        // The outer refresh layout never reacts to pulls; only SwipeRefreshLayout2 triggers a
        // reload.
        SwipeRefreshLayout.setEnabled(false);
        SwipeRefreshLayout2  = (SwipeRefreshLayout) findViewById(R.id.SwipeRefreshLayout2);
        // A pull during a running load just stops the spinner. Otherwise the spinner stops and the
        // layout is disabled before load(). onTaskEnd re-enables it, so no second pull can start
        // while the request is in flight.
        SwipeRefreshLayout2.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (loading) {
                        SwipeRefreshLayout2.setRefreshing(false);
                        return;
                    }
                    SwipeRefreshLayout2.setRefreshing(false);
                    SwipeRefreshLayout2.setEnabled(false);
                    load();
                }
            }
        );

        // The photo panel sits behind the scroll view, under the space view. distance is how much
        // of that space is still on screen. With a 600 px space scrolled by 200 px it is 400, so a
        // touch at y = 350 is also sent to topPanel and the pager can swipe, while a touch at y =
        // 450 is not. Returning false lets the scroll view handle every touch as well.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int distance = space.getHeight() - scrollY;
                float touch = event.getY();
                if (distance > touch) { // touch is over the visible part of the top panel
                    topPanel.dispatchTouchEvent(event);
                }
                return false;
            }
        });

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn_back_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_back_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Keeps scrollY in step with the scroll view for the touch listener above.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() { scrollY = scrollView.getScrollY(); }
        });

        // One TypedValue serves both theme attributes, so each data value is read before the next
        // resolve overwrites it.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        theme.resolveAttribute(R.attr.colorText_secondary, typedValue, true);
        colot_tint = typedValue.data;
        theme.resolveAttribute(R.attr.colorText_primary, typedValue, true);
        colot_tint_primary= typedValue.data;

        // Fills width and height first. The card's minimum height is then set to the usable
        // display height minus 40 dp; for example, 2200 px usable at 3x density gives 2200 - 120 =
        // 2080 px.
        calculateDisplayMetrics();
        ViewGroup.LayoutParams params = cardView.getLayoutParams();
        cardView.setMinimumHeight(getAppUsableScreenSize(this).y - (int) Functions.dpToPx(this, 40));

        // The first load runs without delay because first_load is still true.
        load();
    }

    /**
     * Input that is blank after trimming, such as only spaces, disables the send button.
     */
    void check_message() {
        first_message = text_messageinput.getText().toString().trim();
        if (first_message.length() == 0) {
            btn_message.setEnabled(false);
        } else {
            btn_message.setEnabled(true);
        }
    }
    /**
     * Logged-out users only get a warning. Otherwise the chat opens for this post with the typed
     * text as its opening message. The empty check repeats the button rule for any direct call.
     */
    void message_user() {
        if (Session.currentuser == null) {
            Toasty.warning(PostActivity.this, getString(R.string.Login_to_message_this_user_), Toast.LENGTH_LONG).show();
            return;
        }
        if (first_message.length() == 0) {
            return;
        }

        Intent intent = new Intent(PostActivity.this, ChatActivity.class);
        intent.putExtra("post_id", loaded_post.id);
        intent.putExtra("first_message", first_message);
        startActivity(intent);
    }
    /**
     * Shows a loading dialog while a short dynamic link is built from the post id, a prefixed
     * title, the description and the absolute URL of the first photo. On success, only the short
     * link text is offered through the system share chooser; a task error is only logged.
     * onComplete hides the dialog in both branches.
     */
    void share_post() {
        LoadingActivity.show(this, "...");
        DeepLinking.make_post_link(loaded_post.id, "Adoptini: " + loaded_post.title, loaded_post.description,
                Network.host + loaded_post.photo_1, "", new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                        if (task.isSuccessful()) { // Short link created
                            Uri shortLink = task.getResult().getShortLink();
                            Uri flowchartLink = task.getResult().getPreviewLink();
                            try {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                String body = shortLink.toString();
                                intent.putExtra(Intent.EXTRA_TEXT, body);
                                startActivity(Intent.createChooser(intent, "Share post"));
                            } catch (Exception ex) {
                                Log.e("share", "failed: " + ex.getMessage());
                            }
                        } else { // Error
                            Log.e("post", task.getException().getMessage());
                        }
                        Log.e("share", "share_post");
                        LoadingActivity.hide();
                    }
                }, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // On failure, hiding the dialog and showing the connection warning both
                        // wait 2000 ms.
                        new Handler().postDelayed(new Runnable() { public void run() {
                                LoadingActivity.hide();
                                Toasty.warning(PostActivity.this, getString(R.string.Check_your_internet)).show();
                            } }, 2000);
                    }
                });
    }
    /**
     * Reporting needs a signed-in user; the report screen receives the post id.
     */
    void report_post() {
        if (Session.currentuser == null) {
            Toasty.warning(PostActivity.this, getString(R.string.Login_to_report)).show();
            return;
        }
        Intent intent = new Intent(PostActivity.this, ReportPostActivity.class);
        intent.putExtra("id", loaded_post.id);
        startActivity(intent);
    }
    /**
     * Puts shimmer placeholders over the text and image views and hides every control that
     * set_data or set_owner may reveal later. A reload therefore starts from the same blank state
     * as the first load. Radius 1000 rounds the circular profile and status images, 0 keeps the
     * photo panel square, and 20 rounds the text blocks.
     */
    void setPlaceHolders() {
        // Returns early while placeholders are already on, as after a failed load or a
        // no_longer_exists reply, so the same views are not registered twice.
        if (!cleared_holders) {
            return;
        }
        
        // White is the fallback when the theme lacks these light background attributes.
        grad1 = MaterialColors.getColor(context, R.attr.colorB_Light, Color.WHITE);
        grad2 = MaterialColors.getColor(context, R.attr.colorB_Light2, Color.WHITE);
        speeed = 1000;
        
        add_place_holder(image_profile, 1000);
        add_place_holder(image_status, 1000);
        add_place_holder(topPanel, 0);
        add_place_holder(text_title, 20);
        add_place_holder(text_breed, 20);
        add_place_holder(text_distance, 20);
        add_place_holder(text_post_type, 20);
        add_place_holder(text_age, 20);
        add_place_holder(text_health, 20);
        add_place_holder(text_sex, 20);
        add_place_holder(text_location, 20);
        add_place_holder(text_details, 20);
        add_place_holder(text_username, 20);
        add_place_holder(text_state, 20);
        add_place_holder(text_care, 20);
        add_place_holder(text_color, 20);
        add_place_holder(text_hair_length, 20);
        // Starts every placeholder registered above at once.
        broccoli.show();
        
        image_color.setVisibility(View.GONE);
        text_posted_on.setVisibility(View.INVISIBLE);
        text_visits.setVisibility(View.INVISIBLE);
        btn_call.setVisibility(View.GONE);
        btn_view_map.setVisibility(View.INVISIBLE);
        btn_fb.setVisibility(View.GONE);
        btn_like.setVisibility(View.GONE);
        image_status.setVisibility(View.GONE);
        text_view_profile.setVisibility(View.GONE);
        panel_failed_to_load.setVisibility(View.GONE);
        panel_no_longer_exists.setVisibility(View.GONE);
        badge_trusted.setVisibility(View.GONE);
        badge_vet.setVisibility(View.GONE);
        text_profile_username.setVisibility(View.GONE);
        btn_more.setVisibility(View.GONE);
        notice_adoption.setVisibility(View.GONE);
        layout_closed.setVisibility(View.GONE);
        btn_share.setVisibility(View.GONE);
        btn_report.setVisibility(View.GONE);
        btn_report2.setVisibility(View.GONE);
        panel_notice.setVisibility(View.GONE);
        panel_notice_2.setVisibility(View.GONE);
        panel_message.setVisibility(View.GONE);
        lostMapView.setVisibility(View.GONE);
        text_lostfound_date.setVisibility(View.GONE);
        panel_prize.setVisibility(View.GONE);

        // Placeholders count as showing until clea_place_holders runs.
        cleared_holders = false;
    }

    /**
     * Registers one view with the shared Broccoli instance. Its drawable animates between grad1
     * and grad2 over speeed ms, so setPlaceHolders must set those fields first.
     */
    void add_place_holder(View vi, int radius) {
        broccoli.addPlaceholder(new PlaceholderParameter.Builder()
                .setView(vi).setDrawable(new BroccoliGradientDrawable(grad1, grad2, radius, speeed,
                        new LinearInterpolator())).build());
    }

    /**
     * Called on a successful load before set_data. It removes the loading panel and all
     * placeholders, and shows the status, colour, like, date and visit views. It also shows share
     * and report, which set_owner hides again for the post's own author. Setting cleared_holders
     * lets the next load add placeholders again.
     */
    void clea_place_holders() {
        panel_loading.setVisibility(View.GONE);
        broccoli.clearAllPlaceholders();
        image_status.setVisibility(View.VISIBLE);
        text_distance.forceLayout();
        image_color.setVisibility(View.VISIBLE);
        btn_like.setVisibility(View.VISIBLE);
        text_posted_on.setVisibility(View.VISIBLE);
        text_visits.setVisibility(View.VISIBLE);
        cleared_holders =true ;

        btn_share.setVisibility(View.VISIBLE);
        btn_report.setVisibility(View.VISIBLE);
        btn_report2.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing before a post has loaded. Otherwise it opens the map with the post's wilaya,
     * city and animal id.
     */
    void show_loaction() {
        if (loaded_post == null) {
            return;
        }
        Intent intent = new Intent(PostActivity.this, MapActivity.class);
        intent.putExtra("wilaya", loaded_post.wilaya);
        intent.putExtra("city", loaded_post.city);
        intent.putExtra("animal_id", loaded_post.breed.animal.id);
        startActivity(intent);
    }
    /**
     * Both sizes end as DisplayMetrics pixels; the Display getters read first are only logged.
     */
    void calculateDisplayMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Display display = getWindowManager().getDefaultDisplay();
        width = display.getWidth();
        height = display.getHeight();
        height = dm.heightPixels;
        width = dm.widthPixels;
        Log.e("height", "height: " + height + " , " + display.getHeight());
    }
    /**
     * Height below the visible window frame: real display height minus the frame's bottom. For
     * example, a 2400 px display with a frame from 80 to 2280 gives 120 px.
     */
    public static int getNavigationBarHeight(Activity activiy) {
        Rect rectangle= new Rect();
        DisplayMetrics dm = new DisplayMetrics();
        Window window = activiy.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        activiy.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int contentViewBottom = rectangle.top + rectangle.height();
        return dm.heightPixels - contentViewBottom;
    }
    /**
     * Visible frame height minus its top offset; a frame with top 80 and height 2200 gives 2120
     * px. The real metrics read here do not enter the result.
     */
    public static int getActivityHeight(Activity activity) {
        Rect rectangle = new Rect();
        DisplayMetrics dm = new DisplayMetrics();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);

        int contentViewTop = rectangle.top;

        return rectangle.height() - contentViewTop;
    }

    /**
     * Display.getSize reports the area available to the app, which can leave out system
     * decoration, not the full physical resolution.
     */
    public static android.graphics.Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Ignored while a request is running. Before posting the id, it resets photo_1 to the tinted
     * cat icon and the pager to its first page, so photos from an earlier load do not show while
     * waiting.
     */
    void load() {
        if (loading) {
            return;
        }
        setPlaceHolders();
        panel_failed_to_load.setVisibility(View.GONE);
        photo_1.setScaleType(ImageView.ScaleType.CENTER);
        photo_1.setImageResource(R.drawable.cat);
        photo_1.setColorFilter(colot_tint);
        viewpager.setCurrentItem(0);
        loading = true;

        JSONObject parameters = new JSONObject(); try { parameters.put("id", id);
        } catch (JSONException e) { e.printStackTrace(); }
        // onTaskEnd clears loading and re-enables the pull-to-refresh layout that onRefresh
        // disabled.
        Network.Post post = new Network.Post(parameters, Network.host + "/cats/post_details", new Network.onTaskEnd() {
                @Override
                public void onTaskEnd(String message) {
                    SwipeRefreshLayout2.setEnabled(true);
                    loading = false;
                }
                @Override
                public void onSuccess(JSONObject msg) {
                    try {
                        String status = msg.getString("status");
                        if (status.equals("success")) {
                            Gson gson = new Gson();
                            // generate_content and check_content prepare the post's derived fields
                            // before set_data reads them.
                            loaded_post = gson.fromJson(msg.get("post").toString(), CatPost.class);
                            loaded_post.generate_content();
                            loaded_post.check_content(PostActivity.this);
                            clea_place_holders();
                            // The owner must be parsed before set_data, because set_data compares
                            // the owner id with the signed-in user to hide the message box.
                            owner = gson.fromJson(msg.getJSONObject("post").getJSONObject("owner").toString(), User.class);
                            owner.checkContent();
                            set_data();
                            set_owner();
                        } else if (status.equals("no_longer_exists")) {
                            panel_no_longer_exists.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        failed_to_load();
                    }
                }
                @Override
                public void onFailed(String message) {
                    failed_to_load();
                }
            }
        );
        // Reloads are delayed by 1000 ms; the first load is sent immediately.
        if (!first_load) {
            post.delay = 1000;
            post.usedelay = true;
        }
        post.execute();
        // Cleared after execute so that only the first call skips the delay.
        first_load = false;
    }

    /**
     * Shows the retry panel; placeholders stay until a later load succeeds.
     */
    void failed_to_load() {
        panel_failed_to_load.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the owner card. The photo loads through Picasso with a default profile image as
     * placeholder, the status dot takes the colour for the owner's status, and the dot is hidden
     * when the owner hides their online status.
     */
    void set_owner() {
        Picasso.get().load(owner.picture).placeholder(R.drawable.image_profile).into(image_profile);
        image_status.setColorFilter(Tools.getStatusColor(this, owner.status));
        if (!owner.show_online_status) {
            image_status.setVisibility(View.GONE);
        }
        text_username.setText(owner.name);
        text_state.setText(owner.wilaya);

        if (owner.trusted) {
            badge_trusted.setVisibility(View.VISIBLE);
        }
        if (owner.account_type.equals("vet")) {
            badge_vet.setVisibility(View.VISIBLE);
        }
        // Both branches show the handle: the author's username when non-empty, otherwise a fixed
        // fallback handle.
        if (!owner.username.equals("")) {
            text_profile_username.setVisibility(View.VISIBLE);
            text_profile_username.setText("@" + owner.username);
        } else {
            text_profile_username.setVisibility(View.VISIBLE);
            text_profile_username.setText("@adoptiniuser");
        }

        // Call and Facebook buttons appear only when the matching owner field is non-empty;
        // otherwise they stay GONE from setPlaceHolders.
        if (owner.phone.length() > 0) {
            btn_call.setVisibility(View.VISIBLE);
            btn_call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    owner.call_phone(PostActivity.this);
                }
            });
        }
        if (owner.social_fb_url.length() > 0) {
            btn_fb.setVisibility(View.VISIBLE);
            btn_fb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    owner.open_fb(PostActivity.this);
                }
            });
        }
        btn_view_map.setVisibility(View.VISIBLE);

        // Only the post's author gets the options button. While an adoption post is still open,
        // the author also sees the mark-adopted notice.
        if (Session.currentuser != null) {
            if (Session.currentuser.id.equals(owner.id)) {
                btn_more.setVisibility(View.VISIBLE);
                btn_more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        show_options();
                    }
                });
                if (loaded_post.for_adoption && !loaded_post.closed) {
                    notice_adoption.setVisibility(View.VISIBLE);
                    notice_adoption.setTitle(getString(R.string.notice_mark_adopted));
                    notice_adoption.setDesc(getString(R.string.notice_mark_adopted_desc));
                }
            }
        }
        // Authors cannot report their own post, so both report buttons, shown by
        // clea_place_holders, are hidden again.
        if (Session.currentuser != null) {
            if (owner.id.equals(Session.currentuser.id)) {
                btn_report.setVisibility(View.GONE);
                btn_report2.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Does nothing until the owner is parsed; otherwise opens the author's profile by id.
     */
    public void show_profile() {
        if (owner == null) {
            return;
        }
        Intent intent = new Intent(PostActivity.this, ProfileActivity.class);
        intent.putExtra("id", owner.id);
        startActivity(intent);
    }

    /**
     * Fills every post field from loaded_post. It runs after clea_place_holders and owner parsing,
     * and before set_owner.
     */
    void set_data() {
        text_breed.setText(loaded_post.breed.get());

        if (loaded_post.title.length() > 0) {
            text_title.setText(loaded_post.title);
        } else {
            text_title.setText(getResources().getString(R.string.no_title));
        }

        if (loaded_post.description.length() > 0) {
            text_details.setText(loaded_post.description);
        } else {
            text_details.setText(getResources().getString(R.string.no_description));
        }

        // The closed label follows the first matching flag in the order sale, lost, found,
        // adoption. A closed post with none of them shows the generic closed text.
        if (loaded_post.closed) {
            layout_closed.setVisibility(View.VISIBLE);

            String ctext = context.getString(R.string.Closed);
            if (loaded_post.for_sale) {
                ctext = context.getString(R.string.Sold);
            } else if (loaded_post.lost) {
                ctext = context.getString(R.string.Found);
            }  else if (loaded_post.found) {
                ctext = context.getString(R.string.Found_owner);
            } else if (loaded_post.for_adoption) {
                ctext = context.getString(R.string.Adopted);
            }
            text_closed.setText(ctext);
        }
        
        // Counts below 5 are shown exactly: 3 shows as 3, while 7 shows as 5+.
        if (loaded_post.visits < 5) {
            text_visits.setText("" + loaded_post.visits);
        } else {
            text_visits.setText("5+");
        }
        text_posted_on.setText(Tools.formated_date(this, loaded_post.date_posted, true, true));
        text_location.setText(loaded_post.wilaya + ", " + loaded_post.city);
        // Any sex value other than male is shown as female.
        text_sex.setText(getString(loaded_post.sex.equals("male") ? R.string.Male : R.string.Female));
        // Liked posts show a filled heart in the busy status colour; other posts show an empty
        // heart in the primary text colour.
        if (loaded_post.liked) {
            btn_like.setIcon(getResources().getDrawable(R.drawable.heart));
            btn_like.setIconTint(ColorStateList.valueOf(getResources().getColor(R.color.colorStatusBusy)));
        } else {
            btn_like.setIcon(getResources().getDrawable(R.drawable.heart_empty));
            btn_like.setIconTint(ColorStateList.valueOf(colot_tint_primary));
        }
        
        // born and now feed three age strings: the short label, the age today and the age on the
        // day posted. The last two appear as HTML in the dialog that opens when the age row is
        // tapped.
        Date born = Tools.tryParseDate(loaded_post.birth_date);
        Date now = Calendar.getInstance().getTime();
        String age = Functions.getAgeShort(this, born, now);
        text_age.setText(age);
        final String age_now = Functions.getAge(this, born, now);
        final String age_day_posted = Functions.getAge(this, born, Tools.tryParseDate(loaded_post.date_posted));
        panel_age.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // CustomDialog is configured through static flags, so they are set right before
                // each show. The OK listener does nothing extra.
                CustomDialog.has_ok = true;
                CustomDialog.desc_gravity = Gravity.START;
                CustomDialog.desc_isHtml = true;
                String title = getString(R.string.age);
                String desc = getString(R.string.age_auto_calc)+"<br><br>"+getString(R.string.day_posted) +": <b>"+age_day_posted+"</b><br><br>" + getString(R.string.age_estimated_now) + ": <b>"+age_now + "</b>";
                String ok = getResources().getString(R.string.ok);
                CustomDialog.show(PostActivity.this, title, desc,
                        ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        }, "",
                        null);
            }
        });
        text_color.setText(loaded_post.color.get());
        image_color.setImageBitmap(loaded_post.color.bitmap);
        text_hair_length.setText(CatPost.getHairLength(this,loaded_post.hair_length));
        // With neither flag set, the health text is left as it was; the care text below works the
        // same way.
        if (loaded_post.vaccinated && loaded_post.sterilized) {
            text_health.setText(getString(R.string.vaccinated) + ", " + getString(R.string.sterilized));
        } else if (loaded_post.vaccinated) {
            text_health.setText(getString(R.string.vaccinated));
        } else if (loaded_post.sterilized) {
            text_health.setText(getString(R.string.sterilized));
        }
        if (loaded_post.house_trained && loaded_post.special_needs) {
            text_care.setText(getString(R.string.house_trained) + ", " + getString(R.string.special_needs));
        } else if (loaded_post.house_trained) {
            text_care.setText(getString(R.string.house_trained));
        } else if (loaded_post.special_needs) {
            text_care.setText(getString(R.string.special_needs));
        }

        // Price views start hidden each time, and only the sale branch below shows them.
        text_price_value.setVisibility(View.GONE);
        text_price_negotiable.setVisibility(View.GONE);
        text_post_type.setVisibility(View.VISIBLE);
        
        // Open posts show the notice panels and the message box. The box is pre-filled with a
        // question for adoption, lost and found posts, which enables the send button through the
        // text watcher. Sale posts get no pre-filled text.
        if (!loaded_post.closed) {
            panel_notice.setVisibility(View.VISIBLE);
            panel_notice_2.setVisibility(View.VISIBLE);
            panel_message.setVisibility(View.VISIBLE);
            if (loaded_post.for_adoption) {
                text_messageinput.setText(getString(R.string.Is_this_pet_still_for_adoption));
            } else if (loaded_post.lost) {
                text_messageinput.setText(getString(R.string.Have_you_found_this_pet));
            } else if (loaded_post.found) {
                text_messageinput.setText(getString(R.string.Did_you_find_the_owner_of_this_pet));
            }
        }
        // Authors cannot message themselves, so the box is hidden on their own post.
        if (Session.currentuser != null) {
            if (Session.currentuser.id.equals(owner.id)) {
                panel_message.setVisibility(View.GONE);
            }
        }
        text_owner_headline.setText(getString(R.string.owner));
        // The post type chooses the badge, notices and sections. Sale shows the price, and the
        // negotiable tag when set. Lost and found hide health and care. Lost shows a reward when
        // lost_prize is above zero, and found renames the owner headline.
        if (loaded_post.for_sale) {
            text_post_type.setText(getString(R.string.For_sale));
            text_price_value.setVisibility(View.VISIBLE);
            if (loaded_post.open_for_negotiation) {
                text_price_negotiable.setVisibility(View.VISIBLE);
            }
            text_price_value.setText(Tools.formatMoney("" + loaded_post.price));
            text_notice.setText(getString(R.string.notice_sell));
        } else if (loaded_post.lost) {
            text_post_type.setText(getString(R.string.Lost));
            text_notice.setText(getString(R.string.notice_lost));
            panel_health.setVisibility(View.GONE);
            panel_care.setVisibility(View.GONE);
            text_notice_2.setText(getString(R.string.notice_lost_2));
            if (loaded_post.lost_prize > 0) {
                panel_prize.setVisibility(View.VISIBLE);
                text_prize_value.setText(Tools.formatMoney(""+loaded_post.lost_prize));
            }
        } else if (loaded_post.found) {
            text_post_type.setText(getString(R.string.Found));
            text_notice.setText(getString(R.string.notice_found));
            panel_health.setVisibility(View.GONE);
            panel_care.setVisibility(View.GONE);
            text_owner_headline.setText(getString(R.string.who_found_it));
            text_notice_2.setText(getString(R.string.notice_found_2));
        } else if (loaded_post.for_adoption) {
            text_post_type.setText(getString(R.string.For_adoption));
            text_notice.setText(getString(R.string.notice_adopt));
            text_notice_2.setText(getString(R.string.notice_adopt_2));
        }
        
        dotsIndicator.setVisibility(View.VISIBLE);
        // Lost and found posts show the location map and date instead of the map button. The lost
        // map uses the post's radius, and the found map uses a fixed radius of 20. Tapping either
        // map opens the location picker with the same point and radius.
        if (loaded_post.lost || loaded_post.found) {
            text_lostfound_date.setVisibility(View.VISIBLE);
            lostMapView.setVisibility(View.VISIBLE);
            btn_view_map.setVisibility(View.GONE);
            if (loaded_post.lost) {
                GeoPoint p = Tools.parse_location(loaded_post.lost_location);
                lostMapView.init(getString(R.string.where_last_seen), p,loaded_post.lost_radius, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PickLocationActivity.start(PostActivity.this, "", "", "", "", false, loaded_post.lost_location,loaded_post.lost_radius,true);
                    }
                });
                
                String date =  Tools.formated_date(this, loaded_post.lost_date, true, false);
                // days counts from the lost date to today. A positive count is appended, so three
                // days adds (3 days) after the date, while 0 adds nothing; the found branch below
                // works the same way.
                int days = Functions.daysCount(Tools.tryParseDate(loaded_post.lost_date), new Date());
                String date_text =getString(R.string.Last_seen)+": "+ date;
                if (days > 0) {
                    date_text +=" (" + days+" "+getString(R.string.days)+")";
                }
                text_lostfound_date.setText(date_text);
            } else if (loaded_post.found) {
                GeoPoint p = Tools.parse_location(loaded_post.found_location);
                lostMapView.init(getString(R.string.where_found), p,20, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PickLocationActivity.start(PostActivity.this, "", "", "", "", false, loaded_post.found_location, 20,true);
                    }
                });
                
                String date =  Tools.formated_date(this, loaded_post.found_date, true, false);
                int days = Functions.daysCount(Tools.tryParseDate(loaded_post.found_date), new Date());
                String date_text = getString(R.string.Found_date)+": " + date;
                if (days > 0) {
                    date_text +=" (" + days+" "+getString(R.string.days)+")";
                }
                text_lostfound_date.setText(date_text);
            }
        }
        
        // images
        List<String> lists = new ArrayList<>();
        // Non-empty photo paths are collected in order and packed together. With only photo_1 and
        // photo_3 set, the pager has two pages showing those two, and photos_[2] and photos_[3]
        // are hidden.
        photos_ = new ImageView[]{photo_1, photo_2, photo_3, photo_4};
        if (!loaded_post.photo_1.equals("")) {
            lists.add(loaded_post.photo_1);
        }
        if (!loaded_post.photo_2.equals("")) {
            lists.add(loaded_post.photo_2);
        }
        if (!loaded_post.photo_3.equals("")) {
            lists.add(loaded_post.photo_3);
        }
        if (!loaded_post.photo_4.equals("")) {
            lists.add(loaded_post.photo_4);
        }
        // Without photos, the pager still gets one page, showing the default icon.
        int c =  lists.size();
        if (lists.size() == 0) {
           c = 1; // display default anyway
        }
        bitmaps = new Bitmap[c];

        ViewPageAdapter viewPagerAdapter = new ViewPageAdapter(c);
        // An offscreen limit equal to the page count keeps every page alive, so all photo views
        // stay attached.
        viewpager.setOffscreenPageLimit(c);
        // A second setAdapter would remove the layout's page views, so a reload only updates the count.
        if (viewpager.getAdapter() == null) {
            viewpager.setAdapter(viewPagerAdapter);
        } else {
            ((ViewPageAdapter) viewpager.getAdapter()).setCount(c);
            viewpager.getAdapter().notifyDataSetChanged();
        }
        // Rebinds the dots to the new page count and returns to the first page.
        dotsIndicator.setViewPager(viewpager);
        viewpager.setCurrentItem(0);
        viewpager.requestLayout();
        
        // Animal id 1 uses the dog icon as Picasso placeholder; id 2 and any other id keep the cat
        // icon.
        int def_drawable = R.drawable.cat;
        
        if (loaded_post.breed.animal.id == 2) {
            def_drawable = R.drawable.cat;
        } else if (loaded_post.breed.animal.id == 1) {
            def_drawable =  R.drawable.dog;
        }
        // targets[i] writes into photos_[i] and bitmaps[i]. The activity holds the targets as
        // fields, so Picasso, which keeps only weak references to targets, does not lose them
        // before delivery.
        Target[] targets = {target_1,target_2,target_3,target_4};
        if (lists.size() > 0) {
            for (int i = 0; i < photos_.length; i++) {
                if (i < lists.size()) {
                    // Each used page shows the tinted cat icon until its target receives a bitmap.
                    photos_[i].setScaleType(ImageView.ScaleType.CENTER);
                    photos_[i].setImageResource(R.drawable.cat);
                    photos_[i].setColorFilter(colot_tint);
                    photos_[i].setVisibility(View.VISIBLE);
                    Picasso.get().load(Network.host + lists.get(i)).placeholder(def_drawable).into(
                            targets[i]
                       );
                    // index is copied into a final local so the click listener opens the viewer at
                    // this page.
                    final int index = i;
                    photos_[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showViewer(index);
                        }
                    });

                } else {
                    photos_[i].setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // With no photos, photo_1 shows the tinted cat icon as the single page.
            photo_1.setImageResource(R.drawable.cat);
            photo_1.setColorFilter(colot_tint);
        }
    }

    /**
     * Shows the first photo fitted to the page and clears the tint with a fully transparent colour
     * filter. It puts a blurred 140 px copy with radius 20 behind the photo and saves the bitmap
     * for the viewer. A failed load leaves the icon in place.
     */
    Target target_1 = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            PostActivity.this.photo_1.setImageBitmap(bitmap);
            PostActivity.this.photo_1.setScaleType(ImageView.ScaleType.FIT_CENTER);
            photo_1.setColorFilter(Color.argb(0, 1, 1, 1));
            Bitmap newImg = GaussianBlur.with(PostActivity.this.context).size(140).radius(20).render(bitmap);
            PostActivity.this.photo_1_back.setImageBitmap(newImg);
            PostActivity.this.bitmaps[0]  =  bitmap;
        }
        @Override public void onBitmapFailed(Exception e, Drawable errorDrawable) {}
        @Override public void onPrepareLoad(Drawable placeHolderDrawable) {}
    };
    /**
     * Same steps as target_1, for the second page and bitmaps[1].
     */
    Target target_2 = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            PostActivity.this.photo_2.setImageBitmap(bitmap);
            PostActivity.this.photo_2.setScaleType(ImageView.ScaleType.FIT_CENTER);
            photo_2.setColorFilter(Color.argb(0, 1, 1, 1));
            Bitmap newImg = GaussianBlur.with(PostActivity.this.context).size(140).radius(20).render(bitmap);
            PostActivity.this.photo_2_back.setImageBitmap(newImg);
            PostActivity.this.bitmaps[1]  =  bitmap;
        }
        @Override public void onBitmapFailed(Exception e, Drawable errorDrawable) {}
        @Override public void onPrepareLoad(Drawable placeHolderDrawable) {}
    };

    /**
     * Same steps as target_1, for the third page and bitmaps[2].
     */
    Target target_3 = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            PostActivity.this.photo_3.setImageBitmap(bitmap);
            PostActivity.this.photo_3.setScaleType(ImageView.ScaleType.FIT_CENTER);
            photo_3.setColorFilter(Color.argb(0, 1, 1, 1));
            Bitmap newImg = GaussianBlur.with(PostActivity.this.context).size(140).radius(20).render(bitmap);
            PostActivity.this.photo_3_back.setImageBitmap(newImg);
            PostActivity.this.bitmaps[2]  =  bitmap;
        }
        @Override public void onBitmapFailed(Exception e, Drawable errorDrawable) {}
        @Override public void onPrepareLoad(Drawable placeHolderDrawable) {}
    };

    /**
     * Same steps as target_1, for the fourth page and bitmaps[3].
     */
    Target target_4 = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            PostActivity.this.photo_4.setImageBitmap(bitmap);
            PostActivity.this.photo_4.setScaleType(ImageView.ScaleType.FIT_CENTER);
            photo_4.setColorFilter(Color.argb(0, 1, 1, 1));
            Bitmap newImg = GaussianBlur.with(PostActivity.this.context).size(140).radius(20).render(bitmap);

            PostActivity.this.photo_4_back.setImageBitmap(newImg);
            PostActivity.this.bitmaps[3]  =  bitmap;
        }
        @Override public void onBitmapFailed(Exception e, Drawable errorDrawable) {}
        @Override public void onPrepareLoad(Drawable placeHolderDrawable) {}
    };
    /**
     * Author-only menu with two items in fixed order. Position 0 closes the post under its type
     * label, and any other position deletes it; each asks for a yes/no confirmation first.
     */
    void show_options() {
        Pickerview_params params = new Pickerview_params();
        params.listener = new BottomPickerActivity.Listener() {
            @Override
            public void onItemClick(String item, int position) {
                if (position == 0) {
                    // An already closed post only gets a toast.
                    if (loaded_post.closed) {
                        Toasty.success(PostActivity.this, "already marked").show();
                        return;
                    }
                    CustomDialog.has_ok = true;
                    CustomDialog.has_cancel = true;
                    // Label precedence here is lost, found, then sale, with Adopted as the
                    // default; the menu label below is built in the same order.
                    String ctext = getString(R.string.Adopted);
                    if (loaded_post.lost) {
                        ctext = getString(R.string.Found);
                    } else if (loaded_post.found) {
                        ctext = getString(R.string.Found_owner);
                    } else if (loaded_post.for_sale) {
                        ctext = getString(R.string.Sold);
                    }
                    String title = getString(R.string.Mark_as) + ": " + ctext;
                    String body = getString(R.string.Are_you_sure_you) + "\n\n" + getString(R.string.mark_closed_desc);
                    CustomDialog.show(PostActivity.this, title, body,
                            getString(R.string.Yes), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mark_as_adopted();
                                }
                            }, getString(R.string.No), null);
                } else {
                    CustomDialog.has_ok = true;
                    CustomDialog.has_cancel = true;
                    String title = getString(R.string.Delete_this_post);
                    String body = getString(R.string.warning_delete_post) + "\n\n" + getString(R.string.warning_action_undone) + "\n\n" + getString(R.string.post_delete_desc);
                    CustomDialog.show(PostActivity.this, title, body,
                            getString(R.string.Yes), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    delete();
                                }
                            }, getString(R.string.No), null);
                }
            }
        };
        params.title = getString(R.string.Actions);

        String ctext = getString(R.string.Adopted);
        if (loaded_post.lost) {
            ctext = getString(R.string.Found);
        } else if (loaded_post.found) {
            ctext = getString(R.string.Found_owner);
        } else if (loaded_post.for_sale) {
            ctext = getString(R.string.Sold);
        }
        // names and ddrawables are parallel arrays, so their order sets the positions tested in
        // the listener.
        String[] names = {getString(R.string.Mark_as) + ": " + ctext, getString(R.string.Delete_this_post)};
        int[] ddrawables = {R.drawable.paw, R.drawable.ic_delete};
        List<Pickerview_item> list = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            Pickerview_item item = new Pickerview_item();
            item.value = names[i];
            item.icon = getResources().getDrawable(ddrawables[i]);
            list.add(item);
        }
        params.items = list;
        params.is_selection = false;
        params.selected_index = 0;
        BottomPickerActivity.show(context, params);
    }
    /**
     * Asks the server to close the post. Both a fresh close and an already_marked reply count as
     * success. The closed label is set with the same precedence as set_data and shown, the
     * adoption notice is hidden for adoption posts, and loaded_post.closed is set so the menu
     * refuses a second close. onTaskEnd hides the loading dialog.
     */
    void mark_as_adopted() {
        LoadingActivity.show(this, "...");
        JSONObject parameters = new JSONObject(); try { parameters.put("post_id", loaded_post.id);
        } catch (JSONException e) { e.printStackTrace(); }
        Network.Post post = new Network.Post(parameters, Network.host + "/cats/mark_post_as_closed", new Network.onTaskEnd() {
            @Override
            public void onTaskEnd(String message) {
                LoadingActivity.hide();
            }
            @Override
            public void onSuccess(JSONObject msg) {
                try {
                    String status = msg.getString("status");
                    if (status.equals("success")) {
                        String message = msg.getString("message");
                        if (message.equals("already_marked")) {
                            Log.e("post", "already_marked");
                        } else {
                            Log.e("post", "marked post");
                        }

                        String ctext = context.getString(R.string.Closed);
                        if (loaded_post.for_sale) {
                            ctext = context.getString(R.string.Sold);
                        } else if (loaded_post.lost) {
                            ctext = context.getString(R.string.Found);
                        } else if (loaded_post.found) {
                            ctext = context.getString(R.string.Found_owner);
                        } else if (loaded_post.for_adoption) {
                            ctext = context.getString(R.string.Adopted);
                            notice_adoption.setVisibility(View.GONE);

                        }
                        text_closed.setText(ctext);
                        layout_closed.setVisibility(View.VISIBLE);
                        loaded_post.closed = true;
                    } else {
                        Toasty.error(PostActivity.this, getString(R.string.something_went_wrong)).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailed(String message) {
                Toasty.error(PostActivity.this, getString(R.string.something_went_wrong)).show();
            }
        });
        post.execute();
    }
    /**
     * Deletes the post on the server and closes the screen on success. Other statuses and failures
     * show an error toast, and onTaskEnd hides the loading dialog.
     */
    void delete() {
        LoadingActivity.show(this, "...");
        JSONObject parameters = new JSONObject(); try { parameters.put("post_id", loaded_post.id);
        } catch (JSONException e) { e.printStackTrace(); }
        Network.Post post = new Network.Post(parameters, Network.host + "/cats/delete_post", new Network.onTaskEnd() {
            @Override
            public void onTaskEnd(String message) {
                LoadingActivity.hide();
            }
            @Override
            public void onSuccess(JSONObject msg) {
                try {
                    String status = msg.getString("status");
                    if (status.equals("success")) {
                        // throws if the response has no message
                        msg.getString("message");
                        // Reached only when the reply has a message; otherwise the JSONException
                        // is caught below and the screen stays open.
                        PostActivity.this.finish();
                    } else {
                        Toasty.error(PostActivity.this, getString(R.string.something_went_wrong)).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailed(String message) {
                Toasty.error(PostActivity.this, getString(R.string.something_went_wrong)).show();
            }
        });
        post.execute();
    }
    /**
     * Opens the full-screen viewer over bitmaps at position, animating from the tapped pager
     * image. The previous overlay is detached from its parent first, and a fresh one is inflated
     * for each opening. Slots whose bitmap has not arrived yet are still null.
     */
    private void showViewer(final int position) {
        if (overlay_view != null) {
            ((ViewGroup) overlay_view.getParent()).removeView(overlay_view);
        }
        overlay_view = LayoutInflater.from(context).inflate(R.layout.layout_imageviewer_overlay, null);
        new StfalconImageViewer.Builder<>(this, bitmaps, new ImageLoader<Bitmap>() {

            @Override
            public void loadImage(ImageView imageView, Bitmap image) {
                imageView.setImageBitmap(image);
            }
        }).withOverlayView(overlay_view).withTransitionFrom(photos_[position]).withHiddenStatusBar(false).withStartPosition(position).show();
    }

    void restart() {

    }
}
