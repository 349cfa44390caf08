package zte.com.cn.cloudnotepad.utils;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import java.text.SimpleDateFormat;

public class DataFormatUtils {
    /**
     * Shows the year for dates of other years and the time for dates of the current year.
     * @param when time in milliseconds
     * @return formatted date
     */
    public static String formatTimeStampString(Context context, long when) {
        Time then = new Time();
        then.set(when);
        Time now = new Time();
        now.setToNow();

        int format_flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_NOON_MIDNIGHT
                | DateUtils.FORMAT_CAP_AMPM;

        if (then.year != now.year) {
            format_flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
        } else {
            format_flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        }
        return DateUtils.formatDateTime(context, when, format_flags);
    }

    /**
     * @param when time in milliseconds
     * @return year and month
     */
    public static String formatYearMonthString(Context context, long when) {
        int format_flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_NOON_MIDNIGHT
               | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_NO_MONTH_DAY
               | DateUtils.FORMAT_SHOW_YEAR;
        return DateUtils.formatDateTime(context, when, format_flags);
    }

    /**
     * @param when time in milliseconds
     * @return date with year and time
     */
    public static String formatYearMonthDayTimeString(Context context, long when) {
        int format_flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_NOON_MIDNIGHT
                | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME;
        return DateUtils.formatDateTime(context, when, format_flags);
    }

    /**
     * @param when time in milliseconds
     * @return date with year, weekday and time
     */
    public static String formatYearMonthDayTimeWeekdayString(Context context, long when) {
        int format_flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_NOON_MIDNIGHT
                | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_SHOW_TIME;
        return DateUtils.formatDateTime(context, when, format_flags);
    }

    /**
     * @param when time in milliseconds
     * @return date with year
     */
    public static String formatYearMonthDayString(Context context, long when) {
        int format_flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_NOON_MIDNIGHT
                | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR;
        return DateUtils.formatDateTime(context, when, format_flags);
    }

    /**
     * @param when time in milliseconds
     * @return date with year and weekday
     */
    public static String formatYearMonthWeekdayString(Context context, long when) {
        int format_flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_NOON_MIDNIGHT
                | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY;
        return DateUtils.formatDateTime(context, when, format_flags);
    }
    /**
     * @param when time in milliseconds
     * @return day of month
     */
    public static String formatDayString(Context context, long when) {
    	SimpleDateFormat formattxt  = new SimpleDateFormat("d");  
    	formattxt.format(when);
    	return formattxt.format(when);
    }

    /**
     * @param when time in milliseconds
     * @return time of day
     */
    public static String formatTimeString(Context context, long when) {
        int format_flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_NOON_MIDNIGHT
                | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_SHOW_TIME;
        return DateUtils.formatDateTime(context, when, format_flags);
    }
    
    public static long getTimeLength(String timeString) {
    	String [] timeStrings = timeString.split(":");
    	Log.d("DataFormatUtils","timeStrings0="+timeStrings[0]);
    	Log.d("DataFormatUtils","timeStrings1="+timeStrings[1]);
    	long time = Integer.parseInt(timeStrings[0])*60+ Integer.parseInt(timeStrings[1]);
		return time;
    	
    }
    /**
     * @param when time in milliseconds
     * @return year
     */
    public static String formatYearString(Context context, long when) {  	
    	SimpleDateFormat formattxt  = new SimpleDateFormat("y");  
    	formattxt.format(when);
    	return formattxt.format(when);
    	
    }
    
    /**
     * @param when time in milliseconds
     * @return month without day and year
     */
    public static String formatMonthString(Context context, long when) {
      
        int format_flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_NOON_MIDNIGHT
                | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_NO_MONTH_DAY
                | DateUtils.FORMAT_NO_YEAR;
        return DateUtils.formatDateTime(context, when, format_flags);
    }
    
}
