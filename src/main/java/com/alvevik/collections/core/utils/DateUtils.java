/*
 * Date and time formatting and parsing in the device's locale style, plus a shared log tag and a
 * Firebase Analytics event logger used by the other helpers.
 */
package com.alvevik.collections.core.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateUtils {

    public static String formatDateTime(Context context, Calendar date, boolean showTime) {
        String time = "";
        // A null context or date gives an empty string.
        if (context != null && date != null) {
            if (showTime) {
                java.text.DateFormat timeFmt = android.text.format.DateFormat.getTimeFormat(context);
                if (timeFmt == null) { timeFmt = java.text.DateFormat.getTimeInstance(); }
                time = timeFmt.format(date.getTime());
            }
            java.text.DateFormat dateFmt = android.text.format.DateFormat.getDateFormat(context);
            // The time is appended after a space, so without time the result keeps a trailing
            // space.
            return dateFmt.format(date.getTime()) + " " + time;
        } else {
            return "";
        }
    }

    /**
     * Shared log tag used by the other helpers.
     */
    public static String logTag = "Collections";

    @SuppressLint("SimpleDateFormat")
    public static java.text.DateFormat createTimestampFormat() {
        // A new instance is made on every call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy MM dd HH mm ss");
    }

    public static long parseDateTime(Context context, String value, boolean parseDateTime) {
        try {
            DateFormat fmt = android.text.format.DateFormat.getDateFormat(context);
            if (parseDateTime == false) {
                return fmt.parse(value).getTime();
            }
            else {
                DateFormat tfmt = android.text.format.DateFormat.getTimeFormat(context);
                // Combined pattern is the locale date pattern, a space, then the time pattern;
                // both casts need the locale formats to be SimpleDateFormat.
                String pattern = ((SimpleDateFormat)fmt).toPattern() + " " + ((SimpleDateFormat)tfmt).toPattern();
                SimpleDateFormat combo = new SimpleDateFormat(pattern);
                return combo.parse(value).getTime();
            }
        } catch (ParseException e) {
            Log.w(logTag, "Problem parsing date " + value);
            // A parse failure is logged and returns 0.
            return 0L;
        }
    }

    public static void logAnalyticsEvent(Context context, String eventName, String paramName, String paramValue) {
        Bundle params = new Bundle();
        if (paramName != null) {
            // With a null parameter name the event is logged with an empty bundle.
            params.putString(paramName, paramValue);
        }
        FirebaseAnalytics.getInstance(context).logEvent(eventName, params);
    }

}
