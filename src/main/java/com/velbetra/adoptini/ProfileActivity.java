/*
 * Shows one user's profile, chosen by the int "id" extra of the launching intent. onCreate wires
 * the views and calls load_profile, which masks the screen with shimmering placeholders, posts the
 * id to get_profile, parses the returned user with Gson into loaded_user and fills the screen
 * through setData and setup_contacts. Follow, unfollow, report, share and the moderator suspend
 * and reactivate actions each send their own POST built from loaded_user and update the following
 * flag or show a toast. The cleared_brocolli flag makes setplaceholders and clearplaceholders
 * alternate, and the loading flag keeps profile requests from overlapping. On the signed-in user's
 * own profile, edit screens are offered, and an OK result from them re-renders the screen from the
 * session user.
 */
package com.velbetra.adoptini;

import CustomViews.RoundBtnView;

import pelnetra.Adapter_list_contacts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import classes.Contact;
import classes.DeepLinking;
import classes.Pickerview_item;
import classes.Pickerview_params;
import classes.UserReportReason;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.gson.Gson;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import dialogs.BottomPickerActivity;
import dialogs.LoadingActivity;
import dialogs.ReportProfileActivity;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import kr.co.prnd.readmore.ReadMoreTextView;

import me.samlss.broccoli.Broccoli;
import me.samlss.broccoli.BroccoliGradientDrawable;
import me.samlss.broccoli.PlaceholderParameter;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Tools;

/**
 * Screen state lives in plain fields shared by the anonymous network callbacks, so every callback
 * reads and writes the same loaded_user, following and loading values.
 */
public class ProfileActivity extends BaseActivity {

    ImageView image_cover;
    CircleImageView image_profile;

    /**
     * Small dot tinted by the user's status in setData; it is hidden while placeholders show and
     * whenever the user has show_online_status off.
     */
    CircleImageView image_status;


    SwipeRefreshLayout  SwipeRefreshLayout;

    ReadMoreTextView text_description;
    TextView text_posts;
    TextView text_followers;
    TextView text_following;
    TextView text_username;

    MaterialButton btn_more;
    TextView text_from;

    View about_place_holder;
    TextView text_joined;
    ImageView badge_trusted;
    ImageView badge_vet;
    LinearLayout panel_verified_vet;

    TextView text_contacts_privat;

    View btn_follow;
    View container_actions;
    LinearLayout panel_posts;
    LinearLayout panel_followers;
    LinearLayout panel_following;

    ListView listview_contacts;

    TextView text_contacts_nothing;
    TextView text_contact_me_public;

    Button btn_edit_profile;

    Button btn_edit_contact;

    TextView text_profile_username;

    MaterialButton btn_set_username;

    LinearLayout  panel_mods_tools;

    RoundBtnView btn_suspend;

    RoundBtnView btn_activate;

    /**
     * Mirrors the server's follow state: set from the get_profile response and flipped only after
     * a follow or unfollow request returns status "success".
     */
    boolean following = false;


    /**
     * Null until get_profile succeeds, and reset to null when its response cannot be parsed;
     * follow, unfollow_now, activate_suspend_profile and share_profile return early while it is
     * null.
     */
    User loaded_user;
    /**
     * Id of the profile to show, read once in onCreate; load_profile and report_user use it, while
     * the other actions send loaded_user.id instead.
     */
    int profile_id;
    /**
     * Stays false when nobody is signed in, so a guest never gets the own-profile controls.
     */
    boolean is_me;

    /**
     * One Broccoli instance collects every placeholder added in setplaceholders, so
     * clearplaceholders can remove them all with a single call.
     */
    Broccoli broccoli = new Broccoli();

    /**
     * True when no placeholders are showing; it starts true so the first setplaceholders call
     * runs, and that call sets it false until clearplaceholders runs.
     */
    boolean  cleared_brocolli = true;

    /**
     * Created on the first setup_contacts call and then reused; the adapter is built over this
     * same list, so clearing it, adding to it and calling notifyDataSetChanged is how the ListView
     * is refreshed.
     */
    ArrayList<Contact>  contacts;
    Adapter_list_contacts adapter_list_contacts;

    /**
     * Set by load_profile and reset in its onTaskEnd, so a second load_profile call while a
     * request is pending returns at once.
     */
    boolean  loading = false;

    /**
     * From the get_profile response; lets a private profile's contacts show to a viewer it has
     * shared them with.
     */
    boolean  shared_contact_methods_with_me = false;

    /**
     * Request code used by all three edit screens (profile, contacts, username), so an OK result
     * from any of them triggers the same re-render.
     */
    int CODE_EDIT_PROFILE = 9992;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // ThreeTenABP has to be initialised before any of its date and time classes are used, so
        // it is done before the first load.
        AndroidThreeTen.init(this);

        // getExtras() must not be null, so the launching intent has to carry extras; Bundle.getInt
        // returns 0 when the "id" key is absent.
        profile_id  = getIntent().getExtras().getInt("id");

