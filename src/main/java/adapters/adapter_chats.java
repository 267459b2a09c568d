/*
 * Lists the user's chats using four kinds of row: a conversation, a native ad, a loading
 * placeholder and a load-failure notice. getItemViewType chooses the kind from each Chat's flags,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills in the fields that
 * kind uses. A conversation row shows the other user, a time and a preview of the last message,
 * with sent, seen or unread marks worked out from last-seen message ids. A tap marks the chat read
 * through chatsFragment and opens ChatActivity, while tapping the failure row asks chatsFragment
 * to reload. chatsFragment is public and must be set before rows are tapped.
 */
package adapters;

import Fragments.ChatsFragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import classes.Chat;

import com.velbetra.adoptini.ChatActivity;
import com.velbetra.adoptini.R;
import com.velbetra.adoptini.Session;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import es.dmoral.toasty.Toasty;

import java.util.List;

public class adapter_chats extends RecyclerView.Adapter<adapter_chats.ViewHolder> {

    LayoutInflater inflater;
    List<Chat> data;
    Context context;

    public ChatsFragment chatsFragment;

    /**
     * When show_title is true, conversation rows show the post title. show_whos also puts a bold
     * "your post" label before it when the current user owns the post.
     */
    public boolean show_title = false;
    public boolean show_whos = false;

    /**
     * Both colors are resolved once from the theme. The primary color is used for ordinary message
     * previews, the secondary for the new-conversation and blocked notices.
     */
    int colorText_primary;
    int colorText_secondary;

