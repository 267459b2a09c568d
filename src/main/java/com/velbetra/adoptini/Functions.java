/*
 * Static helpers used across the app: YouTube video-id extraction, dp and pixel conversion, date
 * text, age text built from a ThreeTen Period, and rough day, month and year counts. The only
 * shared state is app_context, which dateToStringFormatedWithTime reads.
 */
package com.velbetra.adoptini;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;

import com.jakewharton.threetenabp.AndroidThreeTen;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.Period;
import org.threeten.bp.ZoneId;

public class Functions {

    /**
     * Must be assigned elsewhere before dateToStringFormatedWithTime is called, since that method
     * reads the "at" string through it.
     */
    static Context app_context;

    public static class YouTubeHelper{

        static final String  youTubeUrlRegEx = "^(https?)?(://)?(www.)?(m.)?((youtube.com)|(youtu.be))/";
        /**
         * Tried in order: a v= or vi= query parameter, a watch? URL with v= anywhere after it, an
         * embed/, v/ or vi/ path segment, and finally the leading run of letters, digits and
         * hyphens.
         */
        static final String[] videoIdRegex = { "\\?vi?=([^&]*)","watch\\?.*v=([^&]*)", "(?:embed|vi?)/([^/?]*)", "^([A-Za-z0-9\\-]*)"};

        public static String extractVideoIdFromUrl(String url) {

            String youTubeLinkWithoutProtocolAndDomain = youTubeLinkWithoutProtocolAndDomain(url);

            for(String regex : videoIdRegex) {
                Pattern compiledPattern = Pattern.compile(regex);
                Matcher matcher = compiledPattern.matcher(youTubeLinkWithoutProtocolAndDomain);

                if(matcher.find()){
                    return matcher.group(1);
                }
            }

            return null;
        }

        private static String youTubeLinkWithoutProtocolAndDomain(String url) {
            Pattern compiledPattern = Pattern.compile(youTubeUrlRegEx);
            Matcher matcher = compiledPattern.matcher(url);

            if(matcher.find()){
                return url.replace(matcher.group(), "");
            }
            return url;
        }


    }

    /**
     * Requires the URL to contain "v=", because index 1 of the split must exist. The id is the
     * text after the first "v=", cut at the next '&', so "watch?v=abc&t=1" gives "abc".
     */
    public static String getIdFromYoutubeUrl(String url){
        String videoId = url.trim().split("v=")[1];
        // Cut off any further query parameters
        int ampersand = videoId.indexOf('&');
        if (ampersand != -1){
            return videoId.substring(0, ampersand);
        }
        return videoId;
    }

    public static  int randomInt(int min, int max){
        Random r = new Random();
        // Both bounds are inclusive: min 3 and max 5 give nextInt(3), which returns 0 to 2, plus
        // 3, for a result from 3 to 5.
        return r.nextInt((max - min) + 1) + min;
    }

    public static float dpToPx(Context context, float valueInDp) {
        // With no context the value is returned unchanged rather than scaled.
        if (context == null)return valueInDp;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    public static float pxTodp(Context context, float valueInPx) {
        if (context == null)return valueInPx;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Divides by the display density, so 300 px at density 3.0 gives 100.
        return valueInPx / metrics.density;
    }

    public static String emailToUsername(String email){
        if (email == null || email.isEmpty())return "";
        // Returns the text before the first '@', or the whole string when there is none.
        return email.split("@")[0];
    }

    public static void Log(String txt){
        Log.d("debugLog", txt);
    }

    public static void LogError(String txt){
        Log.e("debugLog", txt);
    }

    public static String convertTime(int seconds) {
        if (seconds >= 10) {
            return String.valueOf(seconds);
        } else {
            return "0" + String.valueOf(seconds);
        }
    }

    public static void hideKeyboard(Context context){
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText()) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    public static String dateToString(Date d) {

        Calendar c = Calendar.getInstance();
        c.setTime(d);

        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH) + 1;
        int year = c.get(Calendar.YEAR);

        // Calendar months start at 0, hence the +1; the 5th of March gives "05/03/" followed by
        // the year.
        return add0(day) + "/" + add0(month) + "/" + year;
    }

    public static String add0(int number) {
        if (number > 9) {
            return String.valueOf(number);
        } else {
            return "0" + String.valueOf(number);
        }
    }

    public static String dateToStringFormated(Date d){

        Calendar c = Calendar.getInstance();
        c.setTime(d);

        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);

