/*
 * Builds an admin review screen whose two frames hold a MainFragment, set up to search pending
 * posts, and an ActRequestsFragment. The public approve and decline methods for posts and requests
 * each show a confirmation dialog first. Only its "Yes" button leads to the matching *_now method,
 * which shows a loading overlay, posts a JSON body holding the id to the server, and calls the
 * listener's done() when the reply's status is "success". The static instance lets other classes
 * reach the live activity between onCreate and onDestroy. CustomDialog is configured through
 * static fields that are set just before each show call.
 */
package com.velbetra.adoptini;

import CustomViews.ViewPageAdapter;

import Fragments.ActRequestsFragment;
import Fragments.MainFragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import dialogs.CustomDialog;
import dialogs.LoadingActivity;

import es.dmoral.toasty.Toasty;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminActivity extends BaseActivity {

    /**
     * Set in onCreate and cleared in onDestroy, so any caller must check it for null before use.
     */
    public static AdminActivity instance;
    ViewPager viewPager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);
        instance = this;
        viewPager = findViewById(R.id.viewPager);
        ViewPageAdapter adapter = new ViewPageAdapter(2);
        // An offscreen limit of 2 keeps up to two pages on each side of the current one alive, so
        // swiping between the pages does not recreate their views.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);

        // Request body for the pending-posts search; a JSONException here is only logged, and the
        // body is still passed on.
        JSONObject j = new JSONObject();
        try {
            j.put("get_pending",1);
        }catch (JSONException e){
            e.printStackTrace();
        }
        String url = Network.host + "/cats/posts_search";
        // The fragment is reused as a moderation list, and its public fields are assigned before
        // the transaction below attaches it.
        MainFragment main_fragment = MainFragment.newInstance(null);
        main_fragment.is_main = false;
        main_fragment.hide_tabs = true;
        main_fragment.custom_json_object = j;
        main_fragment.custom_search_url = url;
        main_fragment.title = "Posts";
        main_fragment.nothing_found_value = "There are no posts to approve, check again later :)";
        main_fragment.show_admin_tools = true;


        ActRequestsFragment acts_fragment = new ActRequestsFragment();

        FragmentManager fm = getSupportFragmentManager();
        // Both fragments go in one transaction, and each gets a tag that can later be passed to
        // findFragmentByTag to find it.
        fm.beginTransaction().replace(R.id.frame_posts,main_fragment,"main_fragment")
                .replace(R.id.frame_act_requests,acts_fragment,"actRequestsFragment").commit();
    }



    /**
     * CustomDialog keeps its options in static fields, so they are set again before every show.
     * Otherwise a value left by an earlier dialog would carry over.
     */
    public void approve_post(int post_id, postChanged listener){
        CustomDialog.has_ok = true;
        CustomDialog.has_cancel = true;
        CustomDialog.icon_res = R.drawable.ic_review_post;
        CustomDialog.show(this,"Approve post", "Approve this post?","Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                approve_post_now(post_id, listener);
            }
        },"No",null);
    }

    /**
     * Same confirmation flow as approve_post, but the Yes button leads to decline_post_now.
     */
    public void decline_post(int post_id, postChanged listener){
        CustomDialog.has_ok = true;
        CustomDialog.has_cancel = true;
        CustomDialog.icon_res = R.drawable.ic_review_post;
        CustomDialog.show(this,"Decline post", "Decline this post?","Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decline_post_now(post_id, listener);
            }
        },"No",null);
    }

    /**
     * The overlay is shown before the request starts and hidden in onTaskEnd. listener.done() runs
     * only when the reply's "status" equals "success". Any other status, or a reply without that
     * key, leaves the listener uncalled.
     */
    void approve_post_now(int post_id, postChanged listener){
        LoadingActivity.show(this, "Approving post...");
        JSONObject j = new JSONObject();
        try {
            j.put("post_id",post_id);
        }catch (JSONException e){
            e.printStackTrace();
        }
        Network.Post post = new Network.Post(j, Network.host + "/cats/approve_post", new Network.onTaskEnd() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // getString throws JSONException when "status" is missing, and the catch below
                    // only logs it.
                    String key = json.getString("status");
                    if (key.equals("success")){
                        Toasty.success(AdminActivity.this, "Post approved").show();
                        listener.done();
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String reason) {

            }

            @Override
            public void onTaskEnd(String e) {
                LoadingActivity.hide();
            }
        });
        post.execute();
    }

    /**
     * Mirrors approve_post_now, with a different endpoint, overlay text and toast.
     */
    void decline_post_now(int post_id, postChanged listener){
        LoadingActivity.show(this, "Declining post...");
        JSONObject j = new JSONObject();
        try {
            j.put("post_id",post_id);
        }catch (JSONException e){
            e.printStackTrace();
        }
        Network.Post post = new Network.Post(j, Network.host + "/cats/decline_post", new Network.onTaskEnd() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    String key = json.getString("status");
                    if (key.equals("success")){
                        Toasty.success(AdminActivity.this, "Post declined").show();
                        listener.done();
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String reason) {

            }

            @Override
            public void onTaskEnd(String e) {
                LoadingActivity.hide();
            }
        });
        post.execute();
    }

    /**
     * Callback that a caller passes in; done() is invoked only after the server reports success.
     */
    public interface postChanged{
        void done();
        void fail();
    }

    /**
     * Same pattern as approve_post, but for requests; the id goes on to approve_request_now.
     */
    public void approve_request(int req_id, requestChanged listener){
        CustomDialog.has_ok = true;
        CustomDialog.has_cancel = true;
        CustomDialog.icon_res = R.drawable.ic_review_post;
        CustomDialog.show(this,"Approve request", "Approve this request?","Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                approve_request_now(req_id, listener);
            }
        },"No",null);
    }

    public void decline_request(int req_id, requestChanged listener){
        CustomDialog.has_ok = true;
        CustomDialog.has_cancel = true;
        CustomDialog.icon_res = R.drawable.ic_review_post;
        CustomDialog.show(this,"Decline request", "Decline this request?","Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decline_request_now(req_id, listener);
            }
        },"No",null);
    }

    /**
     * Request bodies use the key "request_id", where post bodies use "post_id".
     */
    void approve_request_now(int req_id,requestChanged listener){
        LoadingActivity.show(this, "Approving request...");
        JSONObject j = new JSONObject();
        try {
            j.put("request_id",req_id);
        }catch (JSONException e){
            e.printStackTrace();
        }
        Network.Post post = new Network.Post(j, Network.host + "/cats/approve_request", new Network.onTaskEnd() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    String key = json.getString("status");
                    if (key.equals("success")){
                        Toasty.success(AdminActivity.this, "request approved").show();
                        listener.done();
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String reason) {

            }

            @Override
            public void onTaskEnd(String e) {
                LoadingActivity.hide();
            }
        });
        post.execute();
    }

    void decline_request_now(int req_id,requestChanged listener){
        LoadingActivity.show(this, "Declining request...");
        JSONObject j = new JSONObject();
        try {
            j.put("request_id",req_id);
        }catch (JSONException e){
            e.printStackTrace();
        }
        // A declined request is sent to the deny_request endpoint, not a decline_request one.
        Network.Post post = new Network.Post(j, Network.host + "/cats/deny_request", new Network.onTaskEnd() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    String key = json.getString("status");
                    if (key.equals("success")){
                        Toasty.success(AdminActivity.this, "request declined").show();
                        listener.done();
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String reason) {

            }

            @Override
            public void onTaskEnd(String e) {
                LoadingActivity.hide();
            }
        });
        post.execute();
    }

    /**
     * Callback for request changes; as with posts, done() follows a "success" status.
     */
    public interface requestChanged{
        void done();
        void fail();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }
}
