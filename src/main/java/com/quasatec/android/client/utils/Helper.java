package com.quasatec.android.client.utils;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Helper {

    /**
     * Durations are in seconds. SECONDS, MINUTES and HOURS are counts, not durations: 60, 60 and
     * 24.
     */
    public static final long ONE_SECOND = 1;
    public static final long SECONDS = 60;

    public static final long ONE_MINUTE = ONE_SECOND * 60;
    public static final long MINUTES = SECONDS;

    public static final long ONE_HOUR = ONE_MINUTE * 60;
    public static final long HOURS = 24;

    /**
     * 86,400 seconds. Multiply by 1000 when comparing with milliseconds.
     */
    public static final long ONE_DAY = ONE_HOUR * 24;

    /**
     * This class format time that we are used to see in
     * chat clients like whatsapp, telegram, etc.
     */
    public static String formatSmartTime(Date timeStamp) {

        if (timeStamp == null) return "";
        //
        // Today 20:00
        //
        Calendar now = new GregorianCalendar();
        // Midnight at the start of today, in local time.
        Calendar today = new GregorianCalendar(now.get(Calendar.YEAR),
                                                   now.get(Calendar.MONTH),
                                                   now.get(Calendar.DAY_OF_MONTH));

        // Measured from midnight, not from now. Only times today or in the future give no positive
        // delta and show only the time; yesterday at 20:00 gives 4 hours and shows the weekday.
        long delta = today.getTime().getTime() - timeStamp.getTime();

        if (delta <= 0) {

            return (String) DateFormat.format("kk:mm", timeStamp);
        } else if (delta < 7 * ONE_DAY * 1000) {
            //
            // Saturday 20:00
            //
            return (String) DateFormat.format("EEEE kk:mm", timeStamp);
        } else {

            return (String) DateFormat.format("MMMM dd, kk:mm", timeStamp);
        }
    }
}