        // The month is abbreviated in the default locale and the day is unpadded, giving text such
        // as "Mar 5, " followed by the year.
        return new SimpleDateFormat("MMM").format(d.getTime()) + " " + day + ", " + year;
    }

    public static String dateToStringFormatedWithTime(Date d){

        Calendar c = Calendar.getInstance();
        c.setTime(d);

        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);

        String text_at = app_context.getString(R.string.at);

        // Same layout as dateToStringFormatedWithTime's date part, followed by the localized "at"
        // word and a zero-padded 24-hour time.
        return new SimpleDateFormat("MMM").format(d.getTime()) + " " + day + ", " + year + " " + text_at + " " + convertTime(hour) + ":" + convertTime(min);
    }

    /**
     * Truncates the difference to whole days and adds 1, so the same instant gives 1 and a 36-hour
     * gap gives 2; date2 is expected to be the later date.
     */
    public static int daysCount(java.util.Date date1, java.util.Date date2) {

        Long t = date2.getTime() - date1.getTime();

        Long dif = TimeUnit.DAYS.convert(t, TimeUnit.MILLISECONDS);

        return dif.intValue() + 1;
    }

    /**
     * If the conversion throws, for example before ThreeTen's time-zone data is loaded,
     * AndroidThreeTen is initialized with the context and the conversion is retried once.
     */
    static LocalDate datetoLocal(Context context, java.util.Date date){
        LocalDate dt = null;

        try {
            dt = Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
        } catch (Exception e) {
            AndroidThreeTen.init(context);
            dt = Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
        }

        return  dt;
    }

    /**
     * Joins the non-zero years, months and days of the calendar period with ", ". One year and
     * three days gives the years part, then the days part. A zero period, or one where born is
     * after current, gives an empty string because negative parts are skipped.
     */
    public static String getAge(Context ctx, java.util.Date born, java.util.Date current){

        LocalDate start = datetoLocal(ctx, born);
        LocalDate end = datetoLocal(ctx, current);

        Period period = Period.between(start, end) ;

        int age_day = period.getDays();
        int age_month = period.getMonths();
        int age_year = period.getYears();

        String age = "";

        if (age_year > 0){
            age = age_year + " " + ctx.getString(R.string.years);
        }

        if (age_month > 0){
            if (age_year > 0){
                age += ", ";
            }
            age += age_month + " " + ctx.getString(R.string.months);
        }

        if (age_day > 0){
            if (age_year > 0 || age_month > 0){
                age += ", ";
            }
            age += age_day + " " + ctx.getString(R.string.days);
        }

        return age;
    }

    /**
     * Joins the parts with a bare comma so the split can cut them apart, then keeps the first two;
     * years, months and days become years and months.
     */
    public static String getAgeShort(Context ctx, java.util.Date born, java.util.Date current){

        LocalDate start = datetoLocal(ctx, born);
        LocalDate end = datetoLocal(ctx, current);

        Period period = Period.between(start, end) ;

        int age_day = period.getDays();
        int age_month = period.getMonths();
        int age_year = period.getYears();

        String age = "";

        if (age_year > 0){
            age = age_year + " " + ctx.getString(R.string.years);
        }

        if (age_month > 0){
            if (age_year > 0){
                age += ",";
            }
            age += age_month + " " + ctx.getString(R.string.months);
        }

        if (age_day > 0){
            if (age_year > 0 || age_month > 0){
                age += ",";
            }
            age += age_day + " " + ctx.getString(R.string.days);
        }

        // Keep only the two largest units
        String[] splitted = age.split(",");

        if (splitted.length >= 2){
            age = splitted[0] + ", " + splitted[1];
        }

        return age;
    }

    /**
     * Builds the same comma-joined text as getAgeShort but keeps only the first part, the largest
     * non-zero unit.
     */
    public static String getAgeShortest(Context ctx, java.util.Date born, java.util.Date current){

        LocalDate start = datetoLocal(ctx,born);
        LocalDate end = datetoLocal(ctx, current);

        Period period = Period.between(start, end) ;

        int age_day = period.getDays();
        int age_month = period.getMonths();
        int age_year = period.getYears();

        String age = "";

        if (age_year > 0){
            age = age_year + " " + ctx.getString(R.string.years);
        }

        if (age_month > 0){
            if (age_year > 0){
                age += ",";
            }
            age += age_month + " " + ctx.getString(R.string.months);
        }

        if (age_day > 0){
            if (age_year > 0 || age_month > 0){
                age += ",";
            }
            age += age_day + " " + ctx.getString(R.string.days);
        }

        // Keep only the largest unit
        String[] splitted = age.split(",");

        if (splitted.length >= 2){
            age = splitted[0];
        }

        return age;
    }

    public static int CalculateDays(Date pickUpDate, Date returnDate) {

        // Uses the absolute difference, so argument order does not matter, and rounds to the
        // nearest day: 36 hours is 1.5 days, which rounds to 2.
        long diff = Math.abs(pickUpDate.getTime() - returnDate.getTime());
        float days = diff / (1000f * 60f * 60f * 24f);

        return Math.round(days);
    }

    public static int CalculateMonths(Date pickUpDate, Date returnDate) {

        long diff = Math.abs(pickUpDate.getTime() - returnDate.getTime());
        // Treats every month as 30 days, so a 45-day gap is 1.5 months and rounds to 2.
        float monthsf = diff / (1000f * 60f * 60f * 24f * 30f);

        return Math.round(monthsf);
    }

    public static int CalculateYears(Date pickUpDate, Date returnDate) {

        long diff = Math.abs(pickUpDate.getTime() - returnDate.getTime());
        // Treats a year as twelve 30-day months, 360 days, so results drift from calendar years
        // over long spans.
        float yearsf = diff / (1000f * 60f * 60f * 24f * 30f * 12f);

        return Math.round(yearsf);
    }

}
