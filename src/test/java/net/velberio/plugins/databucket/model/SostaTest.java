/*
 * Exercises Sosta's repository helpers and its server calls against the local ParkingServer, whose
 * sessions 1001 and 1002 belong to card T-100. Each server call reports through a
 * SostaServiceCallback, which the call helper waits on.
 */
package net.velberio.plugins.databucket.model;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.velberio.plugins.sostaservice.SostaServiceCallback;
import net.velberio.plusnetworking.Ambiente;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.joda.time.DateTime;
import parkingserver.ParkingServer;
import testutil.CordovaHost;

@RunWith(RobolectricTestRunner.class)
public class SostaTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Resets the DataBucket singleton and reloads the server's sessions; start() reuses a
        // server that is already running.
        CordovaHost.freshDataBucket();
        ParkingServer.start().reset();
    }

    /** Runs a call and waits for its callback: {result, exception or null}. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object[] call(Consumer<SostaServiceCallback> c) throws InterruptedException {
        // out[0] gets the callback's result and out[1] the exception, which stays null on success;
        // the latch lets this thread wait for a callback that may come from another thread.
        final Object[] out = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        c.accept(new SostaServiceCallback() {
            public void onSuccess(Object r) { out[0] = r; done.countDown(); }
            public void onFailure(Object r, Exception e) { out[0] = r; out[1] = e; done.countDown(); }
        });
        // Fails the test when no callback arrives within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return out;
    }

    private static List<String> rifs(List<Sosta> soste) {
        List<String> r = new ArrayList<>();
        for (Sosta s : soste) r.add(s.rifVendita);
        return r;
    }

    private Object[] aggiorna() throws InterruptedException {
        return call(cb -> new Sosta().aggiornaElencoSosteAttive(ctx, Ambiente.Test, "guid-1", "T-100", cb));
    }

    @Test
    public void repositoryReads() throws Exception {
        long now = System.currentTimeMillis();
        // Session 7 ended a minute ago and session 8 ends in ten minutes; 8 is keyed by RifSosta,
        // lacks DataInizio and gives ambiente in lower case.
        Sosta.saveToRepository(ctx, new JSONArray("[{\"RifVendita\":\"7\",\"DataInizio\":\"/Date(" + (now - 7200000)
                + "+0000)/\",\"DataFine\":\"/Date(" + (now - 60000) + "+0000)/\",\"Importo\":1.5},"
                + "{\"RifSosta\":\"8\",\"DataFine\":\"/Date(" + (now + 600000) + "+0000)/\",\"Targa\":\"AB1\",\"Minuti\":30,"
                + "\"Prolungabile\":true,\"CodStallo\":\"S1\",\"ambiente\":\"test\"}]"));
        assertEquals(2, Sosta.allFromRepository(ctx).size());
        // Both are stored, but only 8, whose end is still ahead, counts as active.
        assertEquals(rifs(Sosta.attiveFromRepository(ctx)).toString(), "[8]");
        Sosta s = Sosta.fromRepository(ctx, "8");
        // Compared within 999 ms.
        assertEquals(now + 600000, s.dataFine.getMillis(), 999);
        assertEquals("AB1", s.targa);
        assertEquals(30, s.minuti);
        assertTrue(s.prolungabile);
        assertEquals("S1", s.codiceStallo);
        assertEquals(Ambiente.Test, s.ambiente);
        // A missing DataInizio stays null.
        assertNull(s.dataInizio);
        assertEquals(1.5, Sosta.fromRepository(ctx, "7").importo, 0);
        // An unknown rifVendita gives null.
        assertNull(Sosta.fromRepository(ctx, "9"));
    }

    @Test
    public void aggiornaElencoSosteAttive() throws Exception {
        Object[] r = aggiorna();
        assertNull(r[1]);
        assertEquals("[1001, 1002]", rifs((List<Sosta>) r[0]).toString());
        Sosta s = Sosta.fromRepository(ctx, "1002");
        // The refresh stamps each saved session with the card, account guid and environment passed
        // to it.
        assertEquals("T-100", s.tessera);
        assertEquals("guid-1", s.guidAccount);
        assertEquals(Ambiente.Test, s.ambiente);
        // With the server down, the callback reports an exception along with an empty list.
        ParkingServer.stop();
        r = aggiorna();
        assertNotNull(r[1]);
        assertTrue(((List<Sosta>) r[0]).isEmpty());
    }

    @Test
    public void termina() throws Exception {
        aggiorna();
        final Sosta s = Sosta.fromRepository(ctx, "1002");
        Object[] r = call(cb -> s.termina(ctx, cb));
        assertNull(r[1]);
        assertSame(s, r[0]);
        // termina hands back the same object and deletes 1002 from the repository.
        assertEquals("[1001]", rifs(Sosta.allFromRepository(ctx)).toString());
        // Each of these calls fails: 1002 a second time, the same object renamed 1001, and the
        // unknown 9999; the stored list stays [1001].
        assertNotNull(call(cb -> s.termina(ctx, cb))[1]);
        s.rifVendita = "1001";
        assertNotNull(call(cb -> s.termina(ctx, cb))[1]);
        final Sosta ignota = Sosta.fromRepository(ctx, "1001");
        ignota.rifVendita = "9999";
        assertNotNull(call(cb -> ignota.termina(ctx, cb))[1]);
        assertEquals("[1001]", rifs(Sosta.allFromRepository(ctx)).toString());
    }

    @Test
    public void prolunga() throws Exception {
        aggiorna();
        final Sosta s = Sosta.fromRepository(ctx, "1001");
        // Extends 1001 by 30 minutes; the returned Sosta and the stored one both get the new end,
        // within 999 ms.
        final DateTime fine = new DateTime(s.dataFine.getMillis() + 30 * 60000);
        Object[] r = call(cb -> s.prolunga(ctx, fine, cb));
        assertNull(r[1]);
        assertEquals(fine.getMillis(), ((Sosta) r[0]).dataFine.getMillis(), 999);
        assertEquals(fine.getMillis(), Sosta.fromRepository(ctx, "1001").dataFine.getMillis(), 999);
    }
}
