package com.cysadex.vm.common;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.cysadex.cp.R;

import java.util.Locale;

/**
 * Formats message dates (milliseconds since the epoch) with the device's own date and time
 * formats, and message lengths and playback positions (seconds).
 */
public class TimeUtils
{
    private final Context mContext;

    public TimeUtils(Context context)
    {
        mContext = context;
    }

    /**
     * The time alone for a date earlier today, as a message list shows it; the date alone for
     * any other day.
     */
    public String dateFromLong(long millis)
    {
        // isToday compares against the current day in the device's time zone.
        if (DateUtils.isToday(millis))
        {
            return timeFromLong(millis);
        }
        return DateFormat.getDateFormat(mContext).format(millis);
    }

    /**
     * The weekday, date and time, for the details screens, e.g. "Tue, Mar 12, 2024 10:30".
     */
    public String dateFromLongWithDay(long millis)
    {
        // The skeleton only names the fields. The locale decides their order and punctuation.
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEMMMdyyyy");
        // The time is appended separately so that it follows the device's 12 or 24 hour setting.
        return DateFormat.format(pattern, millis) + " " + timeFromLong(millis);
    }

    /** The time of day, in the device's 12 or 24 hour format. */
    public String timeFromLong(long millis)
    {
        return DateFormat.getTimeFormat(mContext).format(millis);
    }

    /**
     * A message length for the message list: minutes and seconds ("1:05"), or whole minutes
     * rounded up ("2 min") when the branding rounds voicemail durations.
     */
    public String formatSecondsAsDuration(int seconds)
    {
        if (BrandingUtils.getInstance(mContext).isVoicemailDurationRounded())
        {
            // Rounds up to whole minutes, with at least one. For example, 61 s gives (61 + 59) /
            // 60 = 2 min, and 0 s gives 1 min.
            int minutes = Math.max(1, (seconds + 59) / 60);
            return mContext.getResources().getQuantityString(R.plurals.common_duration_minutes,
                                                             minutes, minutes);
        }
        return formatSecondsAsProgress(seconds);
    }

    /**
     * A playback position or length as the player shows it: "m:ss", or "h:mm:ss" from an hour.
     */
    public String formatSecondsAsProgress(int seconds)
    {
        // For example, 3725 s gives 1:02:05 and 65 s gives 1:05.
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0)
        {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.getDefault(), "%d:%02d", minutes, secs);
    }
}
