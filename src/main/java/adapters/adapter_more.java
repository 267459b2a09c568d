/*
 * Fills a menu list from More entries, one item_menu card per entry, showing an icon, title,
 * description and an optional "new" tag. Each card gets the click listener its entry carries, so
 * the screen that builds the list decides what a tap does. Inactive entries are drawn at half
 * opacity, but their listener stays attached.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import classes.More;

import com.velbetra.adoptini.R;

import java.util.List;

public class adapter_more extends RecyclerView.Adapter<adapter_more.ViewHolder> {
    LayoutInflater inflater;
    List<More> data;
    Context context;
    public adapter_more(Context context, List<More> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
        this.context=context;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_menu, parent, false);
        return new ViewHolder(view);
    }
    public int getItemViewType(int pos) {

        More item = data.get(pos);
        return 0;

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        More item = getItem(position);
        // item.drawable is a drawable resource id, loaded through the context's resources.
        holder.image_icon.setImageDrawable(context.getResources().getDrawable(item.drawable));
        // A negative drawable_tint means no tint; the filter is cleared in that case because a
        // recycled holder may still carry the previous entry's tint.
        if(item.drawable_tint>-1)
        {
            holder.image_icon.setColorFilter(context.getResources().getColor(item.drawable_tint));
        }else{
            holder.image_icon.setColorFilter(null);
        }
        holder.text_title.setText(item.title);
        holder.text_description.setText(item.description);
        // The "new" tag is set both ways on every bind so a reused card does not keep it.
        if (item.is_new==true)
        {

            holder.text_new.setVisibility(View.VISIBLE);
        }else{
            holder.text_new.setVisibility(View.GONE);
        }
        // Uses the entry's own listener, replacing whatever the recycled card had from its
        // previous entry.
        holder.card.setOnClickListener(item.onClickListener);
        // Active entries draw fully opaque and inactive ones at 0.5 alpha; only the look changes,
        // so taps still reach the listener.
        if(item.active==true) holder.itemView.setAlpha(1.0f);
        else holder.itemView.setAlpha(0.5f);
    }
    @Override
    public int getItemCount() {
        return data.size();
    }
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView image_icon;
        TextView text_title,text_description,text_new;
        CardView card;
        ViewHolder(View itemView) {
            super(itemView);

            image_icon=itemView.findViewById(R.id.image_icon);
            text_title=itemView.findViewById(R.id.text_title);
            text_description=itemView.findViewById(R.id.text_description);
            text_new=itemView.findViewById(R.id.text_new);
            card=itemView.findViewById(R.id.card);





        }
        @Override
        public void onClick(View view) {}
    }
    // convenience method for getting data at click position
    More getItem(int id) {
        return data.get(id);
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
