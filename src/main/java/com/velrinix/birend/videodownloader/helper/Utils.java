package com.velrinix.birend.videodownloader.helper;

import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    /**
     * Graph API times, e.g. 2015-06-01T12:00:00+0000.
     */
    private static final String GRAPH_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * The toolbar's title view, found among its children by the title it shows; null when there
     * is none.
     */
    public static TextView getActionBarTextView(Toolbar toolbar) {
        if (toolbar == null) {
            return null;
        }
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView && TextUtils.equals(((TextView) child).getText(), toolbar.getTitle())) {
                return (TextView) child;
            }
        }
        return null;
    }

    /**
     * A Graph time as a relative time text such as "2 days ago"; null or an unparseable time
     * gives an empty text.
     */
    public static String getRelativeDate(String time) {
        if (time == null) {
            return "";
        }
        try {
            Date date = new SimpleDateFormat(GRAPH_TIME_FORMAT, Locale.US).parse(time);
            return DateUtils.getRelativeTimeSpanString(date.getTime()).toString();
        } catch (ParseException e) {
            return "";
        }
    }
}
