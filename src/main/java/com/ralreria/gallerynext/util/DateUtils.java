package com.ralreria.gallerynext.util;

import android.content.Context;

import java.util.Calendar;

/**
 * The time ranges of the recent moments (today, yesterday, this week, this month), in epoch
 * milliseconds of local time, both ends inclusive, and the names of the older, monthly moments.
 *
 * MomentGroupStrategy names the ranges in the order today, yesterday, this week, this month, a
 * later name overwriting an earlier one, so the ranges do not overlap: this week ends where
 * yesterday starts, and this month ends where this week (or yesterday) starts. A range that would
 * be empty (this week when the week began yesterday or today) has its maximum below its minimum.
 * The minimum of this month is the start of the recent moments: everything before it gets a
 * monthly moment.
 */
public class DateUtils {

    private DateUtils() {
    }

    private static Calendar getStartOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static long getStartOfTomorrow() {
        Calendar calendar = getStartOfToday();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    private static long getStartOfYesterday() {
        Calendar calendar = getStartOfToday();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTimeInMillis();
    }

    private static long getStartOfWeek() {
        Calendar calendar = getStartOfToday();
        int daysIntoWeek = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -daysIntoWeek);
        return calendar.getTimeInMillis();
    }

    private static long getStartOfMonth() {
        Calendar calendar = getStartOfToday();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    public static long getMinimumTodayTime() {
        return getStartOfToday().getTimeInMillis();
    }

    public static long getMaximumTodayTime() {
        return getStartOfTomorrow() - 1;
    }

    public static long getMinimumYesterdayTime() {
        return getStartOfYesterday();
    }

    public static long getMaximumYesterdayTime() {
        return getMinimumTodayTime() - 1;
    }

    public static long getMinimumThisWeekTime() {
        return getStartOfWeek();
    }

    /**
     * The day before yesterday at the latest.
     */
    public static long getMaximumThisWeekTime() {
        return getStartOfYesterday() - 1;
    }

    /**
     * The first of the month, or the start of this week or of yesterday when that lies in the
     * month before.
     */
    public static long getMinimumThisMonthTime() {
        return Math.min(getStartOfMonth(), Math.min(getStartOfWeek(), getStartOfYesterday()));
    }

    /**
     * Up to where this week (or, when the week began yesterday or today, yesterday) begins.
     */
    public static long getMaximumThisMonthTime() {
        return Math.min(getStartOfWeek(), getStartOfYesterday()) - 1;
    }

    /**
     * The name of the moment covering minimum to maximum: the month and year ("March 2014"), or
     * the months and years when the range spans several ("March – April 2014"). It is the same for
     * every time in one month, and differs between months.
     */
    public static String makeMomentNameFromRange(Context context, long minimum, long maximum) {
        long start = Math.min(minimum, maximum);
        long end = Math.max(minimum, maximum);
        int flags = android.text.format.DateUtils.FORMAT_SHOW_DATE
                | android.text.format.DateUtils.FORMAT_NO_MONTH_DAY
                | android.text.format.DateUtils.FORMAT_SHOW_YEAR;

        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(start);
        Calendar last = Calendar.getInstance();
        last.setTimeInMillis(end);
        if (first.get(Calendar.YEAR) == last.get(Calendar.YEAR)
                && first.get(Calendar.MONTH) == last.get(Calendar.MONTH)) {
            return android.text.format.DateUtils.formatDateTime(context, start, flags);
        }
        // formatDateRange treats its end as exclusive.
        return android.text.format.DateUtils.formatDateRange(context, start, end + 1, flags);
    }
}
