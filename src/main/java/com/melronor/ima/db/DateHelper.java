package com.melronor.ima.db;

import java.util.Calendar;

/**
 * Gives a calendar set to now.
 */
public class DateHelper {

    public static Calendar getCalendar() {
        // A fresh Calendar comes back on each call, in the default zone and locale, so callers may
        // change it.
        return Calendar.getInstance();
    }
}
