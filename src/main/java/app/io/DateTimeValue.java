package app.io;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

/**
 * An instant in milliseconds since the epoch, with the chronology (the time zone) it is shown in.
 */
public final class DateTimeValue {

    public final Chronology chronology;
    private final long millis;

    public DateTimeValue(long millis) {
        this(millis, new Chronology(ZoneId.systemDefault()));
    }

    public DateTimeValue(long millis, Chronology chronology) {
        this.millis = millis;
        this.chronology = chronology;
    }

    /**
     * Parses ISO-8601 text with an offset or zone, such as "2017-07-14T02:40:00.000Z", keeping
     * that zone.
     */
    public static DateTimeValue parse(String text) {
        ZonedDateTime dateTime = ZonedDateTime.parse(text, DateTimeFormatter.ISO_DATE_TIME);
        return new DateTimeValue(dateTime.toInstant().toEpochMilli(), new Chronology(dateTime.getZone()));
    }

    public long getMillis() {
        return millis;
    }

    public DateTimeValue minusMinutes(int minutes) {
        return new DateTimeValue(chronology.getDurationField().add(millis, -minutes), chronology);
    }

    /**
     * ISO-8601 in this value's own zone.
     */
    @Override
    public String toString() {
        return DateFormats.ISO.formatter().print(this);
    }

    public static final class Chronology {

        final ZoneId zone;

        Chronology(ZoneId zone) {
            this.zone = zone;
        }

        /**
         * The field in which values are added: minutes.
         */
        public MinutesField getDurationField() {
            return new MinutesField();
        }
    }

    public static final class MinutesField {

        public long add(long instant, int minutes) {
            return instant + TimeUnit.MINUTES.toMillis(minutes);
        }
    }
}
