/*
 * Card that shows a notice with a title, an optional description and an optional close button, all
 * set from code after inflation. init_ starts it with only the title visible and the card not
 * clickable. setDesc, setClose and setOnClick each reveal or enable their part; setClose(null)
 * hides the button again and setOnClick(null) makes the card unclickable again.
 */
package CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;

import com.velbetra.adoptini.R;
import com.google.android.material.button.MaterialButton;

public class NoticeView extends FrameLayout {
    private LayoutInflater mInflater;
    View view;
    TextView text_title,text_description;
    MaterialButton btn_close;
    CardView card;
    AttributeSet attrs;
    private Context context;
    public NoticeView(Context context) {
        super(context);
        this.mInflater = LayoutInflater.from(context);

        init_();
    }

    public NoticeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.attrs = attrs;
        this.context=context;
        this.mInflater = LayoutInflater.from(context);

        init_();
    }

    public NoticeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.attrs = attrs;
        this.context=context;
        this.mInflater = LayoutInflater.from(context);

        init_();
    }

    /**
     * Runs from each constructor; inflate attaches the layout to this view, and the defaults set
     * here hold until the setters are called.
     */
    void init_() {

        view = mInflater.inflate(R.layout.layout_noticeview, this, true);
        text_title=view.findViewById(R.id.noticeView_text_title);
        text_description=view.findViewById(R.id.noticeView_text_description);
        btn_close=view.findViewById(R.id.noticeView_btn_close);
        card=view.findViewById(R.id.noticeView_card);
        text_title.setVisibility(VISIBLE);
        text_description.setVisibility(GONE);
        btn_close.setVisibility(GONE);
        card.setClickable(false);
        card.setFocusable(false);
        TypedArray styledAttrs =getContext().obtainStyledAttributes(attrs, R.styleable.PickerDateView);
        styledAttrs.recycle();
    }

    public void init(FragmentManager fm,String title,boolean allow_past) {


    }
    /**
     * Title stays visible even when t is empty.
     */
    public void setTitle(String t) {
        this.text_title.setText(t);
        this.text_title.setVisibility(VISIBLE);

    }
    /**
     * The description starts GONE and becomes visible on the first call, even for an empty string.
     */
    public void setDesc(String desc) {
        this.text_description.setText(desc);
        this.text_description.setVisibility(VISIBLE);

    }
    /**
     * A null listener only hides the button; a listener set earlier stays attached to it.
     */
    public void setClose(OnClickListener l) {
        if(l!=null){
            this.btn_close.setVisibility(VISIBLE);
            this.btn_close.setOnClickListener(l);
        }else{
            this.btn_close.setVisibility(GONE);
        }

    }
    /**
     * With null the card stops being clickable, so taps no longer reach a listener set earlier,
     * though that listener is not removed.
     */
    public void setOnClick(OnClickListener l) {
        if(l!=null){
            this.card.setClickable(true);
            this.card.setFocusable(true);

            this.card.setOnClickListener(l);
        }else{
            this.card.setClickable(false);
            this.card.setFocusable(false);
        }

    }

}
