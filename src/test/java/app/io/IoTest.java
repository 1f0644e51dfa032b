/*
 * Robolectric unit tests for small I/O helpers. They cover a request signer that decrypts a stored
 * secret with a password before signing, and a forwarding okio source that hands reads, timeout
 * and close to its delegate. They also cover a request-body-to-text converter and a resource
 * lookup that goes through a holder's class loader when one is set and otherwise falls back to the
 * system's.
 */
package app.io;

import static org.junit.Assert.*;

import android.util.Base64;

import de.garderel.cordova.plugin.notification.Utils;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.Timeout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IoTest {

    @Test
    public void signsWithTheStoredSecretOnlyWithTheRightPassedSecret() throws Exception {
        // The stored secret is built in the form the signer must accept: AES-CBC ciphertext under
        // the SHA-256 of the password, base64 without wrapping, a dash, then the base64 IV.
        byte[] key = MessageDigest.getInstance("SHA-256").digest("pass".getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[16];
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        String stored = Base64.encodeToString(aes.doFinal("topsecret".getBytes()), Base64.NO_WRAP) + "-" + Base64.encodeToString(iv, Base64.NO_WRAP);
        // The expected signature is HMAC-SHA1 over the message, keyed with the plaintext secret
        // and base64 encoded without line breaks.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("topsecret".getBytes(), "HmacSHA1"));
        String expected = Base64.encodeToString(mac.doFinal("GET /x".getBytes()), Base64.NO_WRAP);

        RequestSigner signer = new RequestSigner("access", stored);
        assertEquals(expected, signer.sign("GET /x", "pass"));
        // A wrong password must give null rather than a signature, and so must a stored value that
        // lacks the dash separator.
        assertNull(signer.sign("GET /x", "wrong"));
        assertNull(new RequestSigner("access", "no-iv-separator").sign("GET /x", "pass"));
    }

    @Test
    public void forwardingSourceForwardsToItsDelegate() throws Exception {
        final Buffer data = new Buffer().writeUtf8("hello");
        final Timeout timeout = new Timeout();
        // A one-element array, so the anonymous source can record the close call from inside.
        final boolean[] closed = {false};
        Source delegate = new Source() {
            public long read(Buffer sink, long byteCount) { return data.read(sink, byteCount); }
            public Timeout timeout() { return timeout; }
            public void close() { closed[0] = true; }
        };
        ForwardingSource source = new ForwardingSource(delegate) { };
        Buffer sink = new Buffer();
        // Reading 3 of the 5 buffered bytes checks that the byte count is passed through to the
        // delegate and the source is not drained.
        assertEquals(3, source.read(sink, 3));
        assertEquals("hel", sink.readUtf8());
        // The timeout must be the delegate's own instance, not a copy.
        assertSame(timeout, source.timeout());
        source.close();
        assertTrue(closed[0]);
    }

    @Test
    public void bodyToStringGivesTheBodyText() {
        assertEquals("{\"a\":1}", Utils.bodyToString(RequestBody.create(MediaType.parse("application/json"), "{\"a\":1}")));
    }

    @Test
    public void resourceActionOpensThroughTheHoldersLoaderOrTheSystems() throws Exception {
        ClassLoaderHolder holder = new ClassLoaderHolder();
        // With no loader set the lookup falls back, so a JDK class file is found and a missing
        // path gives null.
        assertNotNull(new ResourceAction(holder, "java/lang/Object.class").run());
        assertNull(new ResourceAction(holder, "no/such/resource.txt").run());
        // A URLClassLoader with no URLs and a null parent sees only bootstrap resources, so the
        // test-classpath robolectric.properties is missed through it; finding it after the swap
        // shows that the holder's loader is used.
        holder.classLoader = new URLClassLoader(new URL[0], null);
        assertNull(new ResourceAction(holder, "robolectric.properties").run());
        holder.classLoader = getClass().getClassLoader();
        assertNotNull(new ResourceAction(holder, "robolectric.properties").run());
    }
}
