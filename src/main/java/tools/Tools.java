package tools;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;

import com.velbetra.adoptini.Functions;
import com.velbetra.adoptini.R;
import com.velbetra.adoptini.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.osmdroid.util.GeoPoint;

/**
 * Static helpers shared by the screens, adapters and views.
 */
public class Tools {

    /**
     * Tried in order: the server's time stamps, then the dates the app builds itself. Both are read
     * in the device's time zone.
     */
    static final String[] date_formats = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    public static int DpToPx(Context context, int dp) {
        return (int) Functions.dpToPx(context, dp);
    }

    public static void SetThemeDialog(Activity activity) {
        activity.setTheme(Settings.getThemeDialog());
    }

    /**
     * The full-screen dialog style that matches Settings.getTheme.
     */
    public static int getThemeDialogFull() {
        if (Settings.getTheme() == R.style.MainThemeDark) {
            return R.style.DialogThemeFullDark;
        }
        return R.style.DialogThemeFull;
    }

    /**
     * "1500.0" gives "1,500" (grouping follows the default locale).
     */
    public static String formatMoney(String money) {
        return new DecimalFormat("#,###.##").format(Double.parseDouble(money));
    }

    /**
     * Never null: a missing or unreadable date gives the current time.
     */
    public static Date tryParseDate(String date) {
        for (int i = 0; i < date_formats.length; i++) {
            try {
                return new SimpleDateFormat(date_formats[i], Locale.US).parse(date);
            } catch (Exception e) {
            }
        }
        return new Date();
    }

    public static boolean sameday(Date date1, Date date2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * "Today" on the current day, otherwise "<day> <month name>". The year is added when show_year
     * is set or the date is in another year.
     */
    static String day_text(Context context, Date d, boolean show_year) {
        if (sameday(d, new Date())) {
            return context.getString(R.string.today);
        }
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        String text = c.get(Calendar.DAY_OF_MONTH) + " " + c.getDisplayName(Calendar.MONTH, Calendar.LONG, context.getResources().getConfiguration().locale);
        if (show_year || c.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
            text += " " + c.get(Calendar.YEAR);
        }
        return text;
    }

    /**
     * "HH:mm", e.g. "09:05".
     */
    static String hour_text(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return Functions.convertTime(c.get(Calendar.HOUR_OF_DAY)) + ":" + Functions.convertTime(c.get(Calendar.MINUTE));
    }

    public static String formated_date(Context context, String date) {
        return formated_date(context, date, false, true);
    }

    /**
     * For example "Today at 14:05" or "5 March 2021". show_time adds " at HH:mm".
     */
    public static String formated_date(Context context, String date, boolean show_year, boolean show_time) {
        Date d = tryParseDate(date);
        String text = day_text(context, d, show_year);
        if (show_time) {
            text += " " + context.getString(R.string.at) + " " + hour_text(d);
        }
        return text;
    }

    /**
     * Chat list: the hour for today, otherwise the day.
     */
    public static String formated_date_messaging(Context context, String time) {
        Date d = tryParseDate(time);
        if (sameday(d, new Date())) {
            return hour_text(d);
        }
        return day_text(context, d, false);
    }

    /**
     * Notifications: "Today at HH:mm" for today, otherwise how long ago in its largest unit, e.g.
     * "3 days".
     */
    public static String formated_date_notifs(Context context, String time) {
        Date d = tryParseDate(time);
        if (sameday(d, new Date())) {
            return formated_date(context, time);
        }
        return Functions.getAgeShortest(context, d, new Date());
    }

    /**
     * Chat bubbles. A message not yet on the server has no time, so its localTime is used.
     */
    public static String formated_time_chat(Context context, String time, Date localTime) {
        Date d = localTime != null ? localTime : tryParseDate(time);
        if (sameday(d, new Date())) {
            return hour_text(d);
        }
        return day_text(context, d, false) + " " + context.getString(R.string.at) + " " + hour_text(d);
    }

    /**
     * Resolves a theme attribute such as R.attr.colorText_primary to a colour.
     */
    public static int getColorFromAttr(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    public static int get_resource_color(Context context, int attr) {
        return getColorFromAttr(context, attr);
    }

    /**
     * User.status "active" or "busy"; any other value shows as away.
     */
    public static int getStatusColor(Context context, String status) {
        if ("active".equals(status)) {
            return context.getResources().getColor(R.color.colorStatusActive);
        }
        if ("busy".equals(status)) {
            return context.getResources().getColor(R.color.colorStatusBusy);
        }
        return context.getResources().getColor(R.color.colorStatusAway);
    }

    /**
     * "lat,lon", as NewPostActivity writes it.
     */
    public static GeoPoint parse_location(String location) {
        String[] parts = location.split(",");
        return new GeoPoint(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
    }

    public static String randomnumbersstring(int length) {
        Random r = new Random();
        String text = "";
        for (int i = 0; i < length; i++) {
            text += r.nextInt(10);
        }
        return text;
    }

    public static String readRawFile(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
        StringBuilder text = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            text.append(line).append("\n");
        }
        reader.close();
        return text.toString();
    }

    public static String stacktraceAsString(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
