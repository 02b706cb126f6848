/*
 * Formats epoch-millisecond timestamps as dates with the full month name. The order is
 * day-month-year when the default locale's language is Russian and month-day-year otherwise.
 */
package com.beldario.appid552.preferences;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormatter {

    SimpleDateFormat dateFormat;

    public DateFormatter() {
        String dateFormatString;
        String language = Locale.getDefault().getLanguage();
        if (language.equals("ru")) {
            dateFormatString = "dd MMMM yyyy";
        }
        else {
            dateFormatString = "MMMM dd yyyy";
        }
        dateFormat = new SimpleDateFormat(dateFormatString, Locale.getDefault());
    }

    public String formatDate(long timeEpoch) {
        // DateFormat.format(Object) receives the boxed long as a Number and reads it as
        // milliseconds since the epoch.
        return dateFormat.format(timeEpoch);
    }
}
