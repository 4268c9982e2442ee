/*
 * Builds localized text for dates, clock times, relative departure times and trip duration and
 * distance, extending the library TimeAndDistanceUtils. formatDateTime and formatRelativeTime
 * share isMidnight, formatDatePart and formatTimePart, so under shortFormat a time of exactly
 * 00:00 prints as 24:00 of the previous day. Static fields hold the today, yesterday and tomorrow
 * intervals and two SimpleDateFormats tied to the last locale seen. formatDate refreshes both sets
 * of fields on every call before using them.
 */
package com.ralnobex.utils;

import android.content.Context;

import com.ralnobex.public_transport.lib.base.Exceptions;
import com.ralnobex.public_transport.lib.utils.EqualsUtils;
import com.ralnobex.public_transport.style.CustomHtml;
import com.ralnobex.zilina.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.joda.time.ReadableDateTime;

public class TimeAndDistanceUtils extends com.ralnobex.public_transport.lib.utils.TimeAndDistanceUtils {

    private static SimpleDateFormat dateFormat;
    private static SimpleDateFormat dateFormatAlt;
    private static Locale locale;
    private static Interval todayInterval;
    private static Interval yesterdayInterval;
    private static Interval tomorrowInterval;

    static {
        // The intervals exist from class load, before the first formatDate call.
        initIntervals();
    }

    /**
     * Result reads "<date> <at-word> <time>". With shortFormat and time.getMinuteOfDay() == 0 the time prints
     * as "24:00", and the date part then comes from dateTime.toDateTime().minusDays(1).
     */
    public static String formatDateTime(Context context, ReadableDateTime dateTime, boolean shortFormat, boolean longDayName, boolean relativeDate, boolean omitWeekday) {
        StringBuilder sb = new StringBuilder();
        // Computed once and passed to both parts, so the date moves back a day exactly when the
        // time prints as 24:00. For example, Tuesday 00:00 with shortFormat gives Monday's date
        // and 24:00.
        boolean isMidnight = isMidnight(context, dateTime, shortFormat);
        // longDayName is passed on as formatDate's shortFormat, so true picks the unsuffixed day
        // strings and the dateFormatAlt pattern.
        sb.append(formatDatePart(context, dateTime, longDayName, relativeDate, omitWeekday, isMidnight)).append(" ");
        sb.append(formatTimePart(context, dateTime, shortFormat, isMidnight));
        return sb.toString();

    }

    private static String formatDatePart(Context context, ReadableDateTime dateTime, boolean shortFormat, boolean relativeDate, boolean omitWeekday, boolean isMidnight) {
        if (isMidnight) {
            // Joda DateTime is immutable, so minusDays returns a new value and the caller's
            // dateTime is left unchanged.
            return formatDate(context, dateTime.toDateTime().minusDays(1), shortFormat, relativeDate, omitWeekday);
        } else {
            return formatDate(context, dateTime, shortFormat, relativeDate, omitWeekday);
        }

    }

    /**
     * Values 2–4, 12–14 and 20–23 of dateTime.getHourOfDay() take at_time_long, as do times shown as 24:00;
     * all others take at_time_short.
     */
    private static String formatTimePart(Context context, ReadableDateTime dateTime, boolean shortFormat, boolean isMidnight) {
        StringBuilder sb = new StringBuilder();
        switch (dateTime.getHourOfDay()) {
            case 2:
            case 3:
            case 4:
            case 12:
            case 13:
            case 14:
            case 20:
            case 21:
            case 22:
            case 23:
                sb.append(context.getString(R.string.at_time_long));
                sb.append(" ");
                sb.append(formatTime(context, dateTime, shortFormat));
                return sb.toString();
            default:
                // Hour 0 falls into this default branch, so a shortFormat midnight shown as 24:00
                // still gets at_time_long.
                if (isMidnight) {
                    sb.append(context.getString(R.string.at_time_long));
                    sb.append(" ");
                    sb.append(formatTime(context, dateTime, shortFormat));
                    return sb.toString();
                } else {
                    sb.append(context.getString(R.string.at_time_short));
                    sb.append(" ");
                    sb.append(formatTime(context, dateTime, shortFormat));
                    return sb.toString();
                }
        }
    }

