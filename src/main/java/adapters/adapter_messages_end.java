/*
 * Shows the closing rows of a chat: a summary card with the remote user and the post the chat is
 * about, or one of two fixed notices for the not-granted and waiting-for-grant states.
 * getItemViewType picks the layout from the message's flags, and onBindViewHolder fills only the
 * summary card, leaving notice rows as inflated. A summary message must carry non-null remote and
 * post objects, whose ids are sent on to ProfileActivity and PostActivity when their cards are
 * tapped.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import classes.Message;

import com.velbetra.adoptini.ChatActivity;
import com.velbetra.adoptini.Network;
import com.velbetra.adoptini.PostActivity;
import com.velbetra.adoptini.ProfileActivity;
import com.velbetra.adoptini.R;
import com.velbetra.adoptini.User;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class adapter_messages_end extends RecyclerView.Adapter<adapter_messages_end.ViewHolder> {
     List<Message> data;
     Context context;
     LayoutInflater inflater;
     private ItemClickListener mClickListener;
     public User remote;
     ChatActivity activity;
     int colorText_primary,colorText_secondary;

     // data is passed into the constructor
     public adapter_messages_end(Context context,ChatActivity activity, List<Message> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
        this.context=context;
        this.activity=activity;
        TypedValue tv = new TypedValue();
        Resources.Theme theme= context.getTheme();
        theme.resolveAttribute(R.attr.colorText_primary, tv, true);
        colorText_primary=tv.data;
        theme.resolveAttribute(R.attr.colorText_secondary, tv, true);
        colorText_secondary=tv.data;
    }
     @Override
     public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;
                             //0 => end of chat, 1 => not granted, 2 => waiting for grant
                             if(viewType==0)
                          view = inflater.inflate(R.layout.item_message_end, parent, false);
                             else if(viewType==1)
                          view = inflater.inflate(R.layout.item_message_notgranted, parent, false);
        else if(viewType==2)
                          view = inflater.inflate(R.layout.item_message_waitingforgrant, parent, false);
                             return new ViewHolder(view);
                             }
     public int getItemViewType(int pos) {
                                 Message item = data.get(pos);
                                 // Not-granted is checked before waiting-for-grant, so a message
                                 // with both flags gets type 1; a message with neither gets the
                                 // summary layout.
                                 if(item.is_not_granted_message) return 1;
                                 else if(item.is_waitingforgrant_message==true) return 2;
                                 else return 0;
                                 }
     @Override
     public void onBindViewHolder(final ViewHolder holder, int position) {
         final Message item = data.get(position);
         // Notice rows have nothing to fill, and their layouts lack the summary views, so binding
         // stops here.
         if(item.is_not_granted_message || item.is_waitingforgrant_message ) return;
         Picasso.get().load(item.remote.picture).placeholder(R.drawable.image_profile).into(holder.profile_image);
         holder.text_username.setText(item.remote.name);
         // An empty username shows the fixed handle "@adoptiniuser"; otherwise the username gets
         // an "@" in front.
         holder.text_profile_username.setText(item.remote.username.equals("")?"@adoptiniuser":"@"+item.remote.username);
         // Set on every bind because recycled holders keep the previous row's visibility.
         holder.badge_trusted.setVisibility(item.remote.trusted==true?View.VISIBLE:View.GONE);
         holder.card_profile.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                Intent intent=new Intent(activity, ProfileActivity.class);
                intent.putExtra("id",item.remote.id);
                activity.startActivity(intent);
             }
         });

         // The post's first photo is loaded from Network.host joined with photo_1, so photo_1 must
         // be a path relative to that host.
         Picasso.get().load(Network.host+item.post.photo_1).into(holder.post_image);
         // An empty title or description falls back to a localized placeholder string; both fields
         // must be non-null for length() to work.
         if(item.post.title.length()>0)
         {
             holder.post_title.setText(item.post.title);
         }else{
             holder.post_title.setText(context.getString(R.string.no_title));
         }
         if(item.post.description.length()>0)
         {
             holder.post_description.setText(item.post.description);
         }else{
             holder.post_description.setText(context.getString(R.string.no_description));
         }
         holder.card_post.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 // Opens the post screen with the post's id under the "id" extra.
                 Intent intent=new Intent(activity, PostActivity.class);
                 intent.putExtra("id",item.post.id);
                 activity.startActivity(intent);
             }
         });
     }
     // total number of rows
     @Override
     public int getItemCount() {
        return data.size();
    }
     // stores and recycles views as they are scrolled off screen
     public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
          FrameLayout panel_remote;
          CircleImageView profile_image;
          TextView text_username;
          ImageView badge_trusted;
          TextView text_profile_username;
          CardView card_profile;
          FrameLayout panel_post;
          ImageView post_image;
          TextView post_title;
          TextView post_description;
          CardView card_post;
        /**
         * Lookups are written for the summary layout; in the notice layouts they return null,
         * which is harmless because binding returns early for those rows.
         */
        ViewHolder(View itemView) {
            super(itemView);
            panel_remote=itemView.findViewById(R.id.panel_remote);
            profile_image=itemView.findViewById(R.id.profile_image);
            text_username=itemView.findViewById(R.id.text_username);
            badge_trusted=itemView.findViewById(R.id.badge_trusted);
            text_profile_username=itemView.findViewById(R.id.text_profile_username);
            card_profile=itemView.findViewById(R.id.card_profile);
            panel_post=itemView.findViewById(R.id.panel_post);
            post_image=itemView.findViewById(R.id.post_image);
            post_title=itemView.findViewById(R.id.post_title);
            post_description=itemView.findViewById(R.id.post_description);
            card_post=itemView.findViewById(R.id.card_post);

        }
         @Override
         public void onClick(View view) {}
     }
     // convenience method for getting data at click position
     Message getItem(int id) {
        return data.get(id);
    }
     void setClickListener(adapter_messages_end.ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }
     public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
