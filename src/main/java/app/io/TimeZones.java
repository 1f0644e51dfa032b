package app.io;

import java.time.ZoneId;
import java.time.ZoneOffset;

/**
 * Time zones that dates are printed in.
 */
public enum TimeZones {
    UTC(ZoneOffset.UTC);

    final ZoneId zone;

    TimeZones(ZoneId zone) {
        this.zone = zone;
    }
}
