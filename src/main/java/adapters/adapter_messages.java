/*
 * Shows a chat's messages with three row layouts: the current user's messages on the right,
 * received ones on the left, and a notice that contact methods were shared. The sender is found by
 * comparing Session.currentuser.id with each message's sender_id, so a session user must exist
 * when the list is laid out. While binding, a run of messages from the same sender is grouped by
 * hiding the avatar and removing the top gap on every message but the last of the run. The current
 * user's messages also show a status icon: sending, failed, sent or seen. The owner must set
 * remote, which gives the other person's name, picture and id, and it keeps
 * last_seen_message_by_remote up to date.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import classes.Message;

import com.velbetra.adoptini.ChatActivity;
import com.velbetra.adoptini.Functions;
import com.velbetra.adoptini.ProfileActivity;
import com.velbetra.adoptini.R;
import com.velbetra.adoptini.Session;
import com.velbetra.adoptini.User;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class adapter_messages extends RecyclerView.Adapter<adapter_messages.ViewHolder> {
List<Message> data;
Context context;
/**
 * Message id up to which the remote user has read; the current user's messages with an id at or
 * below it show the seen icon, and later ones show the sent icon.
 */
public int last_seen_message_by_remote;
LayoutInflater inflater;
private ItemClickListener mClickListener;
public User remote;
ChatActivity activity;
int colorText_primary,colorText_secondary;

// data is passed into the constructor
public adapter_messages(Context context,ChatActivity activity, List<Message> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
        this.context=context;
        this.activity=activity;
    TypedValue tv = new TypedValue();
    Resources.Theme theme= context.getTheme();
    // The same TypedValue is used for both lookups, so each tv.data is copied into its field
    // before the next resolve overwrites it.
    theme.resolveAttribute(R.attr.colorText_primary, tv, true);
    colorText_primary=tv.data;
    theme.resolveAttribute(R.attr.colorText_secondary, tv, true);
    colorText_secondary=tv.data;
}
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;
                        //0 => sent by me, 1 => received, 2 => shared contact methods
                        if(viewType==0)
                        view = inflater.inflate(R.layout.item_message_right, parent, false);
                        else if(viewType==1)
                        view = inflater.inflate(R.layout.item_message_left, parent, false);
        else if(viewType==2)
                        view = inflater.inflate(R.layout.item_message_shared_contact_methods, parent, false);
                        return new ViewHolder(view);
                        }
