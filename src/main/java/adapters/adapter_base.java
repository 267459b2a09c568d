/*
 * Picks a row layout for each Pickerview_item. Items with a non-empty image_url get the grid
 * layout, and the others get the plain list layout. Binding sets nothing and the holder looks up
 * no views, so each row shows only what its layout defines.
 */
package adapters;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import classes.Pickerview_item;

import com.velbetra.adoptini.R;

import java.util.List;

public class adapter_base extends RecyclerView.Adapter<adapter_base.ViewHolder> {

    LayoutInflater inflater;
    List<Pickerview_item> data;
    Context context;

    int colot_tint;

    // data is passed into the constructor
    public adapter_base(Context context, List<Pickerview_item> arr){

        this.inflater = LayoutInflater.from(context);
        this.data = arr;
        this.context = context;


        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();

        // Resolves the theme's secondary text color to an ARGB int; with resolveRefs true,
        // references are followed to the final value.
        theme.resolveAttribute(R.attr.colorText_secondary, typedValue, true);
        colot_tint = typedValue.data;

    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        // item_pickerview is inflated first as a default, so a view type other than 1 or 2 still
        // gets a view. Type 1 inflates that same layout again.
        View view = inflater.inflate(R.layout.item_pickerview, parent, false);
        if (viewType == 1)
            view = inflater.inflate(R.layout.item_pickerview, parent, false);
        else if (viewType == 2)
            view = inflater.inflate(R.layout.item_pickerview_grid, parent, false);

        return new adapter_base.ViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {

        final Pickerview_item post = data.get(position);


        // For example, image_url "" gives type 1 and the list row, while any other string gives
        // type 2 and the grid row. A null image_url throws on equals.
        int val = 1;
        if (!post.image_url.equals("")) val = 2;

        return val;
    }

    @Override
    public void onBindViewHolder(final @NonNull ViewHolder holder, final int position) {


    }

    // total number of rows
    @Override
    public int getItemCount() {
        return data.size();
    }


    // convenience method for getting data at click position
    Pickerview_item getItem(int id) {
        // The index comes from RecyclerView positions, so it lies between 0 and getItemCount minus
        // one.
        return data.get(id);
    }

    // allows clicks events to be caught
    void setClickListener(adapter_base.ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {




        ViewHolder(View itemView){
            super(itemView);


        }

        @Override
        public void onClick(View view) {

        }

    }

    private adapter_base.ItemClickListener mClickListener;

}
