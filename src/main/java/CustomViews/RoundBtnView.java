/*
 * A rounded card button with a text label and an optional tinted icon, set up entirely from
 * R.styleable.RoundBtnView attributes at construction. Taps are routed to the inner card through
 * setOnClick, and setText changes the label later.
 */
package CustomViews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.velbetra.adoptini.R;

public class RoundBtnView extends FrameLayout {
    private LayoutInflater mInflater;
    private Context context;
    View view;
    AttributeSet attrs;

    CardView card ;
    LinearLayout panel ;
    TextView text ;
    ImageView icon;

    public RoundBtnView(Context context) {  super(context); mInflater = LayoutInflater.from(context); init_();}
    public RoundBtnView(Context context, AttributeSet attrs) {  super(context, attrs);this.attrs=attrs;this.context=context; mInflater = LayoutInflater.from(context); init_();}
    public RoundBtnView(Context context, AttributeSet attrs, int defStyleAttr)
    {  super(context, attrs, defStyleAttr);this.attrs=attrs;this.context=context; mInflater = LayoutInflater.from(context); init_();}


    /**
     * Reads the XML attributes of R.styleable.RoundBtnView.
     */
    void init_() {


        view = mInflater.inflate(R.layout.btn_round, this, true);

        text = view.findViewById(R.id.text);

        card = view.findViewById(R.id.card);
        panel = view.findViewById(R.id.panel);
        icon = view.findViewById(R.id.icon);


        // attribute indices within R.styleable.RoundBtnView
        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.RoundBtnView);
        String label_text = styledAttrs.getString(R.styleable.RoundBtnView_round_text);
        ColorStateList text_color = styledAttrs.getColorStateList(R.styleable.RoundBtnView_round_text_color);
        ColorStateList background_color= styledAttrs.getColorStateList(R.styleable.RoundBtnView_round_background);
        // Zero means the attribute is absent; radius and minimum width are applied only when
        // positive, otherwise the layout's own values stay.
        float min_width = styledAttrs.getDimension(R.styleable.RoundBtnView_round_min_width,0);
        float Round_radius = styledAttrs.getDimension(R.styleable.RoundBtnView_round_radius,0);

        ColorStateList icon_color= styledAttrs.getColorStateList(R.styleable.RoundBtnView_round_icon_tint);

        boolean has_icon = styledAttrs.getBoolean(R.styleable.RoundBtnView_round_has_icon, false);
        Drawable icon_sourse = styledAttrs.getDrawable(R.styleable.RoundBtnView_round_icon);




        text.setText(label_text);


        // Without a text color attribute the layout's color stays.
        if (text_color != null)
            text.setTextColor(text_color);

        if (has_icon)
        {
            icon.setVisibility(VISIBLE);
            if (icon_color !=null)
                icon.setColorFilter(icon_color.getDefaultColor());
            else
                icon.setColorFilter(null);
            icon.setImageDrawable(icon_sourse);
        }
        else
        {
            icon.setVisibility(GONE);

        }

        if (Round_radius >0)
        {
            card.setRadius(Round_radius);
        }
        

        if (min_width >0)
        {
            panel.setMinimumWidth((int) min_width);
        }
        
        // Unlike radius and width, the background is applied whether or not the attribute was set.
        card.setCardBackgroundColor(background_color);
        styledAttrs.recycle();
    }

    public void setOnClick(OnClickListener listener)
    {
    // The listener goes on the inner card, which receives the taps, rather than on this
    // FrameLayout.
    card.setOnClickListener(listener);
    }
    public void setText(String text1)
    {
        text.setText(text1);
    }
    public void setValue(int index)
    {

    }


}
