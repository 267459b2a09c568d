/*
 * Lists chat groups per post for a MessagesFragment, one Post_Chat per row, showing its title,
 * time, last sender, thumbnail and number of chats. Every row has the same view type and layout.
 * Tapping a row hands its position to the fragment's open_chats. Binding is skipped while no user
 * is signed in.
 */
package adapters;

import Fragments.MessagesFragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import classes.Post_Chat;

import com.velbetra.adoptini.Network;
import com.velbetra.adoptini.R;
import com.velbetra.adoptini.Session;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class adapter_post_chats extends RecyclerView.Adapter<adapter_post_chats.ViewHolder> {

    // data is passed into the constructor
    List<Post_Chat> data;
    Context context;
    LayoutInflater inflater;
    /**
     * Receives row taps through open_chats.
     */
    MessagesFragment frag;

    int colot_tint;

    public adapter_post_chats(Context context, MessagesFragment frag, List<Post_Chat> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
        this.context = context;
        this.frag = frag;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = null;
        // getItemViewType always returns 0, so this is the only branch taken.
        if (type == 0) {
            view = inflater.inflate(R.layout.item_post_chat, parent, false);
        }
        return new ViewHolder(view);
    }

    // all rows share a single type
    @Override
    public int getItemViewType(int position) {
        Post_Chat chat = data.get(position);
        return 0;
    }

    // binds the data to the view and textview in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Post_Chat chat = data.get(position);
        // With no signed-in user the row keeps whatever a recycled holder last showed.
        if (Session.currentuser == null) {
            return;
        }

        holder.time.setText(chat.getFormatedTime(context));
        holder.text_title.setText(chat.title);
        // Joins the localized Last_message_from text, then ": ", then the sender taken from
        // last_message_from.
        holder.text_description.setText(context.getString(R.string.Last_message_from)+": "+chat.last_message_from);
        // The thumbnail is a path appended to Network.host to form the full image URL.
        Picasso.get().load(Network.host + chat.thumbnail).into(holder.thumbnail);
        // Turns the count into text, so setText shows the number instead of treating an int as a
        // string resource id.
        holder.text_chats_count.setText(chat.chats_number + "");


        // A new listener is set on every bind, so a recycled row opens the chats for the position
        // it now shows.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                frag.open_chats(position);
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

        TextView text_title;
        TextView text_description;
        TextView time;
        CircleImageView thumbnail;
        LinearLayout container;
        View panel_read;
        TextView text_chats_count;

        public ViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            text_title = itemView.findViewById(R.id.text_title);
            text_description = itemView.findViewById(R.id.text_description);
            time = itemView.findViewById(R.id.time);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            panel_read = itemView.findViewById(R.id.panel_read);
            text_chats_count = itemView.findViewById(R.id.text_chats_count);
            // The read marker is hidden once here, because binding never changes it for chat rows.
            panel_read.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {

        }
    }

    // convenience method for getting data at click position
    Post_Chat getItem(int id) {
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
