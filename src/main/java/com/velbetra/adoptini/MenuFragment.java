/*
 * Builds the menu screen. It inflates the layout, wires each button to helpers on
 * MainActivity.instance or AboutActivity, shows the app version in the footer, and fills the
 * profile area from Session.currentuser. updateUi switches between a signed-in look (picture,
 * name, logout button, and a moderator panel when mod is true) and an anonymous look. The static
 * instance is set in onCreate so other code can reach this fragment, and enabletouch and
 * disabletouch toggle overframe. Those methods and updateUi use views assigned in onCreateView, so
 * they depend on it having run first.
 */
package com.velbetra.adoptini;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class MenuFragment extends Fragment {

    /**
     * Points to the last fragment whose onCreate ran; nothing here clears it.
     */
    public static MenuFragment instance;

    View view;

    Activity activity;
    Context context;

    CircleImageView image_profile;
    TextView text_username;
    TextView text_see_profile;
    CardView panel_login;
    TextView text_copy;
    Button btn_logout;
    View overframe;
    CardView card_profile;

    View panel_moderator;
    Button btn_approve_posts;

    /**
     * Holds the package versionName, or "" when the lookup fails, and the footer text depends on
     * which.
     */
    String version;

    public MenuFragment() {
        // Required empty public constructor
    }


    /**
     * Both parameters are ignored, so the fragment always gets an empty argument bundle.
     */
    public static MenuFragment newInstance(String param1, String param2) {
        MenuFragment fragment = new MenuFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // The returned bundle is not used.
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_menu, container, false);

        context = getContext();
        activity = getActivity();

        image_profile = (CircleImageView) view.findViewById(R.id.image_profile);
        text_username = (TextView) view.findViewById(R.id.text_username);
        text_see_profile = (TextView) view.findViewById(R.id.text_see_profile);
        panel_login = (CardView) view.findViewById(R.id.panel_login);
        text_copy = (TextView) view.findViewById(R.id.text_copy);
        btn_logout = (Button) view.findViewById(R.id.btn_logout);
        overframe = view.findViewById(R.id.overframe_menu);
        card_profile = (CardView) view.findViewById(R.id.card_profile);
        // The login panel starts hidden, and updateUi does not change its visibility.
        panel_login.setVisibility(View.GONE);

        panel_moderator = view.findViewById(R.id.panel_moderator);
        btn_approve_posts = (Button)view.findViewById(R.id.btn_approve_posts);
        // Hidden until updateUi finds a signed-in user whose mod flag is true.
        panel_moderator.setVisibility(View.GONE);
        btn_approve_posts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is built from MainActivity.instance rather than this fragment's
                // context, so that static must be set when the button is tapped.
                Intent i = new Intent(MainActivity.instance, AdminActivity.class);
                startActivity(i);
            }
        });

        // overframe starts visible on each view creation; enabletouch hides it and disabletouch
        // shows it again.
        overframe.setVisibility(View.VISIBLE);

        view.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               AboutActivity.share_app(MainActivity.instance);
            }
        });

        view.findViewById(R.id.btn_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.sendMail(MainActivity.instance);
            }
        });

        view.findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(MainActivity.instance, SettingsActivity.class);
                startActivity(i);
            }
        });

        view.findViewById(R.id.btn_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.open_terms(MainActivity.instance);
            }
        });

        view.findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.open_privacy(MainActivity.instance);
            }
        });

        panel_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.instance.login();
            }
        });
        btn_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.instance.logout_();
            }
        });
        card_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no signed-in user, a tap on the profile card starts login; otherwise it
                // opens the profile.
                if(Session.currentuser == null){
                    MainActivity.instance.login();
                }else{
                    MainActivity.instance.show_profile();
                }
            }
        });
        // On NameNotFoundException the stack trace is printed and version becomes "", so the
        // footer below still gets text.
        try {
            version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;

            int versionCode = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "";
        }


        // For a versionName of "1.4" the footer reads "©2021 adoptini v1.4"; after a failed lookup
        // the version suffix is left off.
        if (!"".equals(version)) {
            text_copy.setText("©2021 adoptini v" + version);
        } else {
            text_copy.setText("©2021 adoptini");
        }



        // Runs only after every view field above is assigned, because updateUi writes to them.
        updateUi();

        return view;
    }

    public void enabletouch(){
        overframe.setVisibility(View.GONE);
    }
    public void disabletouch(){
        overframe.setVisibility(View.VISIBLE);
    }


    /**
     * When signed in, Picasso loads the user's picture URL and shows the image_profile drawable
     * while it loads; the name, "see profile" text and logout button are shown, and the moderator
     * panel follows the mod flag. When signed out, it shows the default drawable and the anonymous
     * string, and hides the "see profile" text, the logout button and the moderator panel.
     */
    void updateUi(){
        if(Session.currentuser != null){
            Picasso.get().load(Session.currentuser.picture).placeholder(R.drawable.image_profile).into(image_profile);
            text_username.setVisibility(View.VISIBLE);
            text_username.setText(Session.currentuser.name);
            text_see_profile.setVisibility(View.VISIBLE);
            btn_logout.setVisibility(View.VISIBLE);

            if(Session.currentuser.mod){
                panel_moderator.setVisibility(View.VISIBLE);
            }else{
                panel_moderator.setVisibility(View.GONE);
            }
        }
        else{
            Picasso.get().load(R.drawable.image_profile).into(image_profile);
            text_username.setVisibility(View.VISIBLE);
            // Uses the context saved in onCreateView.
            text_username.setText(context.getString(R.string.anonymous));
            text_see_profile.setVisibility(View.GONE);
            btn_logout.setVisibility(View.GONE);
            panel_moderator.setVisibility(View.GONE);
        }
    }
}