    // data is passed into the constructor
    public adapter_chats(Context context, List<Chat> arr){

        this.inflater = LayoutInflater.from(context);
        this.data = arr;
        this.context = context;


        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();

        // One TypedValue is reused, and each resolveAttribute overwrites it, so its data is copied
        // into a field straight after each call.
        theme.resolveAttribute(R.attr.colorText_primary, typedValue, true);
        colorText_primary = typedValue.data;
        theme.resolveAttribute(R.attr.colorText_secondary, typedValue, true);
        colorText_secondary = typedValue.data;

    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // view stays null only for a type outside 0 to 3, and getItemViewType returns only these
        // four values.
        View view = null;

        if (viewType == 0) view = inflater.inflate(R.layout.item_chat, parent, false);
        else if (viewType == 1) view = inflater.inflate(R.layout.item_chat_ad, parent, false);
        else if (viewType == 2) view = inflater.inflate(R.layout.item_message_loading, parent, false);
        else if (viewType == 3) view = inflater.inflate(R.layout.item_user_loading_faild, parent, false);


        return new adapter_chats.ViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {

        final Chat chat = data.get(position);


        // The checks run in order and later ones override earlier ones, so failed_to_load beats
        // loading, which beats is_ad. For example, a chat flagged both loading and failed_to_load
        // gets type 3.
        int val = 0;
        if (chat.is_ad) val = 1;
        if (chat.loading) val = 2;
        if (chat.failed_to_load) val = 3;


        return val;
    }

    @Override
    public void onBindViewHolder(final @NonNull ViewHolder holder, final int position) {


        // bind data to the views in the viewholder
        final Chat item = getItem(position);

        // Without a signed-in user nothing is bound, and a recycled holder keeps what it showed
        // before.
        if (Session.currentuser == null) return;


        if (data.get(position).is_ad){



            NativeAd nativeAd = data.get(position).ad;

            holder.text_username.setText(nativeAd.getHeadline());

            holder.message.setText(nativeAd.getBody());

            if (nativeAd.getMediaContent().hasVideoContent()){

                float ratio = nativeAd.getMediaContent().getAspectRatio();
                Log.e("getAspectRatio", ratio+"");
            }

            // The headline, body and media views are registered with NativeAdView before
            // setNativeAd is called. The ads SDK links those asset views to the ad when it is
            // attached.
            holder.nativeAdView.setHeadlineView(holder.text_username);
            holder.nativeAdView.setBodyView(holder.message);
            // FIT_CENTER scales the ad image to fit inside the MediaView while keeping its
            // proportions.
            holder.mediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.nativeAdView.setMediaView(holder.mediaView);

            holder.nativeAdView.setNativeAd(nativeAd);


        }
        else if (!item.loading && !item.failed_to_load) {

            holder.text_username.setText(item.remote.name);

            if (item.remote.username.equals(""))
                holder.text_profile_username.setText("@adoptiniuser");
            else
                holder.text_profile_username.setText("@" + item.remote.username);


            // The placeholder shows while the picture loads and replaces the picture a recycled
            // holder showed for another chat.
            Picasso.get().load(item.remote.picture)
                    .placeholder(R.drawable.image_profile)
                    .into(holder.profile_image);

            // Both badges are set either way on every bind, so a recycled row never keeps the
            // previous chat's badges.
            holder.badge_trusted.setVisibility(item.remote.trusted ? View.VISIBLE : View.GONE);
            holder.badge_vet.setVisibility(item.remote.account_type.equals("vet") ? View.VISIBLE : View.GONE);

            // The time comes from the chat itself when it has no message yet. A message flagged
            // is_local formats with its local_time, and any other message passes null.
            if (item.last_message == null){
                holder.time.setText(item.getFormatedTime(context));
            }
            else if (!item.last_message.is_local){

                holder.time.setText(item.last_message.getFormatedTime(context, null));
            }
            else
                holder.time.setText(item.last_message.getFormatedTime(context, item.last_message.local_time));


            // The title is built as HTML and rendered with Html.fromHtml. For example, with
            // show_whos on, the user owning the post and a title of "Cat", it becomes "<b>" +
            // your_post text + ": </b>Cat". An empty title shows the no_title string instead.
            if (show_title){

                String title = "";
                if (show_whos && Session.currentuser != null && Session.currentuser.id.equals(item.owner.id))
                    title = "<b>" + context.getString(R.string.your_post) + ": </b>";

                if (item.title.length() > 0)title += item.title;
                else title += context.getString(R.string.no_title);

                holder.text_post_title.setText(Html.fromHtml(title));
                holder.text_post_title.setVisibility(View.VISIBLE);

            } else
                holder.text_post_title.setVisibility(View.GONE);



            // Both ticks start hidden, and only the branch for the current user's own last message
            // shows one.
            holder.image_seen.setVisibility(View.GONE);
            holder.image_sent.setVisibility(View.GONE);


            // my_message is false when there is no last message. It is computed at bind time and
            // later reused by the click handler.
            boolean my_message = item.last_message != null && Session.currentuser.id == item.last_message.sender_id;

            // Three preview cases follow. With no message yet, or a blocked chat, a bold notice in
            // the secondary color is shown with no unread marker. Otherwise the last message is
            // shown.
            if (item.last_message == null){

                holder.message.setText(context.getString(R.string.New_conversation));
                holder.message.setTextColor(colorText_secondary);
                holder.message.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                holder.unread_messages.setVisibility(View.GONE);
            }
            else if (item.blocked){
                holder.message.setText(context.getString(R.string.Blocked_conversation));
                holder.message.setTextColor(colorText_secondary);
                holder.message.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                holder.unread_messages.setVisibility(View.GONE);
            }
            else {

                String msg = item.last_message.message;
                // A shared-contact message shows a fixed sentence in place of its stored text.
                // When the current user sent it, the other user's name is appended.
                if (item.last_message.is_shared_contact_methods){

                    if (my_message)
                        msg = context.getString(R.string.you_shared_your_contact_methods_with) + " " + item.remote.name;
                    else
                        msg = context.getString(R.string.shared_his_contact_methods_with_you);
                }

                if (my_message) holder.message.setText(context.getString(R.string.You) + ": " + msg);
                else holder.message.setText(msg);

                holder.image_sent.setVisibility(View.GONE);
                holder.image_seen.setVisibility(View.GONE);
                // For the current user's own message, the sent tick shows while the other user's
                // last-seen id is below the message id, and the seen tick otherwise. For example,
                // last seen 40 and message 42 gives sent, while last seen 42 gives seen.
                if (my_message){

                    if (item.last_seen_message_by_remote < item.last_message.id){

                        holder.image_sent.setVisibility(View.VISIBLE);
                        holder.image_seen.setVisibility(View.GONE);
                    }
                    else {
                        holder.image_sent.setVisibility(View.GONE);
                        holder.image_seen.setVisibility(View.VISIBLE);
                    }

                    holder.message.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    holder.unread_messages.setVisibility(View.GONE);

                } else{

                    // For the other user's message, it counts as unread while my last-seen id is
                    // below its id. The preview is then bold and the unread marker shows.
                    if (item.last_seen_message_by_me < item.last_message.id){

                        holder.message.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        holder.unread_messages.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.message.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                        holder.unread_messages.setVisibility(View.GONE);
                    }

                }

                holder.message.setTextColor(colorText_primary);
            }



            // A suspended user only gets a warning and stays on this screen. Otherwise, an unread
            // last message from the other user is first marked read through chatsFragment, passing
            // the chat id, message id and user id, and then ChatActivity opens with chat_id.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if ((Session.currentuser != null && Session.currentuser.suspended)) {

                        Toasty.warning(context, context.getString(R.string.suspended_chat_notice)).show();
                        return;

                    }

                    if (!my_message && item.last_message != null) {
                        if (item.last_seen_message_by_me < item.last_message.id) {

                            chatsFragment.mark_as_read(item.id, item.last_message.id, Session.currentuser.id);
                        }
                    }

                    Intent intent = new Intent(context, ChatActivity.class);
                    intent.putExtra("chat_id", item.id);
                    context.startActivity(intent);
                }
            });

        }
        else if (item.failed_to_load){


            // Only failure rows use the card, and tapping it asks chatsFragment to load the list
            // again.
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    chatsFragment.load();
                }
            });
        }

    }

    // total number of rows
    @Override
    public int getItemCount() {
        return data.size();
    }


    // convenience method for getting data at click position
    Chat getItem(int id) {
        // The index comes from RecyclerView positions, so it stays within the list.
        return data.get(id);
    }

    // allows clicks events to be caught
    void setClickListener(adapter_chats.ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {



        TextView text_username;
        TextView text_unread;
        LinearLayout container;

        ImageView media_icon;

        CardView card;
        MediaView mediaView;
        NativeAdView nativeAdView;

        TextView text_post_title, text_profile_username;

        TextView message;
        TextView time;

        CircleImageView profile_image;
        ImageView badge_trusted, badge_vet;

        FrameLayout unread_messages;
        ImageView image_sent, image_seen;

        /**
         * One holder class serves all four layouts. An id missing from the inflated layout leaves
         * its field null, so each bind branch touches only the fields its own layout provides.
         */
        ViewHolder(View itemView){
            super(itemView);

            container = itemView.findViewById(R.id.container);

            card = itemView.findViewById(R.id.card);
            mediaView = itemView.findViewById(R.id.mediaView);
            nativeAdView = itemView.findViewById(R.id.nativeAdView);


            text_username = itemView.findViewById(R.id.text_username);


            text_post_title = itemView.findViewById(R.id.text_post_title);
            text_profile_username = itemView.findViewById(R.id.text_profile_username);



            message = itemView.findViewById(R.id.message);
            time = itemView.findViewById(R.id.time);

            profile_image = itemView.findViewById(R.id.profile_image);


            badge_trusted = itemView.findViewById(R.id.badge_trusted);
            badge_vet = itemView.findViewById(R.id.badge_vet);

            unread_messages = itemView.findViewById(R.id.unread_messages);
            image_sent = itemView.findViewById(R.id.image_sent);
            image_seen = itemView.findViewById(R.id.image_seen);



        }

        @Override
        public void onClick(View view) {

        }

    }

    private adapter_chats.ItemClickListener mClickListener;

}
