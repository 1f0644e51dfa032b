/*
 * Calls DataBucketSostaPlugin through the Cordova host as a page would, then reads the stored
 * sessions back through Sosta's repository methods; each successful action answers with the single
 * result OK onCommit.
 */
package net.velberio.plugins.databucket;

import static org.junit.Assert.*;

import net.velberio.plugins.databucket.model.Sosta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.CordovaHost;

@RunWith(RobolectricTestRunner.class)
public class DataBucketSostaPluginTest {

    /**
     * Builds the exec argument, an array whose only element is the list of sessions:
     * soste("1","2") gives [[{RifVendita 1, Targa T1, DataFine},{RifVendita 2, Targa T2,
     * DataFine}]].
     */
    private static String soste(String... rifs) {
        StringBuilder b = new StringBuilder("[[");
        for (String rif : rifs) {
            // The length passes 2 only after the first object, so commas go between objects.
            b.append(b.length() > 2 ? "," : "").append("{\"RifVendita\":\"").append(rif)
                    .append("\",\"DataFine\":\"/Date(4102444800000+0000)/\",\"Targa\":\"T").append(rif).append("\"}");
        }
        return b.append("]]").toString();
    }

    @Test
    public void setAndRemoveSoste() throws Exception {
        CordovaHost.freshDataBucket();
        CordovaHost host = CordovaHost.start();
        assertEquals("[OK onCommit]", host.call("DataBucketSostaPlugin", "setSoste", soste("1", "2")).toString());
        assertEquals("T2", Sosta.fromRepository(host.activity, "2").targa);
        assertEquals("[OK onCommit]", host.call("DataBucketSostaPlugin", "setSoste", soste("3")).toString());
        assertEquals(1, Sosta.allFromRepository(host.activity).size());
        assertEquals("T3", Sosta.fromRepository(host.activity, "3").targa);
        assertEquals("[OK onCommit]", host.call("DataBucketSostaPlugin", "removeAllSoste", "[]").toString());
        assertTrue(Sosta.allFromRepository(host.activity).isEmpty());
        // A flat array holding a plain object, rather than a list of sessions, gives a result
        // whose status is ERROR.
        assertTrue(host.call("DataBucketSostaPlugin", "setSoste", "[{\"a\":1}]").get(0).startsWith("ERROR"));
    }
}
