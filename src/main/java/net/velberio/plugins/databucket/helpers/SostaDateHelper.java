/*
 * Converts Joda DateTime values to and from text and serves as the Gson adapter for DateTime.
 * Reading through Gson accepts only the "/Date(millis+offset)/" form, while writing emits
 * DateTime.toString(), an ISO-8601 string, so JSON this adapter writes is not in the form it
 * reads.
 */
package net.velberio.plugins.databucket.helpers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Gson adapter for DateTime, plus static conversion helpers.
 */
public final class SostaDateHelper implements JsonSerializer<DateTime>, JsonDeserializer<DateTime> {

    public static DateTime parseISO8601(final String input) {
        return DateTime.parse(input);
    }

    /**
     * Legge una data nel formato "/Date(millis+offset)/"
     */
    public static DateTime parseMVCJSONDate(final String mvcjsonDate) {
        // Takes the digits between "(" and the first "+", e.g. "/Date(1500000000000+0200)/" gives
        // 1500000000000; the offset is dropped, and text without "+" makes substring throw.
        String jsonSubstring = mvcjsonDate.substring(mvcjsonDate.indexOf("(") + 1, mvcjsonDate.indexOf("+"));
        long milliseconds = Long.parseLong(jsonSubstring);
        // The instant is placed in the JVM's default time zone.
        return new DateTime(milliseconds);
    }

    public static String toISO8601(final DateTime input, DateTimeZone tz) {
        return ISODateTimeFormat.dateTime().withZone(tz).print(input);
    }

    public static String toISO8601(final DateTime input) {
        return ISODateTimeFormat.dateTime().withZoneUTC().print(input);
    }

    @Override
    public DateTime deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
        return SostaDateHelper.parseMVCJSONDate(json.getAsJsonPrimitive().getAsString());
    }

    @Override
    public JsonElement serialize(final DateTime src, final Type typeOfSrc, final JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }
}