    public static String formatDate(Context context, ReadableDateTime time, boolean shortFormat, boolean relativeFormat, boolean omitWeekday) {
        // Both refreshes run on every call, so the relative labels follow the current day and the
        // formats follow the Context's current locale.
        initIntervals();
        updateDateFormats(context);
        // Interval.contains includes the start and excludes the end, so tomorrow's 00:00 counts as
        // tomorrow, not today. A match returns the label alone, with no date digits.
        if (relativeFormat) {
            if (todayInterval.contains(time)) {
                return context.getString(R.string.today);
            }
            if (yesterdayInterval.contains(time)) {
                return context.getString(R.string.yesterday);
            }
            if (tomorrowInterval.contains(time)) {
                return context.getString(R.string.tomorrow);
            }
        }

        String dayPart = "";
        // omitWeekday true picks the on_<day> strings and false the plain day names, so dayPart is
        // never empty. A time.getDayOfWeek() outside 1–7 throws.
        if (omitWeekday) {
            // Joda numbers days ISO-style, 1 for Monday through 7 for Sunday. Here shortFormat
            // true selects the unsuffixed string and false selects the _short one.
            switch (time.getDayOfWeek()) {
                case 1:
                    dayPart = shortFormat ? context.getString(R.string.on_monday) : context.getString(R.string.on_monday_short);
                    break;
                case 2:
                    dayPart = shortFormat ? context.getString(R.string.on_tuesday) : context.getString(R.string.on_tuesday_short);
                    break;
                case 3:
                    dayPart = shortFormat ? context.getString(R.string.on_wednesday) : context.getString(R.string.on_wednesday_short);
                    break;
                case 4:
                    dayPart = shortFormat ? context.getString(R.string.on_thursday) : context.getString(R.string.on_thursday_short);
                    break;
                case 5:
                    dayPart = shortFormat ? context.getString(R.string.on_friday) : context.getString(R.string.on_friday_short);
                    break;
                case 6:
                    dayPart = shortFormat ? context.getString(R.string.on_saturday) : context.getString(R.string.on_saturday_short);
                    break;
                case 7:
                    dayPart = shortFormat ? context.getString(R.string.on_sunday) : context.getString(R.string.on_sunday_short);
                    break;
                default:
                    throw new Exceptions.NotImplementedException();
            }
        } else {
            switch (time.getDayOfWeek()) {
                case 1:
                    dayPart = shortFormat ? context.getString(R.string.monday) : context.getString(R.string.monday_short);
                    break;
                case 2:
                    dayPart = shortFormat ? context.getString(R.string.tuesday) : context.getString(R.string.tuesday_short);
                    break;
                case 3:
                    dayPart = shortFormat ? context.getString(R.string.wednesday) : context.getString(R.string.wednesday_short);
                    break;
                case 4:
                    dayPart = shortFormat ? context.getString(R.string.thursday) : context.getString(R.string.thursday_short);
                    break;
                case 5:
                    dayPart = shortFormat ? context.getString(R.string.friday) : context.getString(R.string.friday_short);
                    break;
                case 6:
                    dayPart = shortFormat ? context.getString(R.string.saturday) : context.getString(R.string.saturday_short);
                    break;
                case 7:
                    dayPart = shortFormat ? context.getString(R.string.sunday) : context.getString(R.string.sunday_short);
                    break;
                default:
                    throw new Exceptions.NotImplementedException();
            }
        }

        SimpleDateFormat dateFormat = shortFormat ? dateFormatAlt : TimeAndDistanceUtils.dateFormat;
        // Building a LocalDate from year, month and day drops the time and zone before formatting.
        // With the pattern "d.M.", a Wednesday 5 March prints as the day string, a space, then
        // "5.3.".
        return (dayPart.length() > 0 ? dayPart + " " : "") + dateFormat.format(new LocalDate(time.getYear(), time.getMonthOfYear(), time.getDayOfMonth()).toDate());

    }

    public static String formatRelativeTime(Context context, ReadableDateTime time, boolean shortFormat, Interval departedInterval) {
        // Seconds and millis are cleared only on now. So a target of 10:30:45 seen at 10:00:20
        // counts 30 minutes, and getStandardMinutes truncates any remainder.
        DateTime now = new DateTime()
                .withSecondOfMinute(0)
                .withMillisOfSecond(0);
        long diff = new Duration(now, time).getStandardMinutes();

        // Only the next six hours get "in ..." text; past times and times 360 minutes or more
        // ahead go to the absolute date-and-time branch. For example, 135 minutes gives 2
        // hour_abbrev 15 minute_abbrev, and 120 gives 2 hour_abbrev.
        if (diff >= 0 && diff < 360) {
            if (diff < 60) {
                return context.getString(R.string.in_time) + "  " + diff + " " + context.getString(R.string.minute_abbrev);
            } else {
                long remainder = diff % 60;
                if (remainder == 0) {
                    return context.getString(R.string.in_time) + "  " + (diff / 60) + " " + context.getString(R.string.hour_abbrev);
                } else {
                    return context.getString(R.string.in_time) + "  " + (diff / 60) + " " + context.getString(R.string.hour_abbrev) + " " + remainder + " " + context.getString(R.string.minute_abbrev);
                }
            }
        } else {
            StringBuilder sb = new StringBuilder();
            boolean isMidnight = isMidnight(context, time, shortFormat);
            // Here the day names use the _short strings, relative labels are on, and the on_<day>
            // forms are chosen.
            String dateStr = formatDatePart(context, time, false, true, true, isMidnight);

            // The date part is colored red_2 through CustomHtml.colorize only when
            // departedInterval is non-null and does not contain the time. A null interval leaves
            // the date plain.
            if (departedInterval != null && !departedInterval.contains(time)) {
                sb.append(CustomHtml.colorize(dateStr, context.getResources().getColor(R.color.red_2)));
            } else {
                sb.append(dateStr);
            }

            sb.append(" ");
            sb.append(formatTimePart(context, time, shortFormat, isMidnight));
            return sb.toString();
        }
    }

