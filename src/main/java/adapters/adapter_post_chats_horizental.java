/*
 * Shows a horizontal strip of post chat groups for a MessagesFragment, in which entries flagged
 * is_loading appear as placeholder cells. getItemViewType maps is_loading to the placeholder
 * layout, and onBindViewHolder leaves those cells untouched. Other cells show the title, thumbnail
 * and chat count, and forward taps to the fragment's open_chats with their position.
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
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class adapter_post_chats_horizental extends RecyclerView.Adapter<adapter_post_chats_horizental.ViewHolder> {

    // data is passed into the constructor
    List<Post_Chat> data;
    Context context;
    LayoutInflater inflater;
    MessagesFragment frag;

    int colot_tint;

    public adapter_post_chats_horizental(Context context, MessagesFragment frag, List<Post_Chat> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
        this.context = context;
        this.frag = frag;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = null;
        if (type == 0) {
            view = inflater.inflate(R.layout.item_post_chat_horizental, parent, false);

        } else if (type == 1) {
            // Placeholder cells carry no data, which is why binding returns early for them.
            view = inflater.inflate(R.layout.item_post_chat_horizental_place_holder, parent, false);

        }
        return new ViewHolder(view);
    }

    // row type: 1 for loading placeholders, 0 otherwise
    @Override
    public int getItemViewType(int position) {
        Post_Chat chat = data.get(position);
        // The same is_loading flag drives both this layout choice and the early return in binding,
        // so the two always agree.
        if (chat.is_loading) {
            return 1;
        }
        return 0;
    }

    // binds the data to the view and textview in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Post_Chat chat = data.get(position);
        if (chat.is_loading) {
            return;
        }

        holder.text_title.setText(chat.title);
        // The full image URL is Network.host followed by the chat's thumbnail path.
        Picasso.get().load(Network.host + chat.thumbnail).into(holder.thumbnail);
        // Turns the count into text, so setText shows it instead of reading an int as a resource
        // id.
        holder.text_chats_count.setText(chat.chats_number + "");


        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is the value captured when this cell was bound, the index into data.
                frag.open_chats(position);
            }
        });

        // Hidden on every bind, so no recycled cell shows the read marker.
        holder.panel_read.setVisibility(View.GONE);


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

            // Only five views are looked up here; text_description and time stay null, and binding
            // never uses them.
            container = itemView.findViewById(R.id.container);
            text_title = itemView.findViewById(R.id.text_title);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            panel_read = itemView.findViewById(R.id.panel_read);
            text_chats_count = itemView.findViewById(R.id.text_chats_count);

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
