/*
 * Notif_info holds one notification record and turns it into display text and a click action.
 * format_notif picks wording from source and type, and for some types it reads extra fields from
 * desc as JSON. It stores an HTML-styled headline in formated_text and a plain line in
 * formated_description, and for some types it attaches a listener to content_panel. That listener
 * opens a post, a profile or the terms page, and it calls mark_as_read. mark_as_read sets read,
 * hides panel_read and sends a request to the server. The transient fields hold computed view
 * state, and Gson skips them when NotifsManager saves the list.
 */
package classes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;

import com.velbetra.adoptini.AboutActivity;
import com.velbetra.adoptini.MainActivity;
import com.velbetra.adoptini.Network;
import com.velbetra.adoptini.PostActivity;
import com.velbetra.adoptini.ProfileActivity;
import com.velbetra.adoptini.R;
import com.velbetra.adoptini.Session;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Tools;

/**
 * Fields without transient are the ones that survive a Gson round trip through NotifsManager, so a
 * field added here is persisted unless it is marked transient.
 */
public class Notif_info {
    public int id;
    public String source;
    public String type;
    public String desc;
    public String title;
    public String img_url;
    public String time;

    /**
     * The default of -1 means there is no target, and every listener branch that uses the id only
     * attaches when source_pk > -1.
     */
    public int source_pk = -1;
    public boolean seen = false;
    /**
     * read is checked and set by mark_as_read, and it is saved with the notification.
     */
    public boolean read = false;
    public String date_string;

    /**
     * formated_description, formated_text and notif_click_listner are computed view state, so
     * after a load from the cache they are empty until format_notif runs again.
     */
    public transient String formated_description;
    public transient boolean is_date = false;
    public transient Spanned formated_text;
    public transient View.OnClickListener notif_click_listner;
    /**
     * When this is true, format_notif returns at once and keeps the text and listener it built
     * before.
     */
    transient boolean formated = false;

