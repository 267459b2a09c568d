/*
 * Renders Pickerview_item rows for a bottom picker built from a Pickerview_params, which supplies
 * the items, selection mode, selected index, listeners and the fragment to close. Each row shows
 * the item's text, an optional icon and, in selection mode, a radio image. A tap first closes the
 * picker. It finishes BottomPickerActivity with RESULT_OK when that is the context, and otherwise
 * dismisses params.bottomPickerFragment. It then calls listner_extra and listener with the item's
 * value and position.
 */
package pelnetra;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import classes.Pickerview_item;
import classes.Pickerview_params;

import com.velbetra.adoptini.R;
import com.squareup.picasso.Picasso;

import dialogs.BottomPickerActivity;

public class adapter_list_pickerview extends ArrayAdapter<Pickerview_item>  {


    private Context context;


    public boolean is_selection=false;
    Pickerview_params params;
    int primary_color;
    int colot_tint;

    public adapter_list_pickerview(@NonNull Context context, int resource, @NonNull  Pickerview_params params) {
        super(context, resource, params.items);
        this.context=context;

        this.params=params;
        this.is_selection=params.is_selection;

        // Colors are read once here: the primary color for the checked radio, and the theme's
        // colorText_secondary for tinting drawable icons.
        this.primary_color=context.getResources().getColor(R.color.colorPrimary);


        TypedValue typedValue = new TypedValue();

        Resources.Theme theme = context.getTheme();
        // With resolveRefs true, references are followed, so data holds the resolved value used as
        // the tint.
        theme.resolveAttribute(R.attr.colorText_secondary, typedValue, true);
        colot_tint = typedValue.data;

    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final Pickerview_item item=getItem(position);

        if(convertView==null){
            LayoutInflater mInflater = LayoutInflater.from(context);

            // use_big_icon picks the layout only when a new row is inflated; a recycled view keeps
            // the layout it already has.
            if(!item.use_big_icon)
                convertView = mInflater.inflate(R.layout.item_pickerview, null);
            else
                convertView = mInflater.inflate(R.layout.item_pickerview_grid, null);

        }

        TextView text=convertView.findViewById(R.id.text_value);
        ImageView im_radio=convertView.findViewById(R.id.image_radio);
        ImageView icon_image=convertView.findViewById(R.id.icon);



        // Image source priority is the drawable icon, then image_url, then icon_bitmap. With none
        // of these, the icon is hidden. A load a recycled row started for an earlier item is
        // cancelled, so it cannot replace this item's icon.
        Picasso.get().cancelRequest(icon_image);
        if (item.icon != null) {
            icon_image.setImageDrawable(item.icon);

            if(item.icon_no_tint){
                // A fully transparent filter leaves the drawable's own colors visible.
                icon_image.setColorFilter(Color.argb(0, 255, 255, 255));
            }else {
                icon_image.setColorFilter(colot_tint);
            }

            icon_image.setVisibility(View.VISIBLE);

        } else {

            // image_url must be non-null, and an empty string means there is no URL.
            if (!item.image_url.equals("")) {

                // Loads the image asynchronously and center-crops it to 100 by 100. The filter is
                // then cleared so the photo keeps its colors.
                Picasso.get()
                        .load(item.image_url)
                        .centerCrop()
                        .resize(100, 100)
                        .into(icon_image);

                icon_image.setVisibility(View.VISIBLE);
                icon_image.setColorFilter(0);

            } else if (item.icon_bitmap != null) {
                icon_image.setImageBitmap(item.icon_bitmap);
                icon_image.setVisibility(View.VISIBLE);
                icon_image.setColorFilter(0);
            } else {
                icon_image.setVisibility(View.GONE);
            }
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Exact class match: a subclass of BottomPickerActivity, or any other context,
                // takes the fragment branch, which needs params.bottomPickerFragment to be set.
                if(context.getClass() == BottomPickerActivity.class) {

                    BottomPickerActivity activity=((BottomPickerActivity)context);

                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }else {
                    params.bottomPickerFragment.dismiss();
                }


                // listner_extra runs before listener, and both receive the displayed value and the
                // row position.
                if(params.listner_extra!=null)
                    params.listner_extra.onItemClick(item.value, position);

                if(params.listener!=null)
                    params.listener.onItemClick(item.value, position);

            }
        });

        text.setText(item.value);


        // The radio is shown only in selection mode. The row at params.selected_index gets the
        // checked image tinted with the primary color; a recycled row's tint is cleared first.
        if(!is_selection)
            im_radio.setVisibility(View.GONE);
        else {
            im_radio.clearColorFilter();

            // Example: with selected_index 2, only the row at position 2 shows the checked radio
            // tinted with the primary color, and every other row shows the unchecked image.
            if(position == params.selected_index){
                im_radio.setImageResource(R.drawable.ic_radio_checked);
                im_radio.setColorFilter(primary_color);
            }else
                im_radio.setImageResource(R.drawable.ic_radio_unchecked);


        }


        return convertView;
    }
}
