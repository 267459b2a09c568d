/*
 * Shows a list of notifications mixed with date header rows in a RecyclerView. getItemViewType
 * reads each Notif_info's is_date flag, onCreateViewHolder inflates the layout for that type, and
 * onBindViewHolder fills the row. Binding lets the notification format itself against the row
 * views, shows the unread marker and description only when they apply, and picks an icon and tint
 * from the notification's source and type. The theme's primary text colour is resolved once in the
 * constructor and reused as a tint for one profile notification type. Positions index straight
 * into the list passed to the constructor.
 */
package adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import classes.Notif_info;

import com.velbetra.adoptini.R;
import com.velbetra.adoptini.Session;

import java.util.List;

public class adapter_notifs extends RecyclerView.Adapter<adapter_notifs.ViewHolder> {

    // data is passed into the constructor
    List<Notif_info> data;
    /**
     * Used during binding to format times, resolve colour resources and load drawables.
     */
    Context context;
    LayoutInflater inflater;

    /**
     * Holds a resolved ARGB colour, not a resource id, so binding passes it to setColorFilter
     * instead of looking it up again.
     */
    int colorText_primary;

    public adapter_notifs(Context context, List<Notif_info> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
        this.context = context;

        TypedValue typedValue = new TypedValue();
        // With resolveRefs set to true, references are followed, so typedValue.data ends up
        // holding the final colour for the current theme.
        context.getTheme().resolveAttribute(R.attr.colorText_primary, typedValue, true);
        colorText_primary = typedValue.data;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = null;
        // The type comes from getItemViewType, so only 0 and 1 occur here; 1 gets the date header
        // layout.
        if (type == 0) {
            view = inflater.inflate(R.layout.item_notification, parent, false);
        } else if (type == 1) {
            view = inflater.inflate(R.layout.item_notification_date, parent, false);
        }
        return new ViewHolder(view);
    }

    // row type: 1 for date headers, 0 for notifications
    @Override
    public int getItemViewType(int position) {
        Notif_info notif = data.get(position);
        if (notif.is_date) {
            return 1;
        }
        return 0;
    }

    // binds the data to the view and textview in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Notif_info notif = data.get(position);
        // With no signed-in user the row is left as it is, so a recycled holder keeps the previous
        // row's content.
        if (Session.currentuser == null) {
            return;
        }

        // Receives the row container and read marker before anything else is set. The read flag
        // below then sets panel_read's visibility, so that setting is the one the row ends with.
        notif.format_notif(context, holder.container, holder.panel_read);

        if (notif.read) {
            holder.panel_read.setVisibility(View.GONE);
        } else {
            holder.panel_read.setVisibility(View.VISIBLE);
        }

        holder.time.setText(notif.getFormatedTime(context));
        holder.text_title.setText(notif.formated_text);
        holder.text_description.setText(notif.formated_description);

        // INVISIBLE rather than GONE keeps the description's space in the layout when it is empty.
        if (notif.formated_description.length() > 0) {
            holder.text_description.setVisibility(View.VISIBLE);
        } else {
            holder.text_description.setVisibility(View.INVISIBLE);
        }

        // Defaults are the bell icon with no tint, and they stay in place for any source or type
        // not matched below.
        int icon_id = R.drawable.ic_baseline_notifications_24;
        int color_id = -1;
        boolean disable_tint =true;


