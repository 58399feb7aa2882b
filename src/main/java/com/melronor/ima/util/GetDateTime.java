package com.melronor.ima.util;

import com.melronor.ima.ImaApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's date and time texts, all from the device clock.
 */
public class GetDateTime {

    /**
     * The format of the times the app stores, e.g. hceverifiedon.time and Collection.confirmedOn.
     */
    private static final String STORED_FORMAT = "dd-MM-yyyy HH:mm:ss";

    /**
     * Today's date, e.g. "05-03-2024", for the screens' date line.
     */
    public static String currentTime() {
        return ImaApplication.getCurrentTime("dd-MM-yyyy");
    }

    /**
     * Now, e.g. "05-03-2024 14:07:33", in the format stored with a collection.
     */
    public static String currentTimeForCollection() {
        return ImaApplication.getCurrentTime(STORED_FORMAT);
    }

    /**
     * Today's date written out, e.g. "05 Mar 2024", for the settings screen.
     */
    public static String currentTimeFormate() {
        return ImaApplication.getCurrentTime("dd MMM yyyy");
    }

    /**
     * Rewrites a stored time, e.g. "05-03-2024 14:07:33" as "05 Mar 2024 02:07 PM". A null gives
     * "", and a text in another format is returned as it is.
     */
    public static String convertedDateFormate(String storedTime) {
        if (storedTime == null) {
            return "";
        }
        try {
            // A new formatter on each call, since SimpleDateFormat is not thread-safe; Locale.US
            // keeps month names and AM/PM in English.
            Date date = new SimpleDateFormat(STORED_FORMAT, Locale.US).parse(storedTime);
            // hh is the 12-hour clock: 14:07 becomes 02:07 PM and 00:15 becomes 12:15 AM.
            return new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.US).format(date);
        } catch (ParseException e) {
            LogUtils.e("Exception", e.getMessage());
            // Returning the input keeps an unreadable time visible instead of blank.
            return storedTime;
        }
    }
}