    /**
     * context must be non-null because getString is called on it before any null check, and source
     * and type must be non-null because equals is called on them. content_panel and panel_read may
     * be null.
     */
    public void format_notif(final Context context, View content_panel, final View panel_read) {
        if (formated){
            return;
        }

        String Your_post =  context.getString(R.string.Your_post);
        String has_been_liked_by =  context.getString(R.string.has_been_liked_by);
        String has_been_marked_as =  context.getString(R.string.has_been_marked_as);

        // description starts as the congratulations string, and the adopted, found, found_owner
        // and sold branches keep it because they never reassign it.
        String description = context.getString(R.string.Congratulations);
        String has_been_approved =  context.getString(R.string.has_been_approved);
        String has_been_declined =  context.getString(R.string.has_been_declined);
        String has_been_published =  context.getString(R.string.has_been_published);
        String you_can_share_it =  context.getString(R.string.you_can_now_share_it);

        // The old listener is cleared first, so a listener set by an earlier call on the same view
        // does not survive when this notification sets none.
        if (content_panel != null) content_panel.setOnClickListener(null);

        // Chat notifications return early with no listener, and any type other than
        // chat_report_submitted gets an empty headline and an empty description.
        if (source.equals("chat")){
            String text = "";
            description = "";
            if (type.equals("chat_report_submitted")) {
                text = context.getString(R.string.report_subbmited);
                description = context.getString(R.string.report_chat_submitted);
            }

            formated_text = Html.fromHtml(text);
            formated_description = description;
            return;
        }

        String text = "";

        if (source.equals("post")){
            if (type.equals("approved")) {
                // quote returns an empty string for an empty title, so the result is "Your post"
                // followed by two spaces and the bold status.
                text = Your_post+" "+quote(title)+" "+bold(has_been_approved);
                description = you_can_share_it;
            }else if (type.equals("declined")) {
                text = Your_post+" "+quote(title)+" "+bold(has_been_declined);
                description = context.getString(R.string.warning_declined_post);
            } else if (type.equals("published")) {
                text = Your_post+" "+quote(title)+" "+bold(has_been_published);
                description = context.getString(R.string.pending_approval);
            }else if (type.equals("liked")){
                // desc carries liked_by, likes and liked_by_owner. If parsing fails, the liker
                // part stays empty and the headline ends after has_been_liked_by.
                String liked_by = "";
                try {
                    JSONObject obj = new JSONObject(desc);
                    String liked_by_name = obj.getString("liked_by");
                    int likes = obj.getInt("likes");
                    boolean liked_by_owner = obj.getBoolean("liked_by_owner");
                    // The owner's own like is not counted. For example, likes=4 with
                    // liked_by_owner=true gives 3, which renders as "Name and 2 others", because
                    // one like belongs to the named user.
                    if (liked_by_owner) likes--;


                    // With 2 likes after the adjustment, the text reads "Name and one other". With
                    // 1 like, or 0 once the owner's like is removed, only the name is shown.
                    if (likes == 2) liked_by = bold(liked_by_name)+" "+context.getString(R.string.and_one_other);
                    else if (likes > 2) liked_by = bold(liked_by_name)+" "+context.getString(R.string.and)+" "+bold(likes-1+" "+context.getString(R.string.others));
                    else liked_by = bold(liked_by_name);
                }catch (JSONException e){
                    e.printStackTrace();
                }
                text = Your_post+" "+bold(title)+" "+has_been_liked_by+" "+liked_by;
                description =  context.getString(R.string.New_like);
            }else if (type.equals("post_report_submitted")) {
                text = context.getString(R.string.report_subbmited);
                description = context.getString(R.string.post_report_submitted);
            }else if (type.equals("adopted")) {
                text = Your_post + " " + bold(title) + " " + has_been_marked_as +" "+bold(context.getString(R.string.Adopted));
            }else if (type.equals("found")) {
                text = Your_post + " " + bold(title) + " " + has_been_marked_as +" "+bold(context.getString(R.string.Found));
            }else if (type.equals("found_owner")) {
                text = Your_post + " " + bold(title) + " " + has_been_marked_as +" "+bold(context.getString(R.string.Found_owner));
            }else if (type.equals("sold")) {
                text = Your_post + " " + bold(title) + " " + has_been_marked_as +" "+bold(context.getString(R.string.Sold));
            }else {
                text = Your_post + " " + bold(title) + " " + has_been_marked_as +" "+bold(context.getString(R.string.Closed));
                description = "";
            }

            // On click the post is opened first and then marked read.
            if (source_pk > -1 && context != null && content_panel != null) content_panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    open_post(context, source_pk);
                    mark_as_read(panel_read);
                }
            });
        }

        else if (source.equals("profile")){
            if (type.equals("report_submitted")) {
                text = context.getString(R.string.report_subbmited);
                description = context.getString(R.string.report_thank_you_profile);
                // The reported profile given by source_pk is opened, which is different from the
                // follow and account-type branches below, where the current user's own profile is
                // opened.
                if (source_pk > -1 && context != null && content_panel != null) content_panel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mark_as_read(panel_read);
                        open_profile(context, source_pk);
                    }
                });
            }else if (type.equals("suspended")) {
                text = context.getString(R.string.suspended);
                description = context.getString(R.string.suspended_desc_2)+"\n"+context.getString(R.string.suspended_desc);
                // Suspended and reactivated notifications attach the terms link without checking
                // source_pk.
                if (context != null && content_panel != null) content_panel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mark_as_read(panel_read);
                        AboutActivity.open_terms(context);
                    }
                });
            } else if (type.equals("reactivated")) {
                text = context.getString(R.string.account_reactivated);
                description = context.getString(R.string.account_reactivated_desc);
                if (context != null && content_panel != null) content_panel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mark_as_read(panel_read);
                        AboutActivity.open_terms(context);
                    }
                });
            }else if (type.equals("follow")){
                description =  context.getString(R.string.New_follower);
                try {
                    JSONObject obj = new JSONObject(desc);
                    String followed_by_name = obj.getString("followed_by_name");
                    String followed_by_username = obj.getString("followed_by_username");
                    // A non-empty username is shown in place of the display name.
                    if (followed_by_username.length() != 0) followed_by_name = followed_by_username;

                    int followers = obj.getInt("followers");
                    String followed_by = "";
                    // The follower count uses the same phrasing as likes, so 3 followers gives
                    // "Name and 2 others started following you".
                    if (followers == 2) followed_by = bold(followed_by_name)+" "+context.getString(R.string.and_one_other);
                    else if (followers > 2) followed_by = bold(followed_by_name)+" "+context.getString(R.string.and)+" "+bold(followers-1+" "+context.getString(R.string.others));
                    else followed_by = bold(followed_by_name);
                    text = followed_by+" "+context.getString(R.string.started_following_you);
                }catch (JSONException e){
                    e.printStackTrace();
                    Log.e("JSONException",e.getMessage());
                    description = "";
                }

                if (source_pk > -1 && context != null && content_panel != null) content_panel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mark_as_read(panel_read);
                        // source_pk only decides whether the listener is attached, because the
                        // profile that opens is Session.currentuser's, and nothing happens if no
                        // user is logged in.
                        if (Session.currentuser != null) open_profile(context, Session.currentuser.id);
                    }
                });
            } else if (type.equals("change_account_type_request_submitted")){
                try {
                    JSONObject obj = new JSONObject(desc);
                    String changing_to = obj.getString("changing_to");

                    text = context.getString(R.string.act_request_submitted);
                    // This local type hides the type field inside this block and holds the label
                    // of the target account type.
                    String type = "";
                    if (changing_to.equals("vet")) type = context.getString(R.string.Veterinarian);
                    else if (changing_to.equals("animal_shelter")) type = context.getString(R.string.Animal_shelter);
                    else if (changing_to.equals("individual")) type = context.getString(R.string.Personal);

                    // The string resource marks the spot for the account type with "#". An
                    // unrecognised changing_to value leaves the label empty, which inserts empty
                    // bold tags.
                    text = text.replace("#", bold(type));
                    description = context.getString(R.string.Your_request_will_be_reviewed_soon_);
                }catch (JSONException e){
                    e.printStackTrace();
                    description = "";
                }

                if (source_pk > -1 && context != null && content_panel != null) content_panel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mark_as_read(panel_read);
                        if (Session.currentuser != null) open_profile(context, Session.currentuser.id);
                    }
                });
            } else if (type.equals("change_account_type_request_approved")){
                try {
                    JSONObject obj = new JSONObject(desc);
                    String changing_to = obj.getString("changing_to");

                    text = context.getString(R.string.act_request_aaproved);
                    String type = "";
                    if (changing_to.equals("vet")) type = context.getString(R.string.Veterinarian);
                    else if (changing_to.equals("animal_shelter")) type = context.getString(R.string.Animal_shelter);
                    else if (changing_to.equals("individual")) type = context.getString(R.string.Personal);

                    text = text.replace("#", bold(type));
                    description = context.getString(R.string.act_request_approved_desc);
                }catch (JSONException e){
                    e.printStackTrace();
                    description = "";
                }

                if (source_pk > -1 && context != null && content_panel != null) content_panel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mark_as_read(panel_read);
                        if (Session.currentuser != null) open_profile(context, Session.currentuser.id);
                    }
                });
            } else if (type.equals("change_account_type_request_denied")){
                try {
                    JSONObject obj = new JSONObject(desc);
                    String changing_to = obj.getString("changing_to");

                    text = context.getString(R.string.act_request_denied);
                    String type = "";
                    if (changing_to.equals("vet")) type = context.getString(R.string.Veterinarian);
                    else if (changing_to.equals("animal_shelter")) type = context.getString(R.string.Animal_shelter);
                    else if (changing_to.equals("individual")) type = context.getString(R.string.Personal);

                    text = text.replace("#", bold(type));
                    description = context.getString(R.string.act_request_denied_desc);
                }catch (JSONException e){
                    e.printStackTrace();
                    description = "";
                }

                if (source_pk > -1 && context != null && content_panel != null) content_panel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mark_as_read(panel_read);
                        if (Session.currentuser != null) open_profile(context, Session.currentuser.id);
                    }
                });
            } else{
                description = "";
            }
        } else {
            description = "";
        }

        // fromHtml turns the bold wrappers into bold spans. The title and names are inserted as they
        // are, so any markup in them is also interpreted.
        formated_text = Html.fromHtml(text);
        formated_description = description;
    }

    /**
     * The read flag makes repeat calls do nothing, so repeated clicks send at most one request per
     * object. The flag is set before the request, and the outcome of the request does not reset
     * it.
     */
    void mark_as_read(View panel_read){
        if (read) return;

        Log.e("mark_as_seen"," ... marking as seen "+this.id);

        this.read = true;
        if (panel_read != null) panel_read.setVisibility(View.GONE);

        // The server is told the notification id through the notif_pk query parameter, and the
        // callbacks only log the outcome.
        Network.Get mark_read_request = new Network.Get(Network.host+"/cats/mark_notif_as_read?notif_pk="+this.id, new Network.onTaskEnd() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.e("mark_as_seen","marked as seen "+Notif_info.this.id);
            }

            @Override
            public void onFailed(String error) {
                Log.e("mark_as_seen","failed to mark as seen "+Notif_info.this.id+", error: "+error);
            }

            @Override
            public void onTaskEnd(String response) {

            }
        });
        // The request is given a delay value of 1000 and the delay is switched on before execute
        // runs.
        mark_read_request.delay = 1000;
        mark_read_request.usedelay = true;
        mark_read_request.execute();
    }

    /**
     * formatedTime is transient, so it is not persisted and is recomputed after a load from the
     * cache.
     */
    public transient String formatedTime = "";
    transient boolean time_formated = false;
    /**
     * The first call formats time with Tools.formated_date_notifs and keeps the result. Later
     * calls return that same string, even if they pass a different context.
     */
    public String getFormatedTime(Context context){
        if (time_formated) return formatedTime;
        formatedTime = Tools.formated_date_notifs(context, time);
        time_formated = true;
        return formatedTime;
    }

    /**
     * The intent is built against MainActivity.instance but started from the given context, and
     * the target is passed as the int extra "id". open_post below follows the same pattern.
     */
    void open_profile(Context context, int pk){
        Intent myintent = new Intent(MainActivity.instance, ProfileActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("id", pk);
        myintent.putExtras(extras);
        context.startActivity(myintent);
    }

    void open_post(Context context, int pk){
        Intent myintent = new Intent(MainActivity.instance, PostActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("id", pk);
        myintent.putExtras(extras);
        context.startActivity(myintent);
    }

    /**
     * The string is inserted with no escaping, so markup inside it reaches Html.fromHtml as
     * markup.
     */
    String bold(String string) {return "<b>"+string+"</b>"; }
    /**
     * An empty string gives an empty result with no quotes, and a null string throws when length
     * is called on it.
     */
    String quote(String string) {
        if (string.length() > 0) return "\""+string+"\"";
        return "";
    }
}
