package app.io;

import java.text.DateFormat;
import java.util.Date;

import org.joda.time.DateTime;

/**
 * Dates as shown to the user: short date and time in the device's locale and time zone.
 */
public final class UiDateFormat {

    private static final UiDateFormat INSTANCE = new UiDateFormat();

    public static UiDateFormat getInstance() {
        return INSTANCE;
    }

    public String format(DateTime value) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(value.getMillis()));
    }
}
