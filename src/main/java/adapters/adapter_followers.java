/*
 * Shows a list of users for a followers or following screen, where each row is either a user card
 * or a status row for loading, a failed load or an empty result. getItemViewType turns the User's
 * flags into types 1, 2, 3 or 0, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills only the views that row kind uses. The owner must set followersActivity
 * before any row is clicked, since both click handlers call into it. It must set get_followers
 * before the empty row is bound, since that flag chooses the row's text.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbetra.adoptini.FollowersActivity;
import com.velbetra.adoptini.ProfileActivity;
import com.velbetra.adoptini.R;
import com.velbetra.adoptini.User;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import tools.Tools;

public class adapter_followers  extends RecyclerView.Adapter<adapter_followers.ViewHolder> {
    List<User> data;
    Context context;
    /**
     * True picks the "no one is following you" text for the empty row, false picks the "you are
     * not following anyone" text.
     */
    public boolean get_followers;
    public FollowersActivity followersActivity;
    LayoutInflater inflater;
    private ItemClickListener mClickListener;
    int colot_tint;

    // data is passed into the constructor
    public adapter_followers(Context context, List<User> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
        this.context=context;
        TypedValue tv = new TypedValue();
        // resolveRefs is true, so tv.data holds the final colour from the theme attribute, not a
        // reference to another resource.
        context.getTheme().resolveAttribute(R.attr.colorText_secondary, tv, true);
        colot_tint=tv.data;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // item_user is the layout for type 0; for types 1 to 3 it is inflated and then replaced by
        // the status layout below.
        View view = inflater.inflate(R.layout.item_user, parent, false);
        if(viewType==1)
        {
            view = inflater.inflate(R.layout.item_user_loading_2, parent, false);
        }
        else  if(viewType==2)
        {
            view=inflater.inflate(R.layout.item_user_loading_faild, null);
        }else if(viewType==3)
        {
            view=inflater.inflate(R.layout.item_follower_nothing_found, null);

        }
        return new ViewHolder(view);
    }
    public int getItemViewType(int pos) {

        // The flags are checked in a fixed order, so loading wins over failed, which wins over
        // nothing found; a User with both loading and faild_load set gets type 1.
        User item = data.get(pos);


        if(item.loading==true) return 1;
        if(item.faild_load==true) return 2;
        if(item.nothing_found==true) return 3;


        return 0;

    }
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final User user = getItem(position);
        //check for loading_faild row
        if(user.faild_load==true)
        {
            // Tapping the failed row retries: it starts load() on the activity and then switches
            // the list back to its loading rows.
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    followersActivity.load();
                    followersActivity.show_loading_users();
                }
            });
        }
        //check for nothing_found
        if(user.nothing_found==true)
        {
            if(get_followers==true)
            {
                holder.text_follow.setText(context.getString(R.string.No_one_is_following_you_yet));
            }else{
                holder.text_follow.setText(context.getString(R.string.You_are_not_following_anyone_yet));
            }

        }
        //show the user
        if (user.loading==false && user.faild_load==false && user.nothing_found==false) {
            holder.text_username.setText(user.name);
            // Both badges are reset on every bind because holders are recycled between users; the
            // vet badge is never turned on here.
            holder.badge_trusted.setVisibility(View.GONE);
            holder.badge_vet.setVisibility(View.GONE);
            // An empty username falls back to the fixed handle "@adoptiniuser", while username
            // "max" shows "@max"; username must not be null.
            if(user.username.equals(""))
            {
                holder.text_profile_username.setText("@adoptiniuser");
            }else{
                holder.text_profile_username.setText("@"+user.username);
            }

            if(user.trusted==true)
            {
                holder.badge_trusted.setVisibility(View.VISIBLE);
            }else{
                holder.badge_trusted.setVisibility(View.GONE);
            }
            // An empty picture uses the bundled image, and a load a recycled holder started for
            // an earlier user is cancelled. Otherwise Picasso loads it, with the same image as the
            // placeholder.
            if(user.picture.equals(""))
            {
                Picasso.get().cancelRequest(holder.image_profile);
                holder.image_profile.setImageDrawable(context.getResources().getDrawable(R.drawable.image_profile));
            }
            else{
                Picasso.get().load(user.picture).placeholder(R.drawable.image_profile).into(holder.image_profile);
            }
            // Tints the status dot with the colour Tools.getStatusColor gives for this user's
            // status.
            holder.image_status.setColorFilter(Tools.getStatusColor(context,user.status));
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the tapped user's profile, passing their id under the "id" extra.
                    Intent intent = new Intent(followersActivity, ProfileActivity.class);
                    intent.putExtra("id", user.id);
                    followersActivity.startActivity(intent);
                }
            });
        }


    }
    // total number of rows
    @Override
    public int getItemCount() {
        return data.size();
    }
    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView text_username,text_profile_username;
        CircleImageView image_profile,image_status;
        ImageView badge_trusted,badge_vet;
        View card;
        TextView text_follow;
        ViewHolder(View itemView) {
            super(itemView);
            text_username = itemView.findViewById(R.id.text_username);
            text_profile_username = itemView.findViewById(R.id.text_profile_username);
            image_profile=itemView.findViewById(R.id.image_profile);
            image_status=itemView.findViewById(R.id.image_status);
            badge_trusted=itemView.findViewById(R.id.badge_trusted);
            badge_vet=itemView.findViewById(R.id.badge_vet);
            card=itemView.findViewById(R.id.card);
            text_follow=itemView.findViewById(R.id.text_follow);

        }
        @Override
        public void onClick(View view) {}
    }
    // convenience method for getting data at click position
    User getItem(int id) {
        return data.get(id);
    }
    void setClickListener(adapter_followers.ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }
    /**
     * Callback shape with the clicked view and its adapter position.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
