/*
 * Sends the parking server's three calls through the inherited networking client: a GET for the
 * active sessions of a card, and two JSON POSTs, one to extend a session to a new end and one to
 * stop it. Both POSTs build their body in the shared post helper, which leaves out DataFine when
 * it is null. Every call is enqueued, so its result reaches the okhttp3 Callback later on another
 * thread. getJsonResponseBody turns a reply into a JSONObject and always closes it. The overridden
 * getters read the base URL, client string and master key from string resources of the main
 * package, and return an empty array of pinning rules.
 */
package net.velberio.plugins.sostaservice;

import android.content.Context;

import java.io.IOException;

import net.velberio.plugins.PlatformUtils.PlatformUtils;
import net.velberio.plugins.baseservice.BaseService;
import net.velberio.plusnetworking.Ambiente;
import net.velberio.plusnetworking.CertificatePinningRule;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls of the parking server: active sessions of a card, extend and stop a session.
 */
public class SostaService extends BaseService {

    /**
     * Content type of the POST bodies; the charset makes okhttp3 encode the JSON text as UTF-8.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public SostaService(Context context, Ambiente ambiente) {
        super(context, ambiente);
    }

    public void fetchSosteAttive(String tessera, Callback callback) {
        send(new Request.Builder().url(urlForResource("SosteAttive", tessera)).get().build(), callback);
    }

    public void extendParkingTime(String tessera, String guidAccount, String dataFine, String vettore, String rifVendita, Callback callback) {
        // The argument order differs from the public signature: post takes dataFine last, so here
        // it comes after rifVendita.
        post(urlForResource("ProlungaSosta"), tessera, guidAccount, vettore, rifVendita, dataFine, callback);
    }

    public void stopParking(String tessera, String guidAccount, String vettore, String rifVendita, Callback callback) {
        // A null dataFine makes putOpt skip the DataFine field, so stopping sends only the four
        // identifying fields.
        post(urlForResource("TerminaSosta"), tessera, guidAccount, vettore, rifVendita, null, callback);
    }

    private void post(String url, String tessera, String guidAccount, String vettore, String rifVendita, String dataFine, Callback callback) {
        JSONObject body = new JSONObject();
        try {
            // With org.json, put with a null value removes the key, so a null tessera, account,
            // vettore or rifVendita is also left out of the body rather than sent as null.
            body.put("Tessera", tessera).put("GuidAccount", guidAccount).put("Vettore", vettore)
                    .put("RifVendita", rifVendita).putOpt("DataFine", dataFine);
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so callers of extendParkingTime and
            // stopParking get it on their own thread, never through the callback.
            throw new IllegalArgumentException(e);
        }
        send(new Request.Builder().url(url).post(RequestBody.create(JSON, body.toString())).build(), callback);
    }

    private void send(Request request, Callback callback) {
        // enqueue returns at once; the callback then runs on an okhttp3 worker thread, not on the
        // caller's thread.
        networking.getHttpClient().newCall(request).enqueue(callback);
    }

    /**
     * The body of a successful answer as a JSONObject; any other answer is an error.
     */
    public static JSONObject getJsonResponseBody(Response response) throws IOException, JSONException {
        try {
            // A non-2xx status becomes an IOException with code and message, for example "HTTP 404
            // Not Found", and the body is not parsed.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + response.message());
            }
            return new JSONObject(response.body().string());
        } finally {
            // Closing in finally releases the response whether the status was rejected, parsing
            // failed or it succeeded; the body cannot be read again afterwards.
            response.close();
        }
    }

    @Override
    public String getBaseUrl() {
        return PlatformUtils.getStringResourceFromMainPackage(context, "sosta_service_url");
    }

    @Override
    public CertificatePinningRule[] getCertificatePinningRules() {
        return new CertificatePinningRule[0];
    }

    @Override
    public String getAppClient() {
        return PlatformUtils.getStringResourceFromMainPackage(context, "sosta_app_client");
    }

    @Override
    public String getMasterKey() {
        return PlatformUtils.getStringResourceFromMainPackage(context, "sosta_master_key");
    }
}