        String source = notif.source;
        String type = notif.type;
        // For example, source "post" with type "liked" gives the heart drawable tinted
        // colorStatusBusy. Source "profile" with type "follow" only swaps the icon, and because
        // disable_tint stays true the drawable keeps its own colours.
        switch (source) {
            case "post":
                switch (type) {
                    case "published":
                        icon_id = R.drawable.published;
                        disable_tint = true;
                        break;
                    case "approved":
                        icon_id = R.drawable.approved;
                        disable_tint = true;
                        break;
                    case "declined":
                        disable_tint = true;
                        icon_id = R.drawable.declined;
                        break;
                    case "liked":
                        icon_id = R.drawable.heart;
                        color_id = R.color.colorStatusBusy;
                        disable_tint = false;
                        break;
                    case "adopted":
                    case "found":
                    case "found_owner":
                    case "sold":
                    case "closed":
                        icon_id = R.drawable.paw;
                        color_id = R.color.colorPrimary;
                        disable_tint = false;
                        break;
                    case "post_report_submitted":
                        icon_id = R.drawable.ic_baseline_flag_24;
                        color_id = R.color.colorStatusAway;
                        disable_tint = false;
                        break;
                    default:
                        icon_id = R.drawable.ic_baseline_notifications_24;
                        break;
                }
                break;

            case "chat":
                switch (type) {
                    case "chat_report_submitted":
                        icon_id = R.drawable.ic_baseline_flag_24;
                        color_id = R.color.colorStatusAway;
                        disable_tint = false;
                        break;
                    default:
                        icon_id = R.drawable.ic_baseline_notifications_24;
                        break;
                }
                break;

            case "profile":
                switch (type) {
                    case "follow":
                        icon_id = R.drawable.follower;
                        break;
                    case "change_account_type_request_submitted":
                        icon_id = R.drawable.ic_person;
                        // This is the theme colour resolved in the constructor, a colour value
                        // rather than a resource id, so it takes the colour-filter branch below.
                        color_id = colorText_primary;
                        disable_tint = false;
                        break;
                    case "change_account_type_request_approved":
                        icon_id = R.drawable.approved;
                        break;
                    case "change_account_type_request_denied":
                        icon_id = R.drawable.declined;
                        break;
                    case "reactivated":
                        icon_id = R.drawable.ic_person;
                        color_id = R.color.colorStatusActive;
                        disable_tint = false;
                        break;
                    case "suspended":
                        icon_id = R.drawable.ic_person;
                        color_id = R.color.colorStatusBusy;
                        disable_tint = false;
                        break;
                    case "report_submitted":
                        icon_id = R.drawable.ic_baseline_flag_24;
                        color_id = R.color.colorStatusAway;
                        disable_tint = false;
                        break;
                    default:
                        icon_id = R.drawable.ic_baseline_notifications_24;
                        break;
                }
                break;
        }


        // Clears any tint or colour filter left from the row this holder showed before, so an
        // untinted row never inherits a tint.
        ImageViewCompat.setImageTintList(holder.icon_id, null);
        holder.icon_id.setColorFilter(null);


        if (disable_tint) {
            ImageViewCompat.setImageTintList(holder.icon_id, null);
            holder.icon_id.setColorFilter(null);
        } else {
            // positive values are color resources, others are resolved colors
            if (color_id > 0) {
                ColorStateList colorStateList = AppCompatResources.getColorStateList(context, color_id);
                ImageViewCompat.setImageTintList(holder.icon_id, colorStateList);
            } else {
                holder.icon_id.setColorFilter(color_id);
            }
        }


        // Sets the icon the switch chose, or the bell when nothing matched.
        holder.icon_id.setImageDrawable(context.getResources().getDrawable(icon_id));


    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Header rows and notifications are counted alike, since both live in the same list.
        return data.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView text_title;
        TextView text_description;
        TextView time;
        ImageView icon_id;
        LinearLayout container;
        View panel_read;

        ViewHolder(View itemView) {
            super(itemView);

            // Each view is looked up by id once per holder so that binding reuses the references;
            // a layout without one of these ids leaves that field null.
            container = itemView.findViewById(R.id.container);
            text_title = itemView.findViewById(R.id.text_title);
            text_description = itemView.findViewById(R.id.text_description);
            time = itemView.findViewById(R.id.time);
            icon_id = itemView.findViewById(R.id.icon_id);
            panel_read = itemView.findViewById(R.id.panel_read);

        }

        @Override
        public void onClick(View view) {

        }
    }

    // convenience method for getting data at click position
    Notif_info getItem(int id) {
        // Uses the same index as the adapter position; an out-of-range id throws
        // IndexOutOfBoundsException.
        return data.get(id);
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // callback for item clicks
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private ItemClickListener mClickListener;
}
