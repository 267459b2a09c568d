/*
 * A labelled, card-shaped selector that shows the chosen item's value and opens a bottom picker
 * when the card is tapped. Construction inflates the layout and applies the XML attributes. init
 * then supplies the item list, builds a Pickerview_params and installs the card click handler, so
 * init must run before a tap or before setValue with any index other than -1. A pick made in the
 * picker comes back through an internal listener that updates current_value, current_index, the
 * text and, optionally, the left icon; setValue changes the same state from code.
 */
package CustomViews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import classes.Pickerview_item;
import classes.Pickerview_params;

import com.velbetra.adoptini.Functions;
import com.velbetra.adoptini.R;

import dialogs.BottomPickerActivity;

import java.util.List;

public class PickerView extends FrameLayout {

    /**
     * Value of the current selection; for index -1, init leaves it unchanged while setValue(-1)
     * sets it to an empty string.
     */
    public String current_value;
    public Integer current_index;

    private LayoutInflater mInflater;
    private Context context;
    View view;
    AttributeSet attrs;

    TextView text, label;
    ImageView left_icon_view, right_icon_view;
    Space space;
    CardView card;

    public List<Pickerview_item> values;
    String label_text, default_text;
    Drawable left_icon, right_icon;
    boolean has_label, has_right_icon, has_left_icon;
    /**
     * When true, each selection replaces the left icon with that item's icon instead of keeping
     * the drawable from XML.
     */
    boolean  left_use_icon_from_items;
    /**
     * Built by init and passed to BottomPickerActivity.show on every tap; setValue keeps its
     * selected_index in step with this view.
     */
    Pickerview_params params;

    public PickerView(Context context) {  super(context);this.context=context; mInflater = LayoutInflater.from(context);init_();}
    public PickerView(Context context, AttributeSet attrs) {  super(context, attrs);this.attrs=attrs;this.context=context; mInflater = LayoutInflater.from(context); init_();}
    public PickerView(Context context, AttributeSet attrs, int defStyleAttr)
    {  super(context, attrs, defStyleAttr);this.attrs=attrs;this.context=context; mInflater = LayoutInflater.from(context); init_();}


    /**
     * Reads the XML attributes of R.styleable.PickerView. Constructed without attrs, every value
     * falls back to its default.
     */
    void init_() {


        view = mInflater.inflate(R.layout.layout_pickerview, this, true);

        text = view.findViewById(R.id.text);
        label = view.findViewById(R.id.label);
        left_icon_view = view.findViewById(R.id.left_icon);
        right_icon_view = view.findViewById(R.id.right_icon);
        space = view.findViewById(R.id.space);
        card = view.findViewById(R.id.card);

        // attribute indices within R.styleable.PickerView
        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.PickerView);
        has_label = styledAttrs.getBoolean(R.styleable.PickerView_picker_has_label,false);
        has_right_icon = styledAttrs.getBoolean(R.styleable.PickerView_picker_has_right_icon,false);
        has_left_icon = styledAttrs.getBoolean(R.styleable.PickerView_picker_has_left_icon,false);
        default_text = styledAttrs.getString(R.styleable.PickerView_picker_default_text);
        label_text = styledAttrs.getString(R.styleable.PickerView_picker_label);
        left_icon= styledAttrs.getDrawable(R.styleable.PickerView_picker_left_icon);
        right_icon= styledAttrs.getDrawable(R.styleable.PickerView_picker_right_icon);
        left_use_icon_from_items = styledAttrs.getBoolean(R.styleable.PickerView_picker_left_icon_from_item,false);

        ColorStateList left_icon_tint =styledAttrs.getColorStateList(R.styleable.PickerView_picker_left_tint);
        // hasValue is checked separately so a color filter is applied only when the tint attribute
        // was actually set.
        boolean tint=styledAttrs.hasValue(R.styleable.PickerView_picker_left_tint);
        // Takes priority over picker_left_tint; when true, a fully transparent color is passed as
        // the filter instead.
        boolean left_tint_invisible = styledAttrs.getBoolean(R.styleable.PickerView_picker_left_tint_invisible, false);
        float corner_radius = styledAttrs.getDimension(R.styleable.PickerView_picker_radius,0);
        card.setRadius(corner_radius);
        float elevation = styledAttrs.getDimension(R.styleable.PickerView_picker_elevation,0);
        card.setCardElevation(elevation);


        // -1 means the attribute is absent; any other value goes through Functions.dpToPx and the
        // result becomes the text's maximum width.
        int max_width_dp = styledAttrs.getInt(R.styleable.PickerView_picker_max_text_width,-1);

        text.setText(default_text);
        label.setText(label_text);
        if (max_width_dp>-1)
            text.setMaxWidth((int) Functions.dpToPx(context,max_width_dp));

        label.setVisibility(has_label?VISIBLE:GONE);
        // The spacer follows the label, so no gap is left when the label is hidden.
        space.setVisibility(has_label?VISIBLE:GONE);
        right_icon_view.setVisibility(has_right_icon?VISIBLE:GONE);
        left_icon_view.setVisibility(has_left_icon?VISIBLE:GONE);
        right_icon_view.setImageDrawable(right_icon);
        left_icon_view.setImageDrawable(left_icon);
        if (left_tint_invisible)
            left_icon_view.setColorFilter(Color.argb(0, 255, 255, 255));
        else if (tint && left_icon_tint!=null)
            left_icon_view.setColorFilter(left_icon_tint.getDefaultColor());

        styledAttrs.recycle();
    }


    public void init(String title, final List<Pickerview_item> values, int selected_index,  final BottomPickerActivity.Listener listner)
    {
        // An empty list returns before any state or click handler is set, so the card stays inert
        // and the old values remain.
        if (values.size()==0) return;
        this.values = values;
        // -1 shows empty text; any other index must lie inside values, e.g. 2 in a 3-item list
        // shows values.get(2).value.
        if (selected_index>-1)
            current_value =values.get(selected_index).value;
        this.current_index=selected_index;
        if (selected_index>-1)
            text.setText(values.get(selected_index).value);
        else text.setText("");

        params = new Pickerview_params();
        params.selected_index=selected_index;
        params.items =values;
        params.listener=listner;
        params.title=title;
        // listner_extra refreshes this view's own state after a pick, separately from the caller's
        // listener held in params.listener.
        params.listner_extra = new BottomPickerActivity.Listener() {
            @Override
            public void onItemClick(String value, int index) {
                // Negative indices are ignored, leaving the previous selection in place.
                if (index>-1) {
                    current_value =value;
                    current_index=index;
                    text.setText(value);
                    if (left_use_icon_from_items)
                        left_icon_view.setImageDrawable((values.get(index)).icon);
                    view.requestLayout();
                }
            }
        };

        card.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap reuses the same params object, so its selected_index reflects the
                // latest setValue call.
                BottomPickerActivity.show(context,params);
            }
        });
    }

    public void setValue(int index)
    {
        // -1 clears the text and index without touching params or the left icon, so
        // params.selected_index keeps its old value.
        if (index==-1)
        {
            text.setText("");
            current_value ="";
            current_index=index;
            return;
        }
        // Any other index must be valid for values and needs init to have run, because both params
        // and values are read here.
        params.selected_index=index;
        current_index=index;
        current_value =values.get(index).value;
        if (left_use_icon_from_items)
            left_icon_view.setImageDrawable((values.get(index)).icon);
        text.setText(current_value);
    }
}