        text_username = findViewById(R.id.text_username);
        text_followers = findViewById(R.id.text_followers);
        text_following = findViewById(R.id.text_following);
        text_posts = findViewById(R.id.text_posts);
        text_description = findViewById(R.id.text_description);
        text_from = findViewById(R.id.text_from);
        image_cover = findViewById(R.id.image_cover);
        image_profile = findViewById(R.id.image_profile);
        image_status= findViewById(R.id.image_status);
        SwipeRefreshLayout = findViewById(R.id.SwipeRefreshLayout);
        btn_more = findViewById(R.id.btn_more);
        container_actions = findViewById(R.id.container_actions);
        about_place_holder = findViewById(R.id.about_place_holder);
        text_joined = findViewById(R.id.text_joined);
        badge_trusted = findViewById(R.id.badge_trusted);
        badge_vet = findViewById(R.id.badge_vet);
        panel_verified_vet = findViewById(R.id.panel_verified_vet);

        text_contacts_privat = findViewById(R.id.text_contacts_privat);


        panel_mods_tools = findViewById(R.id.panel_mods_tools);

        // The moderator panel is shown only to a signed-in user whose mod flag is set, and only
        // then are btn_suspend and btn_activate looked up and wired in setup_mods_tools.
        if(Session.currentuser != null)
        {
            if(Session.currentuser.mod)
            {
                panel_mods_tools.setVisibility(View.VISIBLE);
                setup_mods_tools();
            }
            else
            {
                panel_mods_tools.setVisibility(View.GONE);
            }
        }
        else
        {
            panel_mods_tools.setVisibility(View.GONE);
        }

        btn_follow = findViewById(R.id.btn_follow);
        panel_posts = findViewById(R.id.panel_posts);
        panel_followers = findViewById(R.id.panel_followers);
        panel_following = findViewById(R.id.panel_following);
        listview_contacts = findViewById(R.id.listview_contacts);
        text_contacts_nothing = findViewById(R.id.text_contacts_nothing);

        text_contact_me_public = findViewById(R.id.text_contact_me_public);
        btn_edit_profile =  findViewById(R.id.btn_edit_profile);
        btn_edit_contact=  findViewById(R.id.btn_edit_contact);

        text_profile_username=  findViewById(R.id.text_profile_username);
        btn_set_username =  findViewById(R.id.btn_set_username);

