/*
 * Backs a bottom picker in which each Pickerview_item becomes a row showing its value and, when
 * available, an icon drawable or an image loaded from a URL. Items with an image URL use the grid
 * layout type and the rest use the plain list layout. Tapping a row closes the hosting
 * BottomPickerActivity with RESULT_OK and then passes the item's value and position to the
 * listeners in Pickerview_params. When is_selection is set, each row also shows a radio image,
 * checked only at params.selected_index.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import classes.Pickerview_item;
import classes.Pickerview_params;

import com.velbetra.adoptini.R;
import com.squareup.picasso.Picasso;

import dialogs.BottomPickerActivity;

import java.util.List;

public class adapter_pickerview extends RecyclerView.Adapter<adapter_pickerview.ViewHolder> {

    // data is passed into the constructor
    List<Pickerview_item> data;
    Context context;
    LayoutInflater inflater;
    /**
     * Set from outside before binding; when false, every row hides its radio image.
     */
    public boolean is_selection;
    int primary_color;
    int colot_tint;
    Pickerview_params params;

    public adapter_pickerview(Context context, Pickerview_params params, List<Pickerview_item> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
        this.context = context;
        this.params = params;
        // Resolved once and used as the colour filter of the checked radio.
        this.primary_color = context.getResources().getColor(R.color.colorPrimary);


        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorText_secondary, typedValue, true);
        colot_tint = typedValue.data;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // The list layout is the fallback for any type other than 2; type 1 inflates that same
        // layout again.
        View view = inflater.inflate(R.layout.item_pickerview, parent, false);
        if (type == 1) {
            view = inflater.inflate(R.layout.item_pickerview, parent, false);

        } else if (type == 2) {
            view = inflater.inflate(R.layout.item_pickerview_grid, parent, false);
        }

        return new ViewHolder(view);
    }

    // row type: 2 for items with an image url, 1 otherwise
    @Override
    public int getItemViewType(int position) {
        Pickerview_item item = data.get(position);
        // An empty image_url gives type 1 (list) and any other value gives type 2 (grid).
        if (item.image_url.equals("")) {
            return 1;
        } else {
            return 2;
        }
    }

    // binds the data to the view and textview in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Pickerview_item item = data.get(position);
        // A drawable icon takes precedence over image_url; when neither is present the icon is set
        // to GONE.
        if (item.icon != null) {
            holder.icon.setImageDrawable(item.icon);
            holder.icon.setVisibility(View.VISIBLE);
        } else if (!item.image_url.equals("")) {
            // Picasso loads the image asynchronously into the holder's icon view.
            Picasso.get().load(item.image_url).into(holder.icon);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The context must be the BottomPickerActivity itself, otherwise this cast throws
                // ClassCastException.
                BottomPickerActivity activity = (BottomPickerActivity) context;
                activity.setResult(Activity.RESULT_OK);
                // finish() only schedules closing, so both listeners below still run within this
                // click.
                activity.finish();
                if (params.listener != null) {
                    // position is the value captured at bind time, which is the index into data.
                    params.listener.onItemClick(item.value, position);
                }
                if (params.listner_extra != null) {
                    params.listner_extra.onItemClick(item.value, position);
                }
            }
        });


        holder.text_value.setText(item.value);

        if (is_selection == false) {
            holder.image_view.setVisibility(View.GONE);
        } else {
            holder.image_view.setVisibility(View.VISIBLE);
            // selected_index is compared against the adapter position, which is the index into
            // data. A recycled holder may carry the checked row's tint, so it is cleared first.
            holder.image_view.clearColorFilter();
            if (position == params.selected_index) {
                holder.image_view.setImageResource(R.drawable.ic_radio_checked);
                holder.image_view.setColorFilter(primary_color);
            } else {
                holder.image_view.setImageResource(R.drawable.ic_radio_unchecked);
            }
        }

    }


    // total number of rows
    @Override
    public int getItemCount() {
        return data.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView text_value;
        ImageView image_view;
        ImageView icon;

        ViewHolder(View itemView) {
            super(itemView);
            text_value = itemView.findViewById(R.id.text_value);
            image_view = itemView.findViewById(R.id.image_radio);
            icon = itemView.findViewById(R.id.icon);
        }

        @Override
        public void onClick(View view) {

        }
    }

    // convenience method for getting data at click position
    Pickerview_item getItem(int id) {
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
