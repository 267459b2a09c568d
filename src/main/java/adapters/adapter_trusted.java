/*
 * Shows a list of User rows with name, handle, profile picture, status color and a trusted badge.
 * Rows flagged loading, faild_load or nothing_found get their own layouts and skip the normal
 * binding. Tapping a failed row retries through whichever host field is set, trustedActivity first
 * and trustedFrag otherwise, by calling load and then show_loading_users. Tapping a normal row
 * opens ProfileActivity with that user's id.
 */
package adapters;

import Fragments.TrustedFragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbetra.adoptini.ProfileActivity;
import com.velbetra.adoptini.R;
import com.velbetra.adoptini.TrustedActivity;
import com.velbetra.adoptini.User;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import tools.Tools;

/**
 * User list adapter whose layout per row is picked from the user's status flags.
 */
public class adapter_trusted extends RecyclerView.Adapter<adapter_trusted.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Holds the row's child views. Which ids resolve depends on the layout chosen for the view
     * type.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView text_username;
        TextView text_profile_username;
        CircleImageView image_profile;
        CircleImageView image_status;
        ImageView badge_trusted;
        ImageView badge_doctor;
        ImageView badge_refege;
        View card;

        ViewHolder(View itemView) {
            super(itemView);
            text_username = itemView.findViewById(R.id.text_username);
            text_profile_username = itemView.findViewById(R.id.text_profile_username);
            image_profile = itemView.findViewById(R.id.image_profile);
            image_status = itemView.findViewById(R.id.image_status);
            badge_trusted = itemView.findViewById(R.id.badge_trusted);
            badge_doctor = itemView.findViewById(R.id.badge_doctor);
            badge_refege = itemView.findViewById(R.id.badge_refege);
            card = itemView.findViewById(R.id.card);
        }

        @Override
        public void onClick(View view) {
        }

    }

    List<User> data;
    LayoutInflater inflater;
    private ItemClickListener mClickListener;
    Context context;
    /**
     * These fields are not set by the constructor. The host, TrustedActivity or TrustedFragment,
     * sets its own field; a failed row retries through it.
     */
    public TrustedActivity trustedActivity;
    public TrustedFragment trustedFrag;
    int colot_tint;

    // data is passed into the constructor
    public adapter_trusted(Context context, List<User> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
        this.context = context;

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.colorText_secondary, typedValue, true);
        colot_tint = typedValue.data;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_user, parent, false);
        // Type 1 is loading, 2 is failed, and 3 is nothing found. Type 0 keeps item_user.
        if (viewType==1)
            view = inflater.inflate(R.layout.item_user_loading_2, parent, false);
        else if (viewType==2)
            view = inflater.inflate(R.layout.item_user_loading_faild, null);
        else if (viewType==3)
            view = inflater.inflate(R.layout.item_user_nothing_found, null);
        return new ViewHolder(view);
    }


    @Override
    public int getItemViewType(int position) {
        // Precedence is loading, then faild_load, then nothing_found. For example, a user with
        // both loading and faild_load set renders as type 1.
        User user = data.get(position);
        if (user.loading)    return 1;
        else if (user.faild_load)    return 2;
        else if (user.nothing_found)    return 3;

        return 0;
    }
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final User user = getItem(position);


        // Set before the early return below, so failed rows still get a retry tap. load runs
        // before show_loading_users, so the list switches to its loading state after the refetch
        // starts.
        if (user.faild_load) {
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (trustedActivity != null) {
                        trustedActivity.load();
                        trustedActivity.show_loading_users();
                    } else {
                        trustedFrag.load();
                        trustedFrag.show_loading_users();
                    }
                }
            });
        }
        boolean nothing_found = user.nothing_found;
        // Status rows stop here. Only real user rows get text, badges, image and navigation.
        if (user.loading || user.faild_load || user.nothing_found)
            return;
        holder.text_username.setText(user.name);
        // All three badges start hidden on every bind. Only the trusted badge can become visible
        // below, so the other two stay hidden for every row.
        holder.badge_trusted.setVisibility(View.GONE);
        holder.badge_doctor.setVisibility(View.GONE);
        holder.badge_refege.setVisibility(View.GONE);

        // An empty username falls back to the fixed handle "@adoptiniuser". Otherwise "@" is
        // prefixed, so "cats4u" shows "@cats4u".
        if (user.username.equals(""))
            holder.text_profile_username.setText("@adoptiniuser");
        else
            holder.text_profile_username.setText("@" + user.username);
        if (user.trusted)
            holder.badge_trusted.setVisibility(View.VISIBLE);
        else
            holder.badge_trusted.setVisibility(View.GONE);
        // An empty picture uses the bundled drawable. Otherwise Picasso loads user.picture as a
        // full URL, with no host prefix added.
        if (user.picture.equals("")) {
            holder.image_profile.setImageDrawable(context.getResources().getDrawable(R.drawable.image_profile));
        } else {
            Picasso.get().load(user.picture).placeholder(R.drawable.image_profile).into(holder.image_profile);
        }
        // Tints the status dot with the color Tools.getStatusColor maps from user.status.
        holder.image_status.setColorFilter(Tools.getStatusColor(context, user.status));

        // Opens ProfileActivity through the constructor's context, passing the user id as the "id"
        // extra.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("id", user.id);
                context.startActivity(intent);
            }
        });
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return data.size();
    }

    // convenience method for getting data at click position
    User getItem(int id) {
        // No bounds check, so an out-of-range index throws from List.get.
        return data.get(id);
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }
}