    public static String formatTime(Context context, ReadableDateTime time, boolean shortFormat) {
        return formatTimeHhmm(context, time, shortFormat, false);
    }

    public static String formatTimeHhmm(Context context, ReadableDateTime time, boolean shortFormat, boolean padHour) {
        if (isMidnight(context, time, shortFormat)) {
            return "24:00";
        } else {
            // "H:mm" prints the hour without a leading zero, for example 9:05.
            String timeStr = time.toString("H:mm");
            if (padHour && time.getHourOfDay() < 10) {
                // U+2007 is a figure space as wide as a digit, so single-digit hours line up with
                // two-digit hours in columns.
                return "\u2007" + timeStr;
            } else {
                return timeStr;
            }
        }
    }

    public static String formatDurationAndDistance(Context context, int durationS, int distM) {
        StringBuilder sb = new StringBuilder();
        // Seconds round to the nearest minute: 89 s gives 1 and 90 s gives 2. 3725 s gives 62,
        // which prints as 1 hour_abbrev 2 minute_abbrev.
        int duration = Math.round(durationS / 60f);
        if (duration < 60) {
            sb.append(duration + " " + context.getString(R.string.minute_abbrev));
        } else {
            int remainder = duration % 60;
            if (remainder == 0) {
                sb.append((duration / 60) + " " + context.getString(R.string.hour_abbrev));
            } else {
                sb.append((duration / 60) + " " + context.getString(R.string.hour_abbrev) + " " + remainder + " " + context.getString(R.string.minute_abbrev));
            }
        }

        sb.append(", ");

        // Rounds up to a tenth of a kilometre: 1234 m gives ceil(12.34) = 13 and then 1.3. 0 m
        // gives 0.0, printed through double-to-string.
        double distance = Math.ceil(distM / 100.0);
        distance = distance / 10;
        sb.append(distance + " " + context.getString(R.string.km_abbrev));

        return sb.toString();
    }

    public static boolean isEarlyTime(Context context, ReadableDateTime dateTime, boolean shortFormat) {
        // True for hours 0 to 9, except a shortFormat 00:00 that prints as 24:00.
        return !isMidnight(context, dateTime, shortFormat) && dateTime.getHourOfDay() < 10;
    }

    private static boolean isMidnight(Context context, ReadableDateTime time, boolean shortFormat) {
        // Only minute of day 0 counts, with seconds ignored, and only when shortFormat asks for
        // the 24:00 form.
        return shortFormat && time.getMinuteOfDay() == 0;
    }

    private static void initIntervals() {
        // Today runs from local midnight to the next midnight in the default time zone, and
        // yesterday and tomorrow are the days on either side.
        DateMidnight today = new DateMidnight();
        if (!EqualsUtils.objectsEqual(todayInterval, today)) {
            todayInterval = new Interval(today, today.plusDays(1));
            yesterdayInterval = new Interval(today.minusDays(1), today);
            tomorrowInterval = new Interval(today.plusDays(1), today.plusDays(2));
        }
    }

    private static void updateDateFormats(Context context) {
        Locale currentLocale = context.getResources().getConfiguration().locale;
        if (currentLocale == null) {
            currentLocale = Locale.getDefault();
            if (currentLocale == null) {
                currentLocale = Locale.ENGLISH;
            }
        }

        // The formats are rebuilt only when the resolved locale differs from the stored one, and
        // both use the pattern "d.M.".
        if (!EqualsUtils.objectsEqual(locale, currentLocale)) {
            synchronized (TimeAndDistanceUtils.class) {
                locale = currentLocale;
                dateFormat = new SimpleDateFormat("d.M.");
                dateFormatAlt = new SimpleDateFormat("d.M.");
            }
        }
    }

}
