/*
 * Consent text that builds one sentence from an optional prefix, the localized Privacy Policy and
 * Terms of use strings joined by the localized "and", and an optional suffix. The two policy names
 * become bold, primary-colored links that open AboutActivity's privacy or terms screen. An XML
 * flag shows or hides a checkbox whose state getChecked reports. setTitle replaces the built
 * sentence with plain text.
 */
package CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;

import com.velbetra.adoptini.AboutActivity;
import com.velbetra.adoptini.R;
import com.google.android.material.button.MaterialButton;

public class PrivacyView  extends FrameLayout {

    private LayoutInflater mInflater;
    private Context context;
    View view;
    AttributeSet attrs;
    CardView card;
    TextView text_title,text_description ;
    /**
     * Named like its type; getChecked reads its state.
     */
    CheckBox CheckBox;
    MaterialButton btn_close;

    public PrivacyView(Context context) {  super(context);this.context=context; mInflater = LayoutInflater.from(context); init_();

    }
    public PrivacyView(Context context, AttributeSet attrs) {  super(context, attrs);this.attrs=attrs;this.context=context;  mInflater = LayoutInflater.from(context); init_();}
    public PrivacyView(Context context, AttributeSet attrs, int defStyleAttr)
    {  super(context, attrs, defStyleAttr);this.attrs=attrs;this.context=context; mInflater = LayoutInflater.from(context); init_();}



    void init_() {
        view = mInflater.inflate(R.layout.layout_privacy_terms, this, true);

        text_title = view.findViewById(R.id.text_title);


        CheckBox = view.findViewById(R.id.CheckBox);
        card = view.findViewById(R.id.noticeView_card);


        text_title.setVisibility(VISIBLE);
        // attribute indices within R.styleable.PrivacyView
        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.PrivacyView);
        String text_privacy = styledAttrs.getString(R.styleable.PrivacyView_privacy_text);
        String text_suffix = styledAttrs.getString(R.styleable.PrivacyView_privacy_text_suffix);
        boolean with_checkBox = styledAttrs.getBoolean(R.styleable.PrivacyView_privacy_with_checkbox,false);
        if (with_checkBox)
            CheckBox.setVisibility(VISIBLE);
        else CheckBox.setVisibility(GONE);

        // Missing attributes become empty strings so "null" never appears in the sentence; an
        // empty prefix still leaves a leading space.
        String title_prefix = text_privacy==null?"":text_privacy;
        String text_pro_note = text_suffix==null?"": text_suffix;


        ClickableSpan Pricacy_span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AboutActivity.open_privacy(context);
            }};
        ClickableSpan Terms_span = new ClickableSpan() {
            @Override

            public void onClick(View widget) {
                AboutActivity.open_terms(context);
            }};



        String Privacy_Policy=context.getString(R.string.Privacy_Policy);
        String Terms_of_use=context.getString(R.string.Terms_of_use);
        String and = context.getString(R.string.and);
        // With prefix P and suffix S the result is "P <policy> <and> <terms> S", each part
        // separated by one space.
        text_privacy = title_prefix+" "+Privacy_Policy+" "+and+" "+Terms_of_use+" "+text_pro_note;

        SpannableString spanText
                = new SpannableString(text_privacy);

        // indexOf takes the first occurrence in the whole sentence, prefix included.
        int start_Privacy_Policy =text_privacy.indexOf (Privacy_Policy );
        // The end offset is exclusive; SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing over
        // text inserted at its edges.
        int end_Privacy_Policy = start_Privacy_Policy+ Privacy_Policy.length();
        spanText.setSpan(Pricacy_span, start_Privacy_Policy, end_Privacy_Policy,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), start_Privacy_Policy, end_Privacy_Policy,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new StyleSpan(Typeface.BOLD), start_Privacy_Policy, end_Privacy_Policy,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int start_Terms_of_use =text_privacy.indexOf (Terms_of_use );
        int end_Terms_of_use = start_Terms_of_use+ Terms_of_use.length();
        spanText.setSpan(Terms_span, start_Terms_of_use, end_Terms_of_use,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), start_Terms_of_use, end_Terms_of_use,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new StyleSpan(Typeface.BOLD), start_Terms_of_use, end_Terms_of_use,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);



        text_title.setText(spanText);
        // Without LinkMovementMethod, taps on the ClickableSpans would not reach their onClick.
        text_title.setMovementMethod(LinkMovementMethod.getInstance());


        styledAttrs.recycle();
    }

    public boolean getChecked()
    {
        return CheckBox.isChecked();
    }

    public void   init(FragmentManager fm,String title,boolean with_pro)
    {

    }

    /**
     * Plain text replaces the span-built sentence, so the policy links are gone after this call.
     */
    public void setTitle(String title)
    {
        text_title.setText(title);
        text_title.setVisibility(VISIBLE);
    }



}
