/*
 * Runs the screen for one conversation about a post. onCreate reads either post_id or chat_id from
 * the intent and builds a bottom-up list from four joined adapters. It fills the header from the
 * cached chat response when there is one, or shows shimmer placeholders, and then calls load_chat.
 * After init_post_chat succeeds, load_chat fills the header, caches the response, and starts
 * load_messages, which pages older messages in as the user scrolls up. Sent messages are inserted
 * at index 0 before the server confirms them, and update_chats copies each new last message into
 * ChatsManager and the open ChatsFragment lists. The static instance and is_on_foreground,
 * together with the public add_new_message, remote_seen and block_chat methods, let other code
 * reach the open screen.
 */
package com.velbetra.adoptini;

import CustomViews.PrivacyView;

import Fragments.BottomPickerFragment;
import Fragments.ChatsFragment;

import adapters.adapter_messages;
import adapters.adapter_messages_end;
import adapters.adapter_messages_loading;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import classes.CatPost;
import classes.Chat;
import classes.ChatsManager;
import classes.Message;
import classes.Pickerview_item;
import classes.Pickerview_params;
import classes.PostChatsManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import dialogs.BottomPickerActivity;
import dialogs.CustomDialog;
import dialogs.LoadingActivity;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.samlss.broccoli.Broccoli;
import me.samlss.broccoli.BroccoliGradientDrawable;
import me.samlss.broccoli.PlaceholderParameter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity {

    /**
     * Only one chat screen is registered at a time. onCreate finishes any earlier screen and then
     * registers itself, and onDestroy clears this field only if it still points to the screen
     * being destroyed.
     */
    static ChatActivity instance;

    TextInputEditText text_messageinput ;
    ImageButton btn_send, btn_more_actions;
    LinearLayout cont_blocked, cont_input;

    LinearLayoutManager llm;
    RecyclerView recyclerView;
    /**
     * The ConcatAdapter lists adapter_new_messages before adapter_messages, so the combined
     * position of any row after the first block is shifted by new_messages.size().
     */
    adapter_messages adapter_new_messages, adapter_messages;
    adapter_messages_loading adapter_messages_loading;
    adapter_messages_end adapter_messages_end;
    /**
     * messages holds the newest message at index 0. Local sends and incoming messages are inserted
     * at the front, and older server pages are appended at the end.
     */
    ArrayList<Message> new_messages,messages;
    ArrayList<Message> messages_loading;
    ArrayList<Message> messages_end;
    ConcatAdapter concatAdapter;
    /**
     * -1 means the value was not supplied. onCreate sets post_id or chat_id from the extras, and
     * load_chat overwrites chat_id with the server's id.
     */
    int post_id = -1 , chat_id = -1;
    String first_message = "";
    boolean first_scroll = false;
    boolean new_chat;
    String messageText = "";
    /**
     * True while init_post_chat is in flight. Sending, sharing contacts and accepting incoming
     * messages all return early while it is set.
     */
    boolean loading;
    /**
     * setplaceholder only builds placeholders while this is true, and clear_place_holders sets it
     * back to true.
     */
    boolean cleared_holders = true;
    boolean placed = false;
    /**
     * Each counter is set back to 0 by any success response. While a counter is above zero, the
     * next request of its kind waits 5000 ms.
     */
    int failedAttempts = 0,failedAttemptsMessages = 0;
    CatPost post;
    User owner ;
    User remote ;
    Network.Post request_chat;
    Network.Post request_messages;
    JSONObject response_chat;

    /**
     * Set in onCreate, onResume and onRestart, and cleared in onPause and by the registered
     * screen's onDestroy. getIsOnForeground combines it with the app-wide flag.
     */
    public static boolean is_on_foreground = false;
    /**
     * Message ids, -1 until init_post_chat answers. The remote value is copied into
     * adapter_messages so it can mark the user's own messages as seen, and both values only move
     * forward in mark_as_seen and remote_seen.
     */
    public int last_seen_message_by_me = -1;
    public int last_seen_message_by_remote = -1;
    /**
     * Keeps mark_as_seen to one request at a time. The flag is cleared in that request's
     * onTaskEnd.
     */
    boolean marking_as_seen = false;

    CircleImageView btn_profile;
    MaterialButton btn_info;
    LinearLayout profile_container;
    TextView text_username,text_profile_username;
    ImageView badge_trusted,badge_vet;
    FrameLayout panel_loading_overlay;

    /**
     * Paging cursor for request_messages. offset counts full pages received, and last_message_id
     * holds the id of the oldest message loaded so far (the last one in the latest page).
     */
    int offset = 0;
    int last_message_id = 0;
    boolean loading_messages = false;
    /**
     * Set once a page comes back shorter than the server's limit. After that load_messages and the
     * scroll trigger do nothing, and update_end_message adds the end-of-history row.
     */
    boolean reached_end = false;
    /**
     * One-shot flag set after a full page arrives. The next scroll-state change is used up without
     * checking the position.
     */
    boolean new_load = false;

    BottomSheetDialog bottomSheetDialog;
    boolean blocked ;
    /**
     * Server flag for whether the chat is granted. While it is false, update_end_message shows a
     * notice row, and update_granted may disable the input.
     */
    boolean granted;

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // The previous screen is finished before this one registers. Its onDestroy runs later and
        // sees that instance is no longer itself, so it leaves the shared state alone.
        if(instance != null){
            instance.finish();
            instance = null;
        }
        setContentView(R.layout.activity_chat);
        // A suspended session user is turned away before any view setup or network call.
        if(Session.currentuser != null){
            if(Session.currentuser.suspended){
                Toasty.warning(context, context.getString(R.string.suspended_chat_notice)).show();
                finish();
                return;
            }
        }
        cont_input = findViewById(R.id.cont_input);
        cont_blocked = findViewById(R.id.cont_blocked);
        // The input starts visible and the blocked panel hidden. load_chat and block_chat swap
        // them when the chat turns out to be blocked.
        cont_input.setVisibility(View.VISIBLE);
        cont_blocked.setVisibility(View.GONE);
        findViewById(R.id.btn_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                report();
            }
        });
        instance = this;
        // The intent must carry extras. A post_id extra means the chat is opened from a post with
        // an opening message, and otherwise chat_id is read.
        if(getIntent().getExtras().containsKey("post_id")){
            post_id = getIntent().getExtras().getInt("post_id");
            first_message = getIntent().getExtras().getString("first_message");
        }
        else{
            chat_id = getIntent().getExtras().getInt("chat_id");
        }


        panel_loading_overlay = findViewById(R.id.panel_loading_overlay);
        profile_container = findViewById(R.id.profile_container);

        btn_profile = (CircleImageView) profile_container.findViewById(R.id.btn_profile);
        text_username = (TextView) profile_container.findViewById(R.id.text_username);
        text_profile_username = (TextView) profile_container.findViewById(R.id.text_profile_username);
        badge_trusted = profile_container.findViewById(R.id.badge_trusted);
        badge_vet = profile_container.findViewById(R.id.badge_vet);
        btn_info = findViewById(R.id.btn_info);
        badge_trusted.setVisibility(View.GONE);
        badge_vet.setVisibility(View.GONE);

        recyclerView = findViewById(R.id.recyclerView);
        messages_end = new ArrayList<>();
        adapter_messages_end = new adapter_messages_end(context,this,messages_end);

        messages_loading = new ArrayList<>();
        adapter_messages_loading = new adapter_messages_loading(context,this,messages_loading);

        new_messages = new ArrayList<>();
        adapter_new_messages = new adapter_messages(context,this, new_messages);

        messages = new ArrayList<>();
        adapter_messages = new adapter_messages(context,this, messages);

        llm = new LinearLayoutManager(context);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        // With a reversed layout, adapter position 0 sits at the bottom of the screen. The newest
        // message appears there, and scrolling up moves toward higher positions and older
        // messages.
        llm.setReverseLayout(true);
        recyclerView.setLayoutManager(llm);
        // Row order: new messages, messages, the loading row, then end rows. For example, with 0
        // new messages and 20 messages, the loading row is at position 20 and the first end row is
        // at 21.
        concatAdapter = new ConcatAdapter(adapter_new_messages,adapter_messages,adapter_messages_loading,adapter_messages_end);
        recyclerView.setAdapter(concatAdapter);

        DefaultItemAnimator animator = new DefaultItemAnimator();
        // With change animations off, notifyItemChanged calls for send status and seen marks
        // redraw rows in place.
        animator.setSupportsChangeAnimations(false);
        animator.setChangeDuration(0);
        recyclerView.setItemAnimator(animator);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged (RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Requests the next page when the last visible position reaches the loading row or
                // beyond. For example, with 0 new messages and 20 messages, position 20 gives 20
                // >= 20, so load_messages runs unless a page is already loading.
                if(!reached_end){
                    int position = llm.findLastVisibleItemPosition();
                    // After a full page is added, the first state change is used up here, so
                    // another page is requested only on a later scroll-state change.
                    if(new_load){
                        new_load = false;
                        return;
                    }
                    if(position >= (new_messages.size() + messages.size())){
                        if(!loading_messages){
                            load_messages();
                        }
                    }
                }

            }
        });

        text_messageinput = (TextInputEditText) findViewById(R.id.text_messageinput);
        btn_send = findViewById(R.id.btn_send);
        btn_more_actions = findViewById(R.id.btn_more_actions);

        text_messageinput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
              // Keeps messageText set to the trimmed input and shows the send button only when
              // that text is not empty.
              checkMessage();
            }
        });

        // Stays hidden until checkMessage sees text that is not blank.
        btn_send.setVisibility(View.GONE);

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                send_message();
            }
        });

        btn_more_actions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                more_actions();
            }
        });

        // When opened by chat_id, a cached response fills the header at once, and placeholders
        // appear only if nothing was cached. When opened by post_id, placeholders always appear.
        // load_chat runs in both cases to refresh the data from the server.
        boolean load = false;
        if(chat_id > -1){
            load = true;
             boolean chache = loadFromCache();
             if(!chache){
                 setplaceholder();
             }

        }
        if(!load){
            setplaceholder();
        }
        load_chat();
        is_on_foreground = true;

        // Users who have not accepted the messaging terms get the rules sheet. Cancelling it
        // closes this screen.
        if(Session.currentuser != null){
            if(!Session.currentuser.accepted_terms_messaging){
                show_rules();
            }
        }

    }

    private void show_rules () {
        bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.layout_bottom_sheet_rules_messaging);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(true);
        // Cancelling by back or by touching outside closes the whole chat, so the screen is only
        // usable after the terms are accepted.
        bottomSheetDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel (DialogInterface dialogInterface) {
                Toasty.normal(
                        ChatActivity.this,
                        getString(R.string.notice_accept_terms),
                        3000
                ).show();

                finish();

            }
        });
        bottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss (DialogInterface dialog) {
            }
        });
        LinearLayout container;
        container = bottomSheetDialog.findViewById(R.id.container_rules);
        MaterialButton btn_ok = bottomSheetDialog.findViewById(R.id.btn_ok);

        PrivacyView privacyView = bottomSheetDialog.findViewById(R.id.privacyView);
        ArrayList<String> rules;
        rules = new ArrayList<>();
        rules.add(this.getString(R.string.Harassment));
        rules.add(this.getString(R.string.Pretending_to_be_someone_else));
        rules.add(this.getString(R.string.Sharing_inappropriate_things));
        rules.add(this.getString(R.string.Hate_Speech));
        rules.add(this.getString(R.string.Selling_pets_while_stated_for_adoption));

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflates one item_rule row per string, in the order the rules were added.
        for(int i = 0 ; i< rules.size();i++){
            View  view_item = li.inflate(R.layout.item_rule, null);
            TextView title = view_item.findViewById(R.id.title);
            title.setText(rules.get(i));

            container.addView(view_item);
        }

        // OK does not close the sheet by itself. update_my_terms dismisses it only after the
        // server reports success.
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                update_my_terms();
            }
        });
        bottomSheetDialog.show();
        // expand the bottom sheet fully
        BottomSheetBehavior<?> bottomSheetBehavior = bottomSheetDialog.getBehavior();
        // The sheet is expanded after show(), so all rules are visible without dragging.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    void update_my_terms(){
        LoadingActivity.show(ChatActivity.this, "...");

        JSONObject  parameters = new JSONObject();
        Network.Post request = new Network.Post(parameters, Network.host + "/cats/update_profile_accepted_terms_messaging", new Network.onTaskEnd() {
            @Override
            public void onTaskEnd (String result_json) {
            }

            @Override
            public void onSuccess (JSONObject result_json) {
                try{
                    // On success the accepted flag is stored in the session and saved, so
                    // show_rules is skipped on later visits. On any other status the sheet stays
                    // open.
                    if(result_json.getString("status").equals("success")){

                            Session.currentuser.accepted_terms_messaging = true;
                            Session.saveState();
                            if(bottomSheetDialog != null){
                                bottomSheetDialog.dismiss();
                            }


                    }
                    else{
                        Toasty.error(ChatActivity.this, getString(R.string.something_went_wrong)).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The loading dialog is hidden on every path: after success, after a non-success
                // status, after a JSON error, and in onFailed.
                LoadingActivity.hide();

            }

            @Override
            public void onFailed (String result_message) {
                Toasty.error(ChatActivity.this, getString(R.string.something_went_wrong)).show();
                LoadingActivity.hide();
            }
        });
        request.delay = 1000;
        request.usedelay = true;
        request.execute();

    }


    public static boolean getIsOnForeground() {
        // True only when both the app-wide flag and this screen's flag are set.
        if(App.forground && is_on_foreground){
            return true;
        }
        return false;
    }

    @Override
    protected void onResume () {
        super.onResume();
        is_on_foreground = true;
        // Passes the current chat_id. Before load_chat has answered on a screen opened by post_id,
        // that value is still -1.
        MyFirebaseMessagingService.close_notif(this,chat_id);
    }

    @Override
    protected void onRestart () {
        super.onRestart();
        is_on_foreground = true;
        MyFirebaseMessagingService.close_notif(this,chat_id);

    }
    @Override
    protected void onPause () {
        super.onPause();
        is_on_foreground = false;
    }


    @Override
    protected void onDestroy () {
        super.onDestroy();
        // A screen finished by a newer chat is destroyed after the newer one registered itself;
        // only the registered screen clears the shared state.
        if(instance == this){
            is_on_foreground = false;
            instance = null;
        }
    }


    void checkMessage(){
        // Trims the input, so text made only of spaces counts as empty and keeps the send button
        // hidden.
        messageText = text_messageinput.getText().toString().trim();
        if(messageText.length() == 0){
           btn_send.setVisibility(View.GONE);
       }
       else{
          btn_send.setVisibility(View.VISIBLE);
       }
    }

    void send_message(){
        // Sending is refused while the chat or a page of messages is loading. Either one could
        // still be replacing the data that new rows depend on.
        if(loading){ return; };
        if(loading_messages){ return; };
        // Inserts the message at index 0 before the server confirms it, marked local and unsent,
        // so it shows at the bottom at once. The row that was newest, now at index 1, is redrawn
        // because its neighbour changed.
        Message new_msg = new Message();
            new_msg.sender_id = Session.currentuser.id;
            new_msg.message = messageText;
            new_msg.is_local = true;
            new_msg.local_time = new Date();
            new_msg.sent = false;
            messages.add(0,new_msg);
            adapter_messages.notifyItemInserted(0);
            if(messages.size() > 0){
                adapter_messages.notifyItemChanged(1);
            }
            recyclerView.smoothScrollToPosition(0);
            JSONObject parameters = new JSONObject();
            try {
                // chat_id comes from load_chat or the extras. While init_post_chat is running the
                // loading guard above blocks this call.
                parameters.put("message",messageText);
                parameters.put("chat_id",chat_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Network.Post request = new Network.Post(parameters, Network.host + "/cats/send_message", new Network.onTaskEnd() {
                @Override
                public void onTaskEnd (String result_json) {
                }

                @Override
                public void onSuccess (JSONObject result_json) {
                    try {
                        // On success the local message gets the server id and a fresh local time.
                        // time_formated is reset so the adapter formats the time again, and the
                        // row is redrawn at its current index before update_chats copies it into
                        // the chat lists. Any other status leaves the row unsent.
                        if(result_json.getString("status").equals("success")){
                            int id =  result_json.getInt("message_id");
                            if(new_msg!=null){
                                new_msg.sent = true;
                                new_msg.id = id;
                                new_msg.local_time = new Date();
                                new_msg.time_formated = false;
                                int pos = messages.indexOf(new_msg);
                                adapter_messages.notifyItemChanged(pos);
                                update_chats(new_msg);

                            }
                            else{
                                Message m = new Message();
                                m.id = id;
                                m.sender_id = Session.currentuser.id;
                                m.message = messageText;
                                m.is_local = true;
                                m.local_time = new Date();
                                m.sent = true;
                                update_chats(m);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed (String result_message) {
                    // A transport failure marks the row as failed and redraws it. The message
                    // stays in the list.
                    new_msg.sent = false;
                    new_msg.failed = true;
                    int pos = messages.indexOf(new_msg);
                    adapter_messages.notifyItemChanged(pos);
                }
            });
            request.execute();
            // The input is cleared after the request has been built from messageText. The text
            // watcher then runs checkMessage, which hides the send button.
            messageText = "";
            text_messageinput.setText("");

    }

    void more_actions(){
        Pickerview_params params = new Pickerview_params();
        params.listener = new BottomPickerActivity.Listener() {
            @Override
            public void onItemClick (String value, int index) {
                // Indices follow the order of items below: 0 shares contact methods, and 1 only
                // shows a not-available notice.
                if(index==0){
                    share_contact_methods();
                }
                else if(index == 1){
                    Toasty.normal(
                            ChatActivity.this,
                            getString(R.string.not_available_yet)
                    ).show();
                }
            }
        };
        params.title = getString(R.string.Actions);
        ArrayList<String> items;
        items = new ArrayList<>();
        items.add(getString(R.string.Share_your_contact_methods));
        items.add(getString(R.string.Share_meeting_location));
        ArrayList<Integer> icons;
        icons = new ArrayList<>();
        icons.add(R.drawable.socials);
        icons.add(R.drawable.map);

        List<Pickerview_item> pickerview_items= new ArrayList<>();

        // items and icons are paired by index, so both lists must keep the same length and order.
        for (int i = 0 ; i < items.size() ; i++) {
            Pickerview_item item = new Pickerview_item();
            item.value=  items.get(i);
            item.icon = getResources().getDrawable(icons.get(i));
            item.icon_no_tint = true;
            pickerview_items.add(item);
        }
        params.items = pickerview_items;
        params.is_selection = false;
        params.selected_index = 0;
        BottomPickerFragment.showDialog(getSupportFragmentManager(),params);
    }

    void share_contact_methods () {
        // If the user's contact methods are already public, only an information dialog is shown.
        // Otherwise a confirmation dialog names the remote user in place of the '#' in the warning
        // string, so remote must already be loaded.
        if(Session.currentuser.public_contact_methods){
            CustomDialog.has_ok = true;
            CustomDialog.has_cancel = false;
            CustomDialog.show(
                    ChatActivity.this,
                    getString(R.string.Share_your_contact_methods),
                    getResources().getString(R.string.share_contacts_already_public),
                    getResources().getString(R.string.ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick (View view) {
                        }
                    },
                    "",
                    null
            );
        }
        else{
            CustomDialog.has_ok = true;
            CustomDialog.has_cancel = true;
            CustomDialog.show(
                    ChatActivity.this,
                    getString(R.string.Share_your_contact_methods),
                    getResources().getString(R.string.share_contacts_warning).replace("#",remote.name),
                    getResources().getString(R.string.Yes),
                    new View.OnClickListener() {
                        @Override
                        public void onClick (View view) {
                            share_contact_methods_now();
                        }
                    },
                    getString(R.string.Cancel),
                    null
            );
        }

    }

    void share_contact_methods_now () {
        // Uses the same guards as send_message, so sharing is refused while the chat or a page is
        // loading.
        if(loading){ return; };
        if(loading_messages){ return; };
        LoadingActivity.show(ChatActivity.this,"...");
        JSONObject parameters = new JSONObject();
        try {
            // Posts to the same send_message endpoint as text messages, with the share flag in
            // place of message text.
            parameters.put("is_shared_contact_methods",true);
            parameters.put("chat_id",chat_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Network.Post request = new Network.Post(parameters, Network.host + "/cats/send_message", new Network.onTaskEnd() {
            @Override
            public void onTaskEnd (String result_json) {
                // The loading dialog is hidden in onTaskEnd instead of in each branch.
                LoadingActivity.hide();
            }

            @Override
            public void onSuccess (JSONObject result_json) {
                try {
                    // status, message and message_id are all read before status is checked. If any
                    // of them is missing, the catch block shows the error toast.
                    String status = result_json.getString("status");
                    String message = result_json.getString("message");
                    int id =  result_json.getInt("message_id");
                    if(status.equals("success")){
                        // A new share is inserted at index 0 already marked sent, the same way
                        // send_message inserts text. The reply "already_shared" only shows a
                        // notice and adds no row.
                        if(!message.equals("already_shared")) {
                           Message msg = new Message();
                            msg.sender_id = Session.currentuser.id;
                            msg.message = messageText;
                            msg.is_local = true;
                            msg.local_time = new Date();
                            msg.is_shared_contact_methods= true;
                            msg.sent = true;
                            msg.id = id;
                            messages.add(0,msg);
                            adapter_messages.notifyItemInserted(0);
                            if(messages.size() > 0){
                                adapter_messages.notifyItemChanged(1);
                            }
                            recyclerView.smoothScrollToPosition(0);
                            update_chats(msg);
                        }
                        else{
                            Toasty.normal(
                                    ChatActivity.this,
                                    getString(R.string.Already_shared)
                            ).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toasty.error(ChatActivity.this, getString(R.string.something_went_wrong)).show();
                    Log.e("chatactivity","error: "+e.getMessage());
                }
            }

            @Override
            public void onFailed (String result_message) {
                Toasty.error(ChatActivity.this, getString(R.string.something_went_wrong)).show();
                Log.e("chatactivity","error: "+result_message);
            }
        });
        request.execute();
    }

    /**
     * Used when the server reports that init_post_chat created the chat with the opening message.
     * It builds a local copy of that message only to refresh the chat lists; it is not added to
     * the on-screen list.
     */
    void sent_first_message(){
        Message m = new Message();
        m.sender_id = Session.currentuser.id;
        m.message = first_message;
        m.is_local = true;
        m.local_time = new Date();
        m.sent = true;
        update_chats(m);
    }

    /**
     * Needs post, owner and remote, which are set by loadFromCache or load_chat. The user's own
     * latest message is also recorded as the last one seen by the user.
     */
    void update_chats(Message last_message){

        Chat chat = new Chat();
        chat.id = chat_id;
        chat.last_message = last_message;
        chat.remote = remote;
        chat.owner = owner;
        chat.title = post.title;
        chat.time = last_message.time;
        chat.last_seen_message_by_me = last_message.id;
        last_seen_message_by_me = last_message.id;
        // The summary is stored through ChatsManager and also added to the all-chats list when
        // that fragment is open.
        ChatsManager.add(ChatActivity.this,chat);
        if(ChatsFragment.all_instance != null){
            ChatsFragment.all_instance.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ChatsFragment.all_instance.add_chat(chat);
                }
            });
        }

        // The chat goes to the sent list when the current user does not own the post, and to the
        // received list when they do. Each add runs on the fragment activity's UI thread.
        if(!Session.currentuser.id.equals(owner.id)){
            if(ChatsFragment.sent_instance != null) {
                ChatsFragment.sent_instance.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatsFragment.sent_instance.add_chat(chat);
                    }
                });

            }
        }
        else{
            if(ChatsFragment.received_instance != null) {
                ChatsFragment.received_instance.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatsFragment.received_instance.add_chat(chat);
                    }
                });
            }
        }

    }

    /**
     * Shimmer state shared by setplaceholder and add_place_holder. The two colours come from theme
     * attributes, with -1 used as the fallback, and speeed is the animation duration passed to
     * each drawable.
     */
    Broccoli broccoli;
    int grad1;
    int grad2;
    int speeed;

    /**
     * The round profile image gets radius 1000 so its placeholder stays round, and the text fields
     * get radius 20. The loading overlay is shown together with the placeholders.
     */
    void setplaceholder () {
        if(!cleared_holders){ return; }
        broccoli = new Broccoli();
        grad1 = MaterialColors.getColor(context, R.attr.colorB_Light, -1);
        grad2 = MaterialColors.getColor(context, R.attr.colorB_Light2, -1);
        speeed = 1000;
        add_place_holder(btn_profile,1000);
        add_place_holder(text_username,20);
        add_place_holder(text_profile_username,20);
        broccoli.show();
        panel_loading_overlay.setVisibility(View.VISIBLE);
    }

    void add_place_holder(View view,int radius){
        broccoli.addPlaceholder(
                new PlaceholderParameter.Builder()
                        .setView(view)
                        .setDrawable(new BroccoliGradientDrawable(grad1, grad2,radius,speeed,new LinearInterpolator()))
                        .build());
    }

    void clear_place_holders(){
        cleared_holders = true;
        broccoli.clearAllPlaceholders();
    }

    /**
     * Only one init_post_chat request runs at a time, and onTaskEnd clears the flag.
     */
    void load_chat(){
        if(loading)return;
        loading = true;
            panel_loading_overlay.setVisibility(View.VISIBLE);
            JSONObject parameters = new JSONObject();
            try {
               // Opening from a post sends post_id with the opening message. Otherwise the
               // existing chat_id is sent.
               if(post_id > -1){
                   parameters.put("post_id",post_id);
                   parameters.put("first_message",first_message);
               }
               else{
                   parameters.put("chat_id",chat_id);
               }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            request_chat = new Network.Post(parameters, Network.host + "/cats/init_post_chat", new Network.onTaskEnd() {
                @Override
                public void onTaskEnd (String result_json) {
                    loading = false;

                }

                @Override
                public void onSuccess (JSONObject result_json) {
                   try{
                       // Any success response resets the failure count, even one whose status is
                       // not "success".
                       failedAttempts = 0;
                       if(result_json.getString("status").equals("success")){
                           response_chat = result_json;
                           Gson gson = new Gson();

                           // Replaces a -1 chat_id when the chat was opened from a post, so later
                           // requests and the cache use the real id.
                           chat_id = result_json.getInt("chat_id");
                           last_seen_message_by_me = result_json.getInt("last_seen_message_by_me");
                           last_seen_message_by_remote = result_json.getInt("last_seen_message_by_remote");
                           adapter_messages.last_seen_message_by_remote = last_seen_message_by_remote;

                           // The whole response is cached under chat_id, and loadFromCache
                           // rebuilds the header from it next time.
                           PostChatsManager.save(ChatActivity.this,chat_id,result_json);
                           granted = result_json.getBoolean("granted");
                           blocked = result_json.getBoolean("blocked");
                           // Only switches to the blocked panel. A response with blocked false
                           // does not bring the input back.
                           if(blocked){
                               cont_input.setVisibility(View.GONE);
                               cont_blocked.setVisibility(View.VISIBLE);
                           }
                           new_chat = result_json.getBoolean("new_chat");

                           owner = gson.fromJson(result_json.get("owner").toString(),User.class);
                           owner.checkContent();

                           remote = gson.fromJson(result_json.get("remote").toString(),User.class);
                           remote.checkContent();

                           post = gson.fromJson(result_json.get("post").toString(),CatPost.class);
                           post.check_content(ChatActivity.this);
                           post.generate_content();


                           // Order matters here. The header and the remote/post data must be in
                           // place before load_messages tags each loaded message with them. The
                           // loading row is added right after the page request starts, so
                           // hide_loading_messages has a row to remove when the end is reached.
                           if(broccoli != null){
                               clear_place_holders();
                           }

                           panel_loading_overlay.setVisibility(View.GONE);
                           set_data();
                           load_messages();
                           update_end_message();
                           show_loading_messages();
                           // new_chat is true when this request created the chat with the opening
                           // message, which is then copied into the chat lists.
                           if(new_chat){
                               sent_first_message();
                           }
                       }
                       else{
                           // "suspended" closes the screen only when the local session also marks
                           // the current user as suspended; "suspended_remote" always closes it.
                           if(result_json.getString("message").equals("suspended")){
                               if(Session.currentuser != null){
                                   if(Session.currentuser.suspended){
                                       Toasty.warning(context, context.getString(R.string.suspended_chat_notice)).show();
                                       finish();
                                       return;
                                   }
                               }
                           }
                           else if(result_json.getString("message").equals("suspended_remote")){
                               Toasty.warning(context, context.getString(R.string.suspended_chate_remote_notice)).show();
                               finish();
                               return;
                           }
                           else if(result_json.getString("message").equals("does_not_exist")){
                               CustomDialog.has_ok = true;
                               CustomDialog.has_cancel = false;
                               CustomDialog.show(
                                       ChatActivity.this,
                                       getResources().getString(R.string.Chat_no_longer_exists),
                                       getResources().getString(R.string.chat_deleted_desc),
                                       getResources().getString(R.string.ok),
                                       new View.OnClickListener() {
                                           @Override
                                           public void onClick (View view) {
                                              finish();
                                           }
                                       },
                                       "",
                                       null
                               );
                           }

                       }
                   } catch (JSONException e) {
                       e.printStackTrace();
                       // A JSON error in the success handler is passed to failed_to_load.
                       failed_to_load();
                   }
                }

                @Override
                public void onFailed (String result_message) {
                    // Counts the failure and calls load_chat again while the screen still has a
                    // context. Because failedAttempts is now above zero, that call sets a 5000 ms
                    // delay. For example, the first attempt has no delay, and the retry after one
                    // failure waits 5000 ms.
                    failed_to_load();
                    failedAttempts++;
                    if(context != null){
                        request_chat.cancel(true);
                        load_chat();
                    }
                }
            });
            if(failedAttempts > 0){
                request_chat.delay = 5000;
                request_chat.usedelay = true;
            }
            request_chat.execute();
    }

     /**
      * Does nothing unless the id matches the open chat. On a match it replaces the input with the
      * blocked panel.
      */
     public void block_chat(int paramChatID){
       if(chat_id == paramChatID){
           cont_input.setVisibility(View.GONE);
           cont_blocked.setVisibility(View.VISIBLE);
       }
     }

    void report(){
        // Request code 909 is matched in onActivityResult. A RESULT_OK report blocks this chat's
        // input.
        Intent i = new Intent(this,ReportChatActivity.class);
        i.putExtra("id",chat_id);
        startActivityForResult(i,909);
    }
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 909){

            if ( resultCode == RESULT_OK) {
                block_chat(chat_id);
            }
        }
    }

    /**
     * Returns false when nothing is cached for chat_id, and onCreate then shows placeholders.
     * blocked and the seen ids are not restored here; they wait for load_chat.
     */
    boolean loadFromCache(){
        JSONObject result_json = PostChatsManager.get(this,chat_id);
        if(result_json == null){
            Log.e("ChatActivity","new chat");
            return false;
        }
        response_chat = result_json;
        try{
            Gson gson = new Gson();

            chat_id = result_json.getInt("chat_id");
            granted = result_json.getBoolean("granted");
            new_chat = result_json.getBoolean("new_chat");

            owner = gson.fromJson(result_json.get("owner").toString(),User.class);
            owner.checkContent();

            remote = gson.fromJson(result_json.get("remote").toString(),User.class);
            remote.checkContent();

            post = gson.fromJson(result_json.get("post").toString(),CatPost.class);
            post.check_content(ChatActivity.this);
            post.generate_content();
            set_data();
            return true;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    public void add_new_message (Message msg) {
       // Incoming messages are dropped while the chat is loading, when they belong to another
       // chat, or when their id is already listed.
       if(loading){
           Log.e("add_new_message","loading");
           return;
       }
        if(chat_id !=  msg.chat_id){
            Log.e("add_new_message","chat_id != message.chat_id");
            return;
        }
        if(message_exists(msg.id)){
            Log.e("add_new_message","message_exists(message.id)");
            return;
        }
            // Incoming messages go in at index 0 like local sends, and the previous newest row is
            // redrawn.
            messages.add(0,msg);
            adapter_messages.notifyItemInserted(0);
            if(messages.size() > 0){
                adapter_messages.notifyItemChanged(1);
            }

            // Scrolls to the new message only when the user is near the bottom (first visible
            // position 0 to 2). A user reading older messages, for example at position 30, is left
            // in place.
            if(llm.findFirstVisibleItemPosition() <= 2){
                recyclerView.smoothScrollToPosition(0);
            }
        // An incoming message marks the chat as granted locally. The input is re-enabled and the
        // not-granted notice row is removed.
        if(!granted){
            granted = true;
            update_granted();
            update_end_message();
        }
        mark_as_seen();
    }

    void mark_as_seen(){
        // Skipped while a mark request is already running, so bursts of incoming messages cause at
        // most one request at a time.
        if(marking_as_seen){ return; }
        marking_as_seen = true;
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("chat_id",chat_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Network.Post request = new Network.Post(parameters, Network.host + "/cats/mark_message_as_read", new Network.onTaskEnd() {
            @Override
            public void onTaskEnd (String result_json) {
                marking_as_seen = false;
            }
            @Override
            public void onSuccess (JSONObject result_json) {
                Log.e("Chatactivity","marked as seen");
                int id = 0;
                try {
                   // The server answers with the id it marked as read. The local value only moves
                   // forward, and if the id is missing, 0 is passed on to the chat list.
                   id = result_json.getInt("id");
                   if(last_seen_message_by_me < id){
                       last_seen_message_by_me = id;
                   }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(ChatsFragment.all_instance != null){
                    ChatsFragment.all_instance.mark_as_read(chat_id,id,Session.currentuser.id);
                }

            }

            @Override
            public void onFailed (String result_message) {
                Log.e("Chatactivity","failed to mark as seen");
            }
        });
        request.delay = 0;
        request.execute();
    }

    public void remote_seen(int chat_id , int last_seen_message_id){

        // Only newer positions count. Of the visible rows within messages, only those sent by the
        // current user are redrawn to show the seen mark.
        if(last_seen_message_id > last_seen_message_by_remote){
            last_seen_message_by_remote = last_seen_message_id;
            adapter_messages.last_seen_message_by_remote = last_seen_message_by_remote;
            int firstPosition = llm.findFirstVisibleItemPosition();
            int lastPosition = llm.findLastVisibleItemPosition();
            if (firstPosition >= 0) {
                for (int i = firstPosition; i <= lastPosition ; i++) {
                    // Visible positions past the end of messages are the loading or end rows,
                    // which carry no seen mark, so the loop stops there.
                    if(i >= messages.size()){
                        break;
                    }
                    Message msg_item = messages.get(i);
                    if(Session.currentuser.id.equals(msg_item.sender_id)){
                        adapter_messages.notifyItemChanged(i);
                    }
                }
            }
        }

    }

    /**
     * Scans both lists by message id. add_new_message uses it so a message that arrives twice is
     * shown once.
     */
    boolean message_exists(int message_id){
        for(int i  = 0 ; i< new_messages.size() ; i++){
            if(new_messages.get(i).id == message_id){
                return true;
            }
        }
        for(int i  = 0 ; i< messages.size() ; i++){
            if(messages.get(i).id == message_id){
                return true;
            }
        }
        return false;
    }

    void show_loading_messages(){
        // Adds a single placeholder message that the loading adapter draws as the loading row.
        Message loading = new Message();
        messages_loading.add(loading);
        adapter_messages_loading.notifyItemInserted(0);
    }

    void hide_loading_messages(){
        // Expects the loading row to be present. It is added once in load_chat and removed only
        // here.
        messages_loading.remove(0);
        adapter_messages_loading.notifyItemRemoved(0);
    }

    void update_end_message(){
        // Rebuilds the end rows from scratch. While not granted, the first row is a
        // waiting-for-grant notice for the post owner or a not-granted notice for anyone else.
        // Once history is exhausted, a row carrying the post and remote user follows.
        messages_end.clear();
        if(!granted){
            Message end = new Message();
            if(!Session.currentuser.id.equals(owner.id)){
                end.is_not_granted_message = true;
            }
            else{
                end.is_waitingforgrant_message = true;
            }

            messages_end.add(end);
        }
        if(reached_end){
            Message end = new Message();
            end.post = post;
            end.remote = remote;
            messages_end.add(end);
        }
        adapter_messages_end.notifyDataSetChanged();
    }


    void set_data(){
        // Both message adapters get the remote user before any rows that need it are bound.
        adapter_messages.remote = remote;
        adapter_new_messages.remote = remote;
        text_username.setText(remote.name);
        // An empty username shows a fixed fallback handle instead of a bare "@".
        if(remote.username.equals("")){
            text_profile_username.setText("@adoptiniuser");
        }
        else{
            text_profile_username.setText("@"+remote.username);
        }
        // Badges are only switched on here. onCreate hides both, so a second call from load_chat
        // after the cache cannot hide a badge again.
        if(remote.trusted){
            badge_trusted.setVisibility(View.VISIBLE);
        }
        if(remote.account_type.equals("vet")){
            badge_vet.setVisibility(View.VISIBLE);
        }

        Picasso.get()
                .load(remote.picture)
                .placeholder(R.drawable.image_profile)
                .into(btn_profile);

        // Listeners are set here instead of in onCreate because they need post.id and remote.id. A
        // second call replaces them.
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) { finish();}
        });


        btn_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                Intent intent = new Intent(ChatActivity.this, PostActivity.class);
                intent.putExtra("id",post.id);
                startActivity(intent);
            }
        });

        profile_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                Intent intent = new Intent(ChatActivity.this, ProfileActivity.class);
                intent.putExtra("id",remote.id);
                startActivity(intent);
            }
        });

        update_granted();

    }
    void update_granted(){
        // Input and extra actions are disabled only when the chat is not granted and the remote
        // user is the post owner. In every other case they are enabled.
        if(!granted && owner.id.equals(remote.id)){
            text_messageinput.setEnabled(false);
            text_messageinput.setHint(getString(R.string.You_can_not_send_more_messages_yet));
            btn_more_actions.setVisibility(View.GONE);
        }
        else{
            text_messageinput.setEnabled(true);
            text_messageinput.setHint(getString(R.string.Type_a_message));
            btn_more_actions.setVisibility(View.VISIBLE);
        }
    }

    void load_messages(){
        // Stops after the last page and while a page request is already running. onTaskEnd clears
        // the flag.
        if(reached_end){
            return;
        }
        if(loading_messages){ return; }
        loading_messages = true;
        JSONObject parameters = new JSONObject();
        try {
            // offset counts full pages already received, and last_message_id is the oldest id
            // loaded. On the first request both are 0.
            parameters.put("offset",offset);
            parameters.put("last_message_id",last_message_id);
            parameters.put("chat_id",chat_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request_messages = new Network.Post(parameters, Network.host + "/cats/request_messages", new Network.onTaskEnd() {
            @Override
            public void onTaskEnd (String result_json) {
                loading_messages = false;
            }

            @Override
            public void onSuccess (JSONObject result_json) {
                try{
                    failedAttemptsMessages = 0;
                    if(result_json.getString("status").equals("success")){
                        JSONArray array = result_json.getJSONArray("messages");
                        int count = array.length();
                        int limit = result_json.getInt("limit");
                        int old_size = messages.size();
                        for (int i = 0; i < array.length(); i++) {
                            Gson gson = new Gson();
                            // Each message is tagged with the remote user and the post for the
                            // adapter, and appended after the existing rows because pages arrive
                            // oldest-last.
                            Message msg = gson.fromJson(array.get(i).toString(),Message.class);
                            msg.remote = remote;
                            msg.post = post;
                            messages.add(msg);
                            if(i == array.length()-1){
                                last_message_id = msg.id;
                            }
                        }
                        if(messages.size() > 0){
                            // messages.get(0) is the newest message. If it is newer than the last
                            // one the user has seen, the chat is marked as seen.
                            if(last_seen_message_by_me < messages.get(0).id){
                                Log.e("chatact","marking as seen after loading messages.");
                                mark_as_seen();
                            }
                        }

                        if(count > 0) {

                            // The first page refreshes the whole adapter. Later pages insert only
                            // the new range and redraw the previous last row. For example, with 20
                            // rows and a page of 20, rows 20 to 39 are inserted and row 19 is
                            // redrawn.
                            if(offset >0){
                                adapter_messages.notifyItemRangeInserted(old_size, array.length());
                                if(old_size > 0){
                                    adapter_messages.notifyItemChanged(old_size-1);
                                }
                            }
                            else{
                                adapter_messages.notifyDataSetChanged();
                            }
                        }
                        // A page shorter than the server limit ends paging. For example, with
                        // limit 20 and 7 returned, the loading row goes, reached_end is set and
                        // the end row is added. A full page moves offset on and sets new_load.
                        if(array.length() < limit){
                            hide_loading_messages();
                            reached_end = true;
                            update_end_message();
                        }
                        else{
                            new_load = true;
                            offset++;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailed (String result_message) {
                // On failure the same page is requested again, with unchanged offset and cursor,
                // after the failure delay below.
                failedAttemptsMessages++;
                if(context != null){
                    request_messages.cancel(true);
                    load_messages();
                }
            }
        });
        // Pages after the first wait 400 ms. After a failure the 5000 ms delay overrides that.
        if(offset >0){
            request_messages.delay = 400;
            request_messages.usedelay = true;
        }
        if(failedAttemptsMessages > 0){
            request_messages.delay = 5000;
            request_messages.usedelay = true;
        }

        request_messages.execute();
    }

    void failed_to_load () {
    }

}
