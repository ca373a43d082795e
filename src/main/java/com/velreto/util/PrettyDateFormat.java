/*
 * Formats epoch-millisecond times with China-locale patterns, choosing a pattern by how many
 * calendar days back the time lies. It also turns server time texts into how-long-ago phrases.
 * Each formatter is made fresh on every call.
 */
package com.velreto.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts. In a pattern, "##" stands for 今天, 昨天 or 前天.
 */
public class PrettyDateFormat {

    /** {@code recentPattern} for today and the two days before, {@code otherPattern} else. */
    public static String format(long time, String recentPattern, String otherPattern) {
        // The check starts at today's local midnight and steps back one day per word: a time at or
        // after that midnight gets 今天, then the day before gets 昨天, then 前天.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        String[] words = { "今天", "昨天", "前天" };
        for (String word : words) {
            if (time >= day.getTimeInMillis()) {
                // The word is wrapped in single quotes so SimpleDateFormat prints it as literal
                // text rather than reading it as pattern letters.
                return pattern(recentPattern.replace("##", "'" + word + "'")).format(new Date(time));
            }
            day.add(Calendar.DAY_OF_MONTH, -1);
        }
        // Anything earlier than midnight two days back uses otherPattern, while future times count
        // as today.
        return pattern(otherPattern).format(new Date(time));
    }

    public static String format2DateTimeString(long time) {
        return pattern("yyyy-MM-dd HH:mm").format(new Date(time));
    }

    public static String format2Date(long time) {
        return pattern("yyyy-MM-dd").format(new Date(time));
    }

    public static String getDate(Date date) {
        return pattern("yyyy-MM-dd").format(date);
    }

    /** A stamp fit for a file name: digits only. */
    public static String getDate2All(Date date) {
        return pattern("yyyyMMddHHmmss").format(date);
    }

    /**
     * How long before {@code now} the time was, e.g. "5分钟前". The time is epoch seconds or
     * "yyyy-MM-dd HH:mm[:ss]"; one that can't be read comes back as it is.
     */
    public static String getTimeGap(String dateTime, Date now) {
        long time;
        try {
            if (dateTime.matches("\\d+")) {
                // A text of digits only is read as epoch seconds, so 60 becomes 60000 ms.
                time = Long.parseLong(dateTime) * 1000;
            } else {
                // Texts longer than 16 characters (the length of yyyy-MM-dd HH:mm) are parsed with
                // seconds.
                String p = dateTime.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm";
                time = pattern(p).parse(dateTime).getTime();
            }
        } catch (ParseException | RuntimeException e) {
            // A null text also raises a RuntimeException here, so it comes back as null.
            return dateTime;
        }
        // Minutes are whole and rounded toward zero: 150 gives 2小时前 and 3000 gives 2天前, while
        // future times give a negative count and so 刚刚.
        long minutes = (now.getTime() - time) / 60000;
        if (minutes < 1) {
            return "刚刚";
        } else if (minutes < 60) {
            return minutes + "分钟前";
        } else if (minutes < 24 * 60) {
            return minutes / 60 + "小时前";
        } else if (minutes < 30 * 24 * 60) {
            return minutes / (24 * 60) + "天前";
        }
        // From 30 days on, the plain date is shown.
        return format2Date(time);
    }

    private static SimpleDateFormat pattern(String p) {
        return new SimpleDateFormat(p, Locale.CHINA);
    }
}