public int getItemViewType(int pos) {
                            Message item = data.get(pos);
                            // The shared-contact flag is checked first, so such a row uses layout
                            // type 2 even when the current user sent it.
                            if(item.is_shared_contact_methods)return 2;
                            else if(Session.currentuser.id.equals(item.sender_id)) return 0;
                            else return 1;
                            }
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Message message = data.get(position);
        if(Session.currentuser==null) return;
        boolean send_from_me=Session.currentuser.id.equals(message.sender_id)?true:false;
        if(message.is_shared_contact_methods)
        {
            String main_text_1="";
            // Builds an HTML string with the remote name in bold; an outgoing share reads as one
            // sentence, while an incoming one adds a line break and a hint to visit their profile,
            // and Html.fromHtml renders the b and br tags.
            if (send_from_me==true)main_text_1=context.getString(R.string.you_shared_your_contact_methods_with)+" <b>"+remote.name+"</b>";
            else main_text_1=" <b>"+remote.name+"</b> "+context.getString(R.string.shared_his_contact_methods_with_you)+"<br>"+context.getString(R.string.visit_their_profile_to_see_them);
            holder.text_shared.setText(Html.fromHtml(main_text_1));
        }else{
            holder.text_message.setText(message.message);
            // The cast requires the container's parent in the row layout to be a FrameLayout, or a
            // ClassCastException is thrown here.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.container.getLayoutParams();
            // By default the avatar shows and the row keeps its full top gap; any nonzero margin
            // value means the 20dp gap further down.
            boolean profile_visible=true;
            int margin=10;
            // The last message has no next message to match, so it always keeps its avatar and
            // gap.
            if(position==this.data.size()-1){
                //last position
            }else if(position>0 && position<data.size()-1){
                getItem(position-1);
                //check for next message
                if(getItem(position+1).sender_id==message.sender_id){
                    profile_visible=false;
                    margin=0;
                }
            }else if(position==0){
                //first position
                if(this.data.size()>1)
                {
                    if(getItem(position+1).sender_id==message.sender_id){
                        profile_visible=false;
                        margin=0;
                    }
                }
            }

            if(send_from_me==false)
            {

                // Every received row loads the remote user's picture, with the default profile
                // image as the placeholder.
                Picasso.get().load(remote.picture).placeholder(R.drawable.image_profile).into(holder.profile_image);
                holder.text_time.setText(message.getFormatedTime(context,null));
                // INVISIBLE rather than GONE keeps the avatar's space, so grouped bubbles stay
                // aligned with the one that shows it.
                if(profile_visible==false) holder.profile_image.setVisibility(View.INVISIBLE);
                else{holder.profile_image.setVisibility(View.VISIBLE);}
                holder.profile_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent=new Intent(activity, ProfileActivity.class);
                        intent.putExtra("id",remote.id);
                        activity.startActivity(intent);
                    }
                });

            }else{

                // A local message shows message.local_time, while other messages pass null to
                // getFormatedTime.
                if(message.is_local==true)
                {
                    //this is a local message
                    holder.text_time.setText(message.getFormatedTime(context,message.local_time));
                    // All four status views are hidden first because a recycled holder may still
                    // show another message's icon; then sent or seen is chosen. With
                    // last_seen_message_by_remote 40, message id 41 shows the sent tick and id 40
                    // shows seen.
                    if(message.sent==true)
                    {
                        holder.image_seen.setVisibility(View.GONE);
                        holder.image_sent.setVisibility(View.GONE);
                        holder.loading.setVisibility(View.GONE);
                        holder.image_failed.setVisibility(View.GONE);

                        if(last_seen_message_by_remote <message.id)
                        {
                            holder.image_seen.setVisibility(View.GONE);
                            holder.image_sent.setVisibility(View.VISIBLE);
                        }else{
                            holder.image_seen.setVisibility(View.VISIBLE);
                            holder.image_sent.setVisibility(View.GONE);
                        }
                    }
                    else{
                        // An unsent local message shows only the failed icon if it failed, or only
                        // the progress spinner while it is still pending.
                        if(message.failed==true)
                        {
                            holder.image_failed.setVisibility(View.VISIBLE);
                            holder.image_seen.setVisibility(View.GONE);
                            holder.image_sent.setVisibility(View.GONE);
                            holder.loading.setVisibility(View.GONE);
                        }else{
                            holder.image_seen.setVisibility(View.GONE);
                            holder.image_sent.setVisibility(View.GONE);
                            holder.loading.setVisibility(View.VISIBLE);
                            holder.image_failed.setVisibility(View.GONE);
                        }
                    }
                }else{
                    //this is not a local message
                    holder.text_time.setText(message.getFormatedTime(context,null));
                    // A non-local message of your own is treated as sent and uses the same sent or
                    // seen rule as above.
                    holder.image_seen.setVisibility(View.GONE);
                    holder.image_sent.setVisibility(View.GONE);
                    holder.loading.setVisibility(View.GONE);
                    holder.image_failed.setVisibility(View.GONE);
                    if(last_seen_message_by_remote <message.id)
                    {
                        holder.image_seen.setVisibility(View.GONE);
                        holder.image_sent.setVisibility(View.VISIBLE);
                    }else{
                        holder.image_seen.setVisibility(View.VISIBLE);
                        holder.image_sent.setVisibility(View.GONE);
                    }
                }
            }

            // A margin of 0 joins the bubble to the one above it; otherwise the gap is 20dp,
            // turned into pixels with Functions.dpToPx. The params are set back on the container
            // so the change takes effect on each bind.
            if(margin==0){
                params.topMargin=margin;
            }else{
                params.topMargin=(int)Functions.dpToPx(context,20);
            }
            holder.container.setLayoutParams(params);
        }
    }
    // total number of rows
    @Override
    public int getItemCount() {
        return data.size();
    }
    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView  text_message,text_time,text_shared;
        LinearLayout container;
        ImageView image_sent,image_seen,image_failed;
        ProgressBar loading;
        CircleImageView profile_image;
        ViewHolder(View itemView) {
            super(itemView);
            container=itemView.findViewById(R.id.container);
            text_message=itemView.findViewById(R.id.text_message);
            text_time =itemView.findViewById(R.id.text_time);
            image_sent=itemView.findViewById(R.id.image_sent);
            image_seen=itemView.findViewById(R.id.image_seen);
            image_failed=itemView.findViewById(R.id.image_failed);
            loading =itemView.findViewById(R.id.loading);
            profile_image=itemView.findViewById(R.id.profile_image);
            text_shared=itemView.findViewById(R.id.text_shared);

        }
        @Override
        public void onClick(View view) {}
    }
    // convenience method for getting data at click position
    Message getItem(int id) {
        return data.get(id);
    }
    void setClickListener(adapter_messages.ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
