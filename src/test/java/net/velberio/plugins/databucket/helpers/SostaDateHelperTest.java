/*
 * Pins SostaDateHelper's reading and writing of ISO-8601 and "/Date(millis+offset)/" strings, and
 * the JSON reading of Sosta that relies on them.
 */
package net.velberio.plugins.databucket.helpers;

import static org.junit.Assert.assertEquals;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import net.velberio.plugins.databucket.model.Sosta;
import net.velberio.plusnetworking.Ambiente;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SostaDateHelperTest {

    @Test
    public void parsesAndPrintsIso8601AndMvcDates() {
        DateTime utc = SostaDateHelper.parseISO8601("2017-07-14T02:40:00.000Z");
        assertEquals(1500000000000L, utc.getMillis());
        // The +0200 suffix doesn't move the instant: the millis in the parentheses are taken as
        // they are.
        assertEquals(1500000000000L, SostaDateHelper.parseMVCJSONDate("/Date(1500000000000+0200)/").getMillis());
        DateTime rome = SostaDateHelper.parseISO8601("2017-07-14T04:40:00+02:00");
        assertEquals(1500000000000L, rome.getMillis());
        // Parsing keeps the string's own +02:00 offset, while toISO8601, with or without an
        // explicit zone, prints the same instant in UTC.
        assertEquals("2017-07-14T04:40:00.000+02:00", rome.toString());
        assertEquals("2017-07-14T02:40:00.000Z", SostaDateHelper.toISO8601(rome));
        assertEquals("2017-07-14T02:40:00.000Z", SostaDateHelper.toISO8601(rome, DateTimeZone.UTC));
        // Fifteen minutes earlier prints as 02:25Z.
        assertEquals("2017-07-14T02:25:00.000Z", SostaDateHelper.toISO8601(rome.minusMinutes(15)));
    }

    @Test
    public void gsonAdapterReadsServerDatesForSosta() throws Exception {
        // The RifSosta key fills rifVendita, and ambiente "TEST" reads as Ambiente.Test.
        Sosta sosta = Sosta.JsonHelpers.fromJsonArray(new JSONArray(
                "[{\"RifSosta\":\"7\",\"DataFine\":\"/Date(1500000000000+0000)/\",\"ambiente\":\"TEST\"}]")).get(0);
        assertEquals("7", sosta.rifVendita);
        assertEquals(1500000000000L, sosta.dataFine.getMillis());
        assertEquals(Ambiente.Test, sosta.ambiente);
    }
}
