/*
 * Builds one okhttp3 client per instance in the constructor and hands out that same client on
 * every call. Certificate pins come from the given rules. An interceptor stamps the client string
 * and the master key onto every outgoing request as the X-Client and X-Master-Key headers, so
 * callers never set them themselves.
 */
package net.velberio.plusnetworking;

import java.io.IOException;

import okhttp3.CertificatePinner;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * The HTTP layer of the services: an okhttp3 client pinned to the given rules that sends the
 * client string and the master key with each request.
 */
public final class PlusNetworking {

    private static final String HEADER_CLIENT = "X-Client";
    private static final String HEADER_MASTER_KEY = "X-Master-Key";

    private final Ambiente ambiente;
    private final OkHttpClient httpClient;

    public PlusNetworking(final String masterKey, final String client, final Ambiente ambiente, final CertificatePinningRule[] rules) {
        this.ambiente = ambiente;
        CertificatePinner.Builder pinner = new CertificatePinner.Builder();
        // A null rules array is treated like an empty one and gives a pinner with no pins.
        if (rules != null) {
            for (CertificatePinningRule rule : rules) {
                pinner.add(rule.getHostname(), rule.getPins());
            }
        }
        httpClient = new OkHttpClient.Builder()
                .certificatePinner(pinner.build())
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(final Chain chain) throws IOException {
                        // header replaces any existing value of the same name rather than adding a
                        // second one, so a request never carries two client or key headers.
                        return chain.proceed(chain.request().newBuilder()
                                .header(HEADER_CLIENT, client)
                                .header(HEADER_MASTER_KEY, masterKey)
                                .build());
                    }
                })
                .build();
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }
}
