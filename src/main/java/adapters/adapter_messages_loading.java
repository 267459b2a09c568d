/*
 * Shows placeholder rows while a chat loads: every entry inflates the same item_message_loading
 * layout and nothing is bound to it. Only the number of entries in the list matters to what is
 * drawn. Every position reports the same view type, so any holder can be reused at any position.
 */
package adapters;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import classes.Message;

import com.velbetra.adoptini.ChatActivity;
import com.velbetra.adoptini.R;
import com.velbetra.adoptini.User;

import java.util.List;

public class adapter_messages_loading  extends RecyclerView.Adapter<adapter_messages_loading.ViewHolder> {
    List<Message> data;
    Context context;

    LayoutInflater inflater;
    private ItemClickListener mClickListener;
    public User remote;
    ChatActivity activity;
    int colorText_primary,colorText_secondary;

    // data is passed into the constructor
    public adapter_messages_loading(Context context,ChatActivity activity, List<Message> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
        this.context=context;
        this.activity=activity;
        TypedValue tv = new TypedValue();
        Resources.Theme theme= context.getTheme();
        // Both theme colours are read with one shared TypedValue, each copied out before the next
        // lookup.
        theme.resolveAttribute(R.attr.colorText_primary, tv, true);
        colorText_primary=tv.data;
        theme.resolveAttribute(R.attr.colorText_secondary, tv, true);
        colorText_secondary=tv.data;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.item_message_loading, parent, false);

        return new ViewHolder(view);
    }
    public int getItemViewType(int pos) {
        Message item = data.get(pos);
        // A fixed type for every row; data.get still runs first, so a position past the end of the
        // list throws.
        return 999;
    }
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The loading layout is static, so binding sets nothing on the holder.
        final Message message = data.get(position);
    }
    // total number of rows
    @Override
    public int getItemCount() {
        return data.size();
    }
    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * The layout needs no child views, so the holder keeps no references beyond itemView.
         */
        ViewHolder(View itemView) {
            super(itemView);



        }
        @Override
        public void onClick(View view) {}
    }
    // convenience method for getting data at click position
    Message getItem(int id) {
        return data.get(id);
    }
    void setClickListener(adapter_messages_loading.ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
