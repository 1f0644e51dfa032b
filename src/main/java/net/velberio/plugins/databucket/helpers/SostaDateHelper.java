package net.velberio.plugins.databucket.helpers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import app.io.DateFormats;
import app.io.DateTimeValue;
import app.io.TimeZones;

/**
 * Gson adapter for DateTimeValue, plus static conversion helpers.
 */
public final class SostaDateHelper implements JsonSerializer<DateTimeValue>, JsonDeserializer<DateTimeValue> {

    public static DateTimeValue parseISO8601(final String input) {
        return DateTimeValue.parse(input);
    }

    /**
     * Legge una data nel formato "/Date(millis+offset)/"
     */
    public static DateTimeValue parseMVCJSONDate(final String mvcjsonDate) {
        // Takes the digits between "(" and the first "+", so "/Date(1500000000000+0200)/" gives
        // 1500000000000 and the offset is dropped. Input without a "+" after "(" makes substring
        // throw.
        String jsonSubstring = mvcjsonDate.substring(mvcjsonDate.indexOf("(") + 1, mvcjsonDate.indexOf("+"));
        long milliseconds = Long.parseLong(jsonSubstring);
        return new DateTimeValue(milliseconds);
    }

    public static String toISO8601(final DateTimeValue input, TimeZones tz) {
        return DateFormats.ISO.formatter().withZone(tz).print(input);
    }

    public static String toISO8601(final DateTimeValue input) {
        return DateFormats.ISO.utcFormatter().print(input);
    }

    @Override
    public DateTimeValue deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
        // Reading accepts only the "/Date(...)/" form, not ISO-8601 text.
        return SostaDateHelper.parseMVCJSONDate(json.getAsJsonPrimitive().getAsString());
    }

    @Override
    public JsonElement serialize(final DateTimeValue src, final Type typeOfSrc, final JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }
}