        //the 'Set username' button is hidden by default
        btn_set_username.setVisibility(View.GONE);


        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_options();
            }
        });


        //is this me?
        if(Session.currentuser != null)
        {
            // Compares the session user's id with the requested id; with no session, is_me keeps
            // its default of false.
            is_me = Session.currentuser.id == profile_id;
        }

        // Following or acting on yourself makes no sense, so the action row is hidden on your own
        // profile.
        if(is_me == true)
        {
            container_actions.setVisibility(View.GONE);
        }



        // load_profile disables the SwipeRefreshLayout while a request is pending, so this
        // listener only fires between loads.
        SwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                SwipeRefreshLayout.setRefreshing(true);
                load_profile();
            }
        });

        // First load; the placeholders appear at once and are replaced when the response arrives.
        load_profile();

    }


    /**
     * Called only for moderators; both round buttons end in activate_suspend_profile, differing
     * only in the flag they pass.
     */
    void  setup_mods_tools()
    {
        btn_suspend = findViewById(R.id.btn_suspend);
        btn_activate = findViewById(R.id.btn_activate);

        btn_suspend.setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activate_suspend_profile(false);
            }
        });

        btn_activate.setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activate_suspend_profile(true);
            }
        });

    }


    /**
     * Sends loaded_user.id to the reactivate endpoint when activate is true and to the suspend
     * endpoint when it is false, then toasts "done" or a generic error; the shown profile is not
     * reloaded afterwards.
     */
    void  activate_suspend_profile(boolean activate)
    {
        if(loaded_user == null)
            return;

        //web call: "/cats/reactivate_profile or "/cats/suspend_profile
        JSONObject data = new JSONObject();

        try
        {
            data.put("profile_id" , loaded_user.id);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }


        // The flag picks the endpoint, for example activate=false gives host +
        // "/cats/suspend_profile".
        String url="";

        if(activate)
        {
            url = Network.host+"/cats/reactivate_profile";
        }
        else
        {
            url = Network.host+"/cats/suspend_profile";
        }


        // In this request the dialog is hidden in onSuccess and onFailed, because the onTaskEnd
        // override below is left empty.
        LoadingActivity.show(ProfileActivity.this,"...");

        Network.Post post =new Network.Post( data,url, new Network.onTaskEnd() {
            @Override
            public void onTaskEnd(String result)
            {

            }

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // getString throws JSONException when "status" is missing, and the catch below
                    // still hides the dialog and shows the error toast.
                    String  status = result.getString("status");

                    if(status.equals("success"))
                    {
                        Toasty.normal(ProfileActivity.this,"done").show();
                    }
                    else {
                        Toasty.normal(ProfileActivity.this, getString(R.string.something_went_wrong)).show();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    Toasty.normal(ProfileActivity.this, getString(R.string.something_went_wrong)).show();
                }

                LoadingActivity.hide();
            }

            @Override
            public void onFailed(String result)
            {
                Toasty.normal(ProfileActivity.this, getString(R.string.something_went_wrong)).show();
                LoadingActivity.hide();
            }
        });
        // follow and unfollow_now set the same delay values before executing, while load_profile
        // and report_now leave them at their defaults.
        post.delay = 1000;
        post.usedelay = true;


        post.execute();


    }

    /**
     * Rebuilds the follow card for the given state and rebinds its click each time, so the single
     * card toggles between calling follow and opening the unfollow confirmation.
     */
    void  sertup_follow_btn(boolean following)
    {

        // The card, heart, label and extra icon are children of the btn_follow view, so they are
        // looked up inside it rather than in the activity layout.
        CardView  card = btn_follow.findViewById(R.id.card);
        ImageView  icon_heart = btn_follow.findViewById(R.id.icon_heart);
        TextView  text = btn_follow.findViewById(R.id.text);
        ImageView  icon_more = btn_follow.findViewById(R.id.icon_more);

        if(following)
        {
            text.setText(getString(R.string.Following));
            icon_heart.setColorFilter(getResources().getColor(R.color.colorStatusBusy));
            icon_heart.setImageResource(R.drawable.heart);
            icon_more.setVisibility(View.VISIBLE);

            // When already following, a tap opens the confirmation sheet in unfollow instead of
            // unfollowing straight away.
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    unfollow();
                }
            });
        }
        else
        {
            text.setText(getString(R.string.Follow));
            // The empty heart takes the theme's primary text colour via an attribute lookup, while
            // the filled heart uses a fixed colour resource.
            icon_heart.setColorFilter( Tools.getColorFromAttr(this,R.attr.colorText_primary));
            icon_heart.setImageResource(R.drawable.heart_empty);
            icon_more.setVisibility(View.GONE);

            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    follow();
                }
            });
        }
    }


    /**
     * Follows loaded_user, then on status "success" sets following, redraws the card and updates
     * the follower count when the response includes one.
     */
    void  follow()
    {
        if(loaded_user == null)
            return;

        // The loading dialog is shown before the session check, so the guest branch has to hide it
        // again before returning.
        LoadingActivity.show(this,"...");

        if(Session.currentuser == null)
        {
            LoadingActivity.hide();
            Toasty.warning(context,getString(R.string.Login_to_follow)).show();
            return;
        }

        //web call: "/cats/follow_user
        JSONObject data = new JSONObject();

        try
        {
            data.put("profile_id" , loaded_user.id);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }


        String url = Network.host+"/cats/follow_user";

        Network.Post post =new Network.Post( data,url, new Network.onTaskEnd() {
            @Override
            public void onTaskEnd(String result)
            {
                // In this request the dialog is hidden only here; onSuccess and onFailed do not
                // hide it themselves.
                LoadingActivity.hide();
            }

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    String  status = result.getString("status");

                    if(status.equals("success"))
                    {
                        following = true;
                        sertup_follow_btn(true);

                        //update followers number
                        if(result.has("followers"))
                        {
                            int  followers = result.getInt("followers");
                            text_followers.setText(""+followers);
                        }

                    }
                    else {
                        Toasty.normal(context, getString(R.string.something_went_wrong)).show();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailed(String result)
            {
                Toasty.normal(context, getString(R.string.something_went_wrong)).show();
            }
        });
        post.delay = 1000;
        post.usedelay = true;


        post.execute();

    }



    /**
     * Shows a one-item bottom sheet titled with the user's name; only a tap on that item goes on
     * to unfollow_now.
     */
    void  unfollow()
    {


        Pickerview_params params =  new Pickerview_params();

        params.listener = new BottomPickerActivity.Listener() {
            @Override
            public void onItemClick(String value, int index)
            {
                // The tapped value is matched against the same localized string used to build the
                // item, so the label and this check must come from the same resource.
                if(value.equals(getString(R.string.Unfollow)))
                {
                    unfollow_now();
                }

            }
        };
        params.title = loaded_user.name;

        {
            ArrayList<String> items=  new ArrayList<String>();
            items.add(getString(R.string.Unfollow));
            ArrayList<Integer> items_icons=  new ArrayList<Integer>();
            items_icons.add(R.drawable.heart_empty);

            List<Pickerview_item> pickerview_items=  new ArrayList<Pickerview_item>();

            // Labels and icons are paired by index, so both lists must have the same length.
            for (int i=0;i<items.size();i++)
            {
                Pickerview_item item =new Pickerview_item();
                item.value = items.get(i);
                item.icon = this.getResources().getDrawable(items_icons.get(i));
                pickerview_items.add(item);
            }
            params.items  = pickerview_items;
        }
        params.is_selection = false;
        params.selected_index = 0;
        BottomPickerActivity.show(context,params);



    }


    /**
     * Same flow as follow against the unfollow endpoint: on status "success" it clears following,
     * redraws the card and refreshes the follower count if one is sent.
     */
    void  unfollow_now()
    {
        if(loaded_user == null)
            return;

        // Shown before the session check for the same reason as in follow, so the guest branch
        // hides it again.
        LoadingActivity.show(this,"...");

        if(Session.currentuser == null)
        {
            LoadingActivity.hide();
            Toasty.warning(context,getString(R.string.Login_to_follow)).show();
            return;
        }

        //web call: "/cats/unfollow_user
        JSONObject data = new JSONObject();

        try
        {
            data.put("profile_id" , loaded_user.id);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }


        String url = Network.host+"/cats/unfollow_user";

        Network.Post post =new Network.Post( data,url, new Network.onTaskEnd() {
            @Override
            public void onTaskEnd(String result)
            {
                // The dialog is hidden only in onTaskEnd, matching follow.
                LoadingActivity.hide();
            }

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    String  status = result.getString("status");

                    if(status.equals("success"))
                    {
                        following = false;
                        sertup_follow_btn(false);


                        //update followers number
                        if(result.has("followers"))
                        {
                            int  followers = result.getInt("followers");
                            text_followers.setText(""+followers);
                        }

                    }
                    else {
                        Toasty.normal(context, getString(R.string.something_went_wrong)).show();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailed(String result)
            {
                Toasty.normal(context, getString(R.string.something_went_wrong)).show();
            }
        });
        post.delay = 1000;
        post.usedelay = true;


        post.execute();

    }



    /**
     * Resets the profile views to their empty state and masks the main ones with animated
     * placeholders; it returns at once if placeholders are already up, so a retry never adds them
     * twice.
     */
    void    setplaceholders()
    {
        if(cleared_brocolli == false)
            return;

        // MaterialColors.getColor falls back to -1 when the theme lacks the attribute; the two
        // colours are the ends of the shimmer gradient.
        @ColorInt int  color_b_light = MaterialColors.getColor(context, R.attr.colorB_Light,-1);
        @ColorInt int  color_b_light2 = MaterialColors.getColor(context, R.attr.colorB_Light2,-1);


        // The description, origin and join date are hidden and the about block is shown in their
        // place; clearplaceholders reverses exactly these views.
        text_description.setVisibility(View.INVISIBLE);
        text_description.setText(getString(R.string.no_description));
        text_description.collapse();

        text_from.setVisibility(View.INVISIBLE);
        text_joined.setVisibility(View.INVISIBLE);

        about_place_holder.setVisibility(View.VISIBLE);

        // setData only ever makes the edit buttons, badges and vet panel visible and never hides
        // them, so resetting them here keeps a refreshed profile from keeping another state's
        // controls.
        btn_edit_profile.setVisibility(View.GONE);
        btn_edit_contact.setVisibility(View.GONE);

        listview_contacts.setVisibility(View.GONE);
        text_contacts_nothing.setVisibility(View.VISIBLE);

        text_contact_me_public.setVisibility(View.GONE);
        btn_set_username.setVisibility(View.GONE);

        text_profile_username.setVisibility(View.VISIBLE);
        text_profile_username.setText("@username");

        badge_trusted.setVisibility(View.GONE);
        badge_vet.setVisibility(View.GONE);
        panel_verified_vet.setVisibility(View.GONE);

        // The follow card stays hidden until clearplaceholders shows it again after a successful
        // load.
        btn_follow.setVisibility(View.GONE);

        text_contacts_privat.setVisibility(View.GONE);




        //profile__image
        {
            // All placeholder drawables share the same two colours and the 1000 value and differ
            // only in their third argument: 1000 for the round profile picture, 0 for the cover
            // and 20 for the text fields.
            PlaceholderParameter palceholder = new PlaceholderParameter.Builder()
                    .setView(image_profile)
                    .setDrawable(new BroccoliGradientDrawable(color_b_light, color_b_light2 , 1000, 1000, new LinearInterpolator()))
                    .build();
            broccoli.addPlaceholder(palceholder);
        }


        //cover_image
        {
            PlaceholderParameter palceholder = new PlaceholderParameter.Builder()
                    .setView(image_cover)
                    .setDrawable(new BroccoliGradientDrawable(color_b_light, color_b_light2 , 0, 1000, new LinearInterpolator()))
                    .build();
            broccoli.addPlaceholder(palceholder);
        }

        //text_username
        {
            PlaceholderParameter palceholder = new PlaceholderParameter.Builder()
                    .setView(text_username)
                    .setDrawable(new BroccoliGradientDrawable(color_b_light, color_b_light2 , 20, 1000, new LinearInterpolator()))
                    .build();
            broccoli.addPlaceholder(palceholder);
        }

        //text_followers
        text_followers.setText("00");
        {
            PlaceholderParameter palceholder = new PlaceholderParameter.Builder()
                    .setView(text_followers)
                    .setDrawable(new BroccoliGradientDrawable(color_b_light, color_b_light2 , 20, 1000, new LinearInterpolator()))
                    .build();
            broccoli.addPlaceholder(palceholder);
        }

        //text_following
        text_following.setText("00");
        {
            PlaceholderParameter palceholder = new PlaceholderParameter.Builder()
                    .setView(text_following)
                    .setDrawable(new BroccoliGradientDrawable(color_b_light, color_b_light2 , 20, 1000, new LinearInterpolator()))
                    .build();
            broccoli.addPlaceholder(palceholder);
        }

        //about_place_holder
        {
            PlaceholderParameter palceholder = new PlaceholderParameter.Builder()
                    .setView(about_place_holder)
                    .setDrawable(new BroccoliGradientDrawable(color_b_light, color_b_light2 , 20, 1000, new LinearInterpolator()))
                    .build();
            broccoli.addPlaceholder(palceholder);
        }

        //text_posts
        text_posts.setText("00");
        {
            PlaceholderParameter palceholder = new PlaceholderParameter.Builder()
                    .setView(text_posts)
                    .setDrawable(new BroccoliGradientDrawable(color_b_light, color_b_light2 , 20, 1000, new LinearInterpolator()))
                    .build();
            broccoli.addPlaceholder(palceholder);
        }

        //text_contacts_nothing
        {
            PlaceholderParameter palceholder = new PlaceholderParameter.Builder()
                    .setView(text_contacts_nothing)
                    .setDrawable(new BroccoliGradientDrawable(color_b_light, color_b_light2 , 20, 1000, new LinearInterpolator()))
                    .build();
            broccoli.addPlaceholder(palceholder);
        }

        //text_profile_username
        {
            PlaceholderParameter palceholder = new PlaceholderParameter.Builder()
                    .setView(text_profile_username)
                    .setDrawable(new BroccoliGradientDrawable(color_b_light, color_b_light2 , 20, 1000, new LinearInterpolator()))
                    .build();
            broccoli.addPlaceholder(palceholder);
        }


        // Starts all the placeholders added above together.
        broccoli.show();



        image_status.setVisibility(View.GONE);


        // Marks the placeholders as showing, so further calls return early until clearplaceholders
        // runs.
        cleared_brocolli = false;
    }
    /**
     * Removes every placeholder and reveals the views that setplaceholders hid, then stops the
     * refresh spinner; it leaves the badges and edit buttons to setData.
     */
    void    clearplaceholders()
    {
        broccoli.clearAllPlaceholders();
        // The status dot is shown here, and setData hides it again when the user has turned the
        // online status off.
        image_status.setVisibility(View.VISIBLE);

        text_description.setVisibility(View.VISIBLE);
        text_from.setVisibility(View.VISIBLE);

        about_place_holder.setVisibility(View.GONE);
        text_joined.setVisibility(View.VISIBLE);

        btn_follow.setVisibility(View.VISIBLE);

        listview_contacts.setVisibility(View.VISIBLE);

        SwipeRefreshLayout.setRefreshing(false);

        // Re-arms setplaceholders for the next reload.
        cleared_brocolli = true;
    }



    /**
     * Loads the profile for profile_id: it shows placeholders, blocks refreshes, posts the id, and
     * on success stores the user, the follow flag and the contact-sharing flag before calling
     * setData.
     */
    void  load_profile()
    {
        // A pending request makes this a no-op, so pull-to-refresh and the initial load never run
        // twice at once.
        if(loading)
            return;

        setplaceholders();

        // Disabling the swipe layout stops the user from starting another refresh while this one
        // is pending; onTaskEnd enables it again.
        SwipeRefreshLayout.setEnabled(false);
        loading = true;

        //web call: "/cats/get_profile
        JSONObject data = new JSONObject();
        try
        {
            data.put("id" , profile_id);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        String url = Network.host+"/cats/get_profile";

        Network.Post post =new Network.Post( data,url, new Network.onTaskEnd() {
            @Override
            public void onTaskEnd(String result)
            {
                SwipeRefreshLayout.setRefreshing(false);
                SwipeRefreshLayout.setEnabled(true);
                loading = false;
            }

            @Override
            public void onSuccess(JSONObject result) {

                Gson gson = new Gson();

                try {
                    // The "user" object is re-serialised and parsed with Gson, and checkContent
                    // runs on it before any field is read.
                    User  user  = gson.fromJson(result.getJSONObject("user").toString() , User.class);
                    user.checkContent();


                    loaded_user = user;
                    // For your own profile the fresh data also replaces the session user, and
                    // setData later reads the username from there.
                    if(is_me)
                    {
                        Session.SetUser(loaded_user);
                    }

                    // getBoolean throws JSONException when "following" or
                    // "shared_contact_methods_with_me" is missing, which sends the whole response
                    // to the catch branch.
                    following = result.getBoolean("following");


                    shared_contact_methods_with_me = result.getBoolean("shared_contact_methods_with_me");


                    // The follow card is set up before setData, whose call to clearplaceholders
                    // then makes it visible.
                    sertup_follow_btn(following);
                    setData();


                    // Lets the main screen refresh its own display of the data, for example after
                    // your own profile was updated in the session.
                    if(MainActivity.instance != null)
                    {
                        MainActivity.instance.updateUI();
                    }




                } catch (JSONException e) {
                    // On a parse failure loaded_user is cleared, so the actions that check it do
                    // nothing, and setData is never reached, so the placeholders stay up until a
                    // later load.
                    e.printStackTrace();
                    Log.e("error",e.getMessage());
                    loaded_user = null;
                    Toasty.error(ProfileActivity.this,"failed to load").show();
                    failed_to_load();
                }


            }

            @Override
            public void onFailed(String result)
            {
                Toasty.error(ProfileActivity.this,"failed to load").show();
                failed_to_load();
            }
        });
        post.execute();



    }


    /**
     * Builds the actions sheet: "Share" is always listed and "Report" only when the profile is not
     * your own; reporting also requires a signed-in user.
     */
    void  show_options()
    {

        Pickerview_params params =  new Pickerview_params();

        params.listener = new BottomPickerActivity.Listener() {
            @Override
            public void onItemClick(String value, int index)
            {
                if(value.equals(getString(R.string.Report_this_profile)))
                {
                    // A guest tapping Report gets a warning and no report screen.
                    if(Session.currentuser == null)
                    {
                        Toasty.warning(context,getString(R.string.Login_to_report)).show();
                        return;
                    }
                    report_user();
                }
                else if(value.equals(getString(R.string.Share_this_profile)))
                {
                    share_profile();
                }
            }
        };
        params.title = getString(R.string.Actions);

        {
            ArrayList<String> items=  new ArrayList<String>();
            items.add(getString(R.string.Share_this_profile));


            // Labels and icons are added under the same condition, so their indexes stay paired
            // for the loop below.
            if(!is_me)
            {
                items.add(getString(R.string.Report_this_profile));
            }

            ArrayList<Integer> items_icons=  new ArrayList<Integer>();
            items_icons.add(R.drawable.share);

            if(!is_me)
            {
                items_icons.add(R.drawable.ic_baseline_flag_24);
            }

            List<Pickerview_item> pickerview_items=  new ArrayList<Pickerview_item>();

            for (int i=0;i<items.size();i++)
            {
                Pickerview_item item =new Pickerview_item();
                item.value = items.get(i);
                item.icon = this.getResources().getDrawable(items_icons.get(i));
                pickerview_items.add(item);
            }
            params.items  = pickerview_items;
        }
        params.is_selection = false;
        params.selected_index = 0;
        BottomPickerActivity.show(context,params);

    }

    /**
     * Opens the report screen for the profile id this screen was opened with, so it also works
     * while the profile is loading or after a failed load.
     */
    void report_user()
    {

        ReportProfileActivity.show(this,profile_id);

    }

    /**
     * Lists the given reasons in a sheet; because the items are built in the same order as the
     * list, the tapped index maps straight back to the reason whose id is reported.
     */
    void  show_report_reasons(final ArrayList<UserReportReason> reasons)
    {

        Pickerview_params params =  new Pickerview_params();

        params.listener = new BottomPickerActivity.Listener() {
            @Override
            public void onItemClick(String value, int index) {
                report_now(reasons.get(index).id);
            }
        };
        params.title = "Reporting reason";

        {
            List<Pickerview_item> pickerview_items=  new ArrayList<Pickerview_item>();

            for (int i=0;i<reasons.size();i++)
            {
                Pickerview_item item =new Pickerview_item();
                // Each item's label comes from the reason's get(); no icons are set for these
                // items.
                item.value = reasons.get(i).get();
                pickerview_items.add(item);
            }
            params.items  = pickerview_items;
        }
        params.is_selection = false;
        params.selected_index = 0;
        BottomPickerActivity.show(context,params);

    }

    /**
     * Posts the profile id and the chosen reason id, then shows a toast depending on the
     * response's status and message or error fields.
     */
    void  report_now(int  report_reason_id)
    {
        LoadingActivity.show(ProfileActivity.this,"...");


        JSONObject data = new JSONObject();

        try
        {
            // Reads loaded_user directly, so this must run only after the profile has loaded.
            data.put("profile_id",loaded_user.id);

            data.put("report_reason_id",report_reason_id);

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }


        String url = Network.host+"/cats/report_profile";

        Network.Post post =new Network.Post( data,url, new Network.onTaskEnd() {
            @Override
            public void onTaskEnd(String result)
            {
                LoadingActivity.hide();
            }

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    String  status = result.getString("status");

                    // On "success" the message tells a repeat report ("already_reported") from a
                    // new one ("profile_reported"); any other message shows no toast.
                    if(status.equals("success"))
                    {

                        String  message = result.getString("message");

                        if(message.equals("already_reported"))
                        {
                            Toasty.warning(ProfileActivity.this, "Already reported").show();
                        }
                        else if(message.equals("profile_reported"))
                        {
                            Toasty.success(ProfileActivity.this, "Profile reported").show();
                        }
                    }
                    else {

                        // On failure the "error" field is read; "report_admin" gets its own toast
                        // and every other error gets the generic one.
                        String  error = result.getString("error");
                        if(error.equals("report_admin"))
                        {
                            Toasty.success(ProfileActivity.this, "can't report me! :) stop it").show();
                        }
                        else
                        {
                            Toasty.error(ProfileActivity.this, getString(R.string.something_went_wrong)).show();
                        }

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }



            }

            @Override
            public void onFailed(String result)
            {
                Toasty.error(ProfileActivity.this,  getString(R.string.something_went_wrong)).show();

            }
        });
        post.execute();
    }


    void  share_profile()
    {
        // The link is built from the loaded profile, so nothing is shared before it has loaded.
        if(loaded_user == null)
            return;
        // The dialog is hidden in the completion callback or, on failure, after a 2000 ms delay.
        LoadingActivity.show(this,"...");

        // Builds a short dynamic link for the profile, with a completion listener and a separate
        // failure listener.
        DeepLinking.make_profile_link(loaded_user, new OnCompleteListener<ShortDynamicLink>() {
            @Override
            public void onComplete(@NonNull Task<ShortDynamicLink> task)
            {
                if(task.isSuccessful() == true)
                {
                    // Only the short link is shared; getResult is called only after isSuccessful
                    // has returned true.
                    Uri shortLink = task.getResult().getShortLink();
                    Uri flowchartLink = task.getResult().getPreviewLink();


                    //share post
                    try
                    {

                        // Sends the link as plain text through the system chooser; any exception
                        // while sharing is logged and not shown to the user.
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        String shareBody =  shortLink.toString();

                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        startActivity(Intent.createChooser(sharingIntent,getString(R.string.Share_this_profile)));

                    }
                    catch (Exception e)
                    {
                        Log.e("share","failed: "+e.getMessage());
                    }

                }
                else
                {
                    Log.e("profile",task.getException().getMessage());
                }

                Log.e("share","share_profile");
                // Runs after both the success and the unsuccessful branch, so the dialog is hidden
                // either way.
                LoadingActivity.hide();

            }
        }, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {


                // On failure the dialog stays up for another 2000 ms before it is hidden and the
                // connection warning is shown.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {

                        LoadingActivity.hide();
                        Toasty.warning(ProfileActivity.this,getString(R.string.Check_your_internet)).show();
                    }
                }, 2000);
            }
        });
    }

    /**
     * Fills every profile view from loaded_user, so it needs a non-null user; it is called after a
     * successful load and after an edit screen returns OK.
     */
    void  setData()
    {
        // Placeholders are cleared first so the views set below are not covered by the shimmer.
        clearplaceholders();

        text_username.setText(loaded_user.name);

        // The badges are only ever turned on here; setplaceholders is what turns them off before a
        // reload.
        if(loaded_user.trusted)
        {
            badge_trusted.setVisibility(View.VISIBLE);
        }
        if(loaded_user.account_type.equals("vet"))
        {
            badge_vet.setVisibility(View.VISIBLE);
            panel_verified_vet.setVisibility(View.VISIBLE);
        }

        // An empty description falls back to the localized "no description" text instead of a
        // blank line.
        if(loaded_user.description.length() > 0)
        {
            text_description.setVisibility(View.VISIBLE);
            text_description.setText(loaded_user.description);
        }
        else
        {
            text_description.setText(getString(R.string.no_description));
        }

        // Concatenating with "" turns the numeric counts into text.
        text_followers.setText(""+loaded_user.followers);
        text_following.setText(""+loaded_user.following);
        text_posts.setText(""+loaded_user.posts);

        panel_posts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The posts screen receives the user's id and name as the "id" and "name" extras.
                Intent intent = new Intent(ProfileActivity.this,UserPostsActivity.class);
                intent.putExtra("id",loaded_user.id);
                intent.putExtra("name",loaded_user.name);
                startActivity(intent);

            }
        });

        // An empty wilaya value is shown as the localized "unknown".
        if(loaded_user.wilaya.length() > 0)
        {
            text_from.setText(loaded_user.wilaya);
        }
        else
        {
            text_from.setText(getString(R.string.unknown));
        }

        // The join date string is parsed and the time from it to now is turned into a short age
        // text, which is appended to "member since".
        String age_text= Functions.getAgeShortest(this, Tools.tryParseDate(loaded_user.joined_date),Calendar.getInstance().getTime());

        String member_since = getString(R.string.member_since)+" "+age_text;
        text_joined.setText(member_since);

        // Picasso loads the picture URL asynchronously and shows the bundled profile image until
        // it arrives.
        Picasso.get().load(loaded_user.picture).placeholder(R.drawable.image_profile).into(image_profile);

        image_status.setColorFilter(Tools.getStatusColor( this,loaded_user.status));
        // clearplaceholders has just made the dot visible, so it is hidden again here for users
        // who hide their online status.
        if(loaded_user.show_online_status == false)
        {
            image_status.setVisibility(View.GONE);
        }


        setup_contacts();


        if(is_me)
        {
            btn_edit_profile.setVisibility(View.VISIBLE);
            btn_edit_contact.setVisibility(View.VISIBLE);


            // Both edit screens use CODE_EDIT_PROFILE, so onActivityResult re-renders after either
            // one returns OK.
            btn_edit_profile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivityForResult(new Intent(ProfileActivity.this, EditProfileActivity.class), CODE_EDIT_PROFILE);
                }
            });

            btn_edit_contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivityForResult(new Intent(ProfileActivity.this, EditContactsActivity.class), CODE_EDIT_PROFILE);

                }
            });
        }



        // The followers and following lists are reachable only from your own profile; the boolean
        // extra tells the followers screen which list to show.
        if(is_me)
        {

            panel_followers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent  intent = new Intent(ProfileActivity.this, FollowersActivity.class);
                    intent.putExtra("get_followers",true);
                    startActivity(intent);
                }
            });

            panel_following.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent  intent = new Intent(ProfileActivity.this, FollowersActivity.class);
                    intent.putExtra("get_following",true);
                    startActivity(intent);
                }
            });
        }

        //username and set username

        if(is_me)
        {

            // For your own profile the username comes from the session user, which load_profile
            // has just replaced; when it is empty, the "set username" button takes the place of
            // the @ label.
            if(Session.currentuser.username.equals("")) //empty
            {
                btn_set_username.setVisibility(View.VISIBLE);
                text_profile_username.setVisibility(View.GONE);

                btn_set_username.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivityForResult(new Intent(ProfileActivity.this, EditUsernameActivity.class), CODE_EDIT_PROFILE);
                    }
                });
            }
            else //have username
            {
                btn_set_username.setVisibility(View.GONE);
                text_profile_username.setVisibility(View.VISIBLE);
                text_profile_username.setText("@"+Session.currentuser.username);
            }
        }
        else
        {
            btn_set_username.setVisibility(View.GONE);
            // Another user with no username is shown as "@adoptiniuser"; for example, username
            // "sam" is shown as "@sam".
            if(loaded_user.username.equals(""))
            {
                text_profile_username.setVisibility(View.VISIBLE);
                text_profile_username.setText("@adoptiniuser");
            }
            else
            {
                text_profile_username.setVisibility(View.VISIBLE);
                text_profile_username.setText("@"+loaded_user.username);
            }
        }


    }

    /**
     * After an edit screen returns OK, the screen is redrawn from the session's user object
     * without a new request, so it shows whatever the session holds at that point.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == CODE_EDIT_PROFILE  && resultCode == RESULT_OK)
        {

            loaded_user = Session.currentuser;
            setData();
        }
    }

    /**
     * Rebuilds the contact list for loaded_user: it sets the Public or Private label, applies the
     * privacy rules, then adds one row for each non-empty contact field.
     */
    void  setup_contacts()
    {
        // The list and adapter are made once; later calls reuse them and only change the list's
        // contents.
        if(contacts ==  null)
        {
            contacts = new ArrayList<Contact>();
            adapter_list_contacts = new Adapter_list_contacts(this, 0,contacts);
            listview_contacts.setAdapter(adapter_list_contacts);
        }

        contacts.clear();


        // is_own is computed separately from is_me; Objects.equals compares the two ids and gives
        // false when no one is signed in.
        boolean  is_own = false;

        if(Session.currentuser != null)
        {
            if(Objects.equals(Session.currentuser.id, loaded_user.id))
            {
                is_own = true;
            }
        }


        text_contact_me_public.setVisibility(View.VISIBLE);
        // The label only reports the privacy setting; the branches below decide what is actually
        // listed.
        if(loaded_user.public_contact_methods)
        {
            text_contact_me_public.setText("("+getString(R.string.Public)+")");

        }
        else
        {
            text_contact_me_public.setText("("+getString(R.string.Private)+")");
        }


        //check privacy
        if(loaded_user.public_contact_methods)
        {
            // Public contacts are always listed.
            text_contacts_privat.setVisibility(View.GONE);
        }
        else if(loaded_user.public_contact_methods ==  false && is_own == false)
        {

            // A private profile viewed by someone else shows a notice, and its contacts are listed
            // only when the owner has shared them with the viewer.
            text_contacts_privat.setVisibility(View.VISIBLE);
            //this user is private/hidden

            if(shared_contact_methods_with_me == false)
            {
                // With nothing shared, the list is emptied and the method returns before the rows
                // are built and before the ListView visibility is set.
                contacts.clear();
                adapter_list_contacts.notifyDataSetChanged();


                text_contacts_privat.setText(getString(R.string.Contact_methods_are_hidden));
                text_contacts_nothing.setVisibility(View.GONE);

                return;
            }
            else
            {
                text_contacts_privat.setText(getString(R.string.contact_methods_shared));
            }
        }
        else
        {
            // This branch is reached when the profile is private and is your own, so you see all
            // of your own contacts without a notice.
            text_contacts_privat.setVisibility(View.GONE);
        }



        //phone
        if(loaded_user.phone.length() > 0)
        {
            // Rows are added in a fixed order: phone, Facebook, Telegram, WhatsApp, Instagram; for
            // example, a user with only a phone and an Instagram name gets two rows in that order.
            Contact  item = new Contact();
            item.user = loaded_user;
            item.isPhone = true;
            item.phone_number = loaded_user.phone;
            contacts.add(item);
        }

        //facebook
        if(loaded_user.social_fb_url.length() > 0)
        {
            Contact  item = new Contact();
            item.user = loaded_user;
            item.isFb = true;
            item.fb_url = loaded_user.social_fb_url;
            contacts.add(item);
        }

        //telegram
        if(loaded_user.social_telegram_username.length() > 0)
        {
            Contact  item = new Contact();
            item.user = loaded_user;
            item.isTelegram = true;
            item.telegram_username= loaded_user.social_telegram_username;
            contacts.add(item);
        }

        //whatsapp
        if(loaded_user.social_whatsapp_number.length() > 0)
        {
            Contact  item = new Contact();
            item.user = loaded_user;
            item.isWhatsapp = true;
            item.whatsapp_number= loaded_user.social_whatsapp_number;
            contacts.add(item);
        }

        //instagram
        if(loaded_user.social_instagram_username.length() > 0)
        {
            Contact  item = new Contact();
            item.user = loaded_user;
            item.isInsta = true;
            item.instagram_username= loaded_user.social_instagram_username;
            contacts.add(item);
        }

        // An empty result shows the "nothing" text instead of the ListView.
        if(contacts.size() == 0)
        {
            text_contacts_nothing.setVisibility(View.VISIBLE);
            listview_contacts.setVisibility(View.GONE);
        }
        else
        {
            text_contacts_nothing.setVisibility(View.GONE);
            listview_contacts.setVisibility(View.VISIBLE);
        }


        // The adapter is notified after all the rows are added, so the ListView redraws once with
        // the full list.
        adapter_list_contacts.notifyDataSetChanged();


    }


    void  failed_to_load()
    {

    }




}
