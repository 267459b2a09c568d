/*
 * Card that shows a date picked with a Material date picker, plus an optional label and icons set
 * through XML attributes. init_ applies those attributes at inflation; a caller must then call
 * init with a FragmentManager, which builds a picker limited to now and earlier and opens it on a
 * card tap. Each confirmed choice goes to setValue, which turns the picker's UTC-midnight value
 * into local midnight in current_value, sets picked, shows the formatted day and rebuilds the
 * picker preselected on it.
 */
package CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;

import com.velbetra.adoptini.Functions;
import com.velbetra.adoptini.R;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import tools.Tools;

public class PickerDateView extends FrameLayout {
    private LayoutInflater mInflater;
    View view;
    TextView text,label;
    CardView card;
    Space space;
    CalendarConstraints constraintsBuilder;
    MaterialDatePicker<Long> datePicker;
    /**
     * picked becomes true after the first confirmed choice; until then current_value stays null.
     */
    public boolean picked=false;
    public Long current_value;
    ImageView left_icon_view,right_icon_view;
    boolean has_label,has_left_icon,has_right_icon;
    String default_text,label_text,title;
    Drawable left_icon,right_icon;
    AttributeSet attrs;
    private Context context;
    public PickerDateView(Context context) {
        super(context);
        this.context=context;
        this.mInflater = LayoutInflater.from(context);

        init_();
    }

    public PickerDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.attrs = attrs;
        this.context=context;
        this.mInflater = LayoutInflater.from(context);

        init_();
    }

    public PickerDateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.attrs = attrs;
        this.context=context;
        this.mInflater = LayoutInflater.from(context);

        init_();
    }

    void init_() {

        view = mInflater.inflate(R.layout.layout_pickerdateview, this, true);
        text=view.findViewById(R.id.text);
        label=view.findViewById(R.id.label);
        left_icon_view=view.findViewById(R.id.left_icon);
        right_icon_view=view.findViewById(R.id.right_icon);
        space=view.findViewById(R.id.space);
        card=view.findViewById(R.id.card);
        // Attribute defaults are no label, no icons, zero radius and elevation, and a max text
        // width of -1 meaning no limit.
        TypedArray styledAttrs =getContext().obtainStyledAttributes(attrs, R.styleable.PickerDateView);
        has_label= styledAttrs.getBoolean(R.styleable.PickerDateView_picker_has_label,false);
        has_right_icon= styledAttrs.getBoolean(R.styleable.PickerDateView_picker_has_right_icon,false);
        has_left_icon= styledAttrs.getBoolean(R.styleable.PickerDateView_picker_has_left_icon,false);

        // Unset string attributes come back null, and setText then shows nothing.
        default_text= styledAttrs.getString(R.styleable.PickerDateView_picker_default_text);
        label_text= styledAttrs.getString(R.styleable.PickerDateView_picker_label);
        left_icon= styledAttrs.getDrawable(R.styleable.PickerDateView_picker_left_icon);
        right_icon= styledAttrs.getDrawable(R.styleable.PickerDateView_picker_right_icon);

        float radius=styledAttrs.getDimension(R.styleable.PickerDateView_picker_radius,0f);
        card.setRadius(radius);
        float elevation=styledAttrs.getDimension(R.styleable.PickerDateView_picker_elevation,0f);
        card.setCardElevation(elevation);

        // Given in dp and converted to pixels for the screen density before setMaxWidth.
        int max_text_width= styledAttrs.getInt(R.styleable.PickerDateView_picker_max_text_width,-1);


        //setting elements
        text.setText(default_text);
        label.setText(label_text);
        if(max_text_width>-1){
            int pixels= (int) Functions.dpToPx(context,max_text_width);
            text.setMaxWidth(pixels);

        }
        // The space is tied to the label, so the gap disappears along with it.
        label.setVisibility(has_label?VISIBLE:GONE);
        space.setVisibility(has_label?VISIBLE:GONE);
        left_icon_view.setVisibility(has_left_icon?VISIBLE:GONE);
        left_icon_view.setImageDrawable(left_icon);
        right_icon_view.setVisibility(has_right_icon?VISIBLE:GONE);
        right_icon_view.setImageDrawable(right_icon);
        styledAttrs.recycle();
    }

    /**
     * Must run before the card is tapped; the picker first opens on today, and fm is captured by
     * the click listener for every later show.
     */
    public void init(FragmentManager fm,String title,boolean allow_past) {
        this.title=title;
        // Days after now are disabled in the picker.
        constraintsBuilder =
                new CalendarConstraints.Builder()
                        .setValidator(DateValidatorPointBackward.now())
                        .build();

        datePicker =
                MaterialDatePicker.Builder.datePicker()
                        .setCalendarConstraints(constraintsBuilder)
                        .setSelection(MaterialDatePicker.todayInUtcMilliseconds())
                        .setTitleText(title)
                        .build();
        datePicker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Long>() {
            @Override
            public void onPositiveButtonClick(Long selection) {
                setValue(selection);

            }
        });



        // Reads the datePicker field at tap time, so the picker rebuilt by setValue is the one
        // shown next.
        card.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                datePicker.show(fm, "tag");

            }
        });


    }

    /**
     * Runs from the picker's positive button with the picked day at UTC midnight; current_value
     * holds the same day at local midnight. The picker is rebuilt with the same constraints and
     * title so the next open starts on value.
     */
    public void setValue(Long value) {
        // The picker reports the chosen day as UTC midnight. Reading its fields in UTC keeps that
        // day; reading them in a zone west of UTC would give the day before.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(value);
        Calendar local = Calendar.getInstance();
        // clear zeroes the hour, minute, second and millisecond, so only the year, month and day
        // set next remain.
        local.clear();
        local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        current_value=local.getTimeInMillis();
        String textvalue=formatLong(current_value);


        this.text.setText(textvalue);
        // Set after the text so it marks a value that is already shown.
        picked=true;

        // rebuild the picker so it opens on the chosen date
        datePicker =
                MaterialDatePicker.Builder.datePicker()
                        .setCalendarConstraints(constraintsBuilder)
                        .setSelection(value)
                        .setTitleText(title)
                        .build();
        // Each rebuilt picker needs its own listener, or later confirmations would never reach
        // setValue.
        datePicker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Long>() {
            @Override
            public void onPositiveButtonClick(Long selection) {
                setValue(selection);

            }
        });


    }

    public void setValue(int value) {
    }
    /**
     * Returns the localized today string when Tools.sameday matches the value with the current
     * time; otherwise it returns the day number, a comma, the full month name in the default
     * locale and the year.
     */
    String formatLong(Long long_value) {

        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(long_value);
        int hour= day.get(Calendar.HOUR_OF_DAY);
        int minutes= day.get(Calendar.MINUTE);
        int dayofMonth= day.get(Calendar.DAY_OF_MONTH);
        int month= day.get(Calendar.MONTH);
        int year= day.get(Calendar.YEAR);
        Calendar today_day = Calendar.getInstance();
        String month_name=day.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        String result="";
        String at=context.getString(R.string.at);
        String today=context.getString(R.string.today);
        if(!Tools.sameday(day.getTime(),today_day.getTime())){

            result=  dayofMonth+", "+month_name;
            result=result+" "+year;
        }else{
            result=today;        }




        return result;
    }


}
