package app.io;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * ISO-8601 printing, such as "2017-07-14T04:40:00.000+02:00", in a given zone or in the value's
 * own.
 */
public final class DateFormats {

    public static final DateFormats ISO = new DateFormats(null);

    private static final DateTimeFormatter PATTERN = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    /**
     * Null prints each value in its own zone.
     */
    private final TimeZones zone;

    private DateFormats(TimeZones zone) {
        this.zone = zone;
    }

    public DateFormats formatter() {
        return this;
    }

    public DateFormats utcFormatter() {
        return withZone(TimeZones.UTC);
    }

    public DateFormats withZone(TimeZones zone) {
        return new DateFormats(zone);
    }

    public String print(DateTimeValue value) {
        ZoneId zoneId = zone != null ? zone.zone : value.chronology.zone;
        return PATTERN.format(Instant.ofEpochMilli(value.getMillis()).atZone(zoneId));
    }
}
