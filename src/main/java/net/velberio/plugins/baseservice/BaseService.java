/*
 * Base class for network services. The constructor stores the context and environment, asks the
 * subclass for pinning rules, a client name and a master key, and builds the PlusNetworking
 * instance that subclasses use. The client string is the app client joined by ';' to the version
 * name, which is read by reflection from the app's BuildConfig. urlForResource joins path segments
 * onto the subclass's base URL, and logCertificateSignature is a background diagnostic helper.
 */
package net.velberio.plugins.baseservice;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import java.lang.reflect.Field;

import net.velberio.plusnetworking.Ambiente;
import net.velberio.plusnetworking.CertificatePinningRule;
import net.velberio.plusnetworking.PlusNetworking;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import app.io.ResourceErrorReporter;

public abstract class BaseService {

    protected Context context;
    protected PlusNetworking networking;
    protected Ambiente ambiente;

    private BaseService() {

    }

    /**
     * The abstract getters run inside this constructor, before any subclass field initializers, so
     * implementations must not rely on subclass instance fields. context is assigned first because
     * getVersionName needs it. If the version lookup fails, the client string ends in a bare ';'.
     */
    public BaseService(Context context, Ambiente ambiente) {
        this.context = context;
        this.ambiente = ambiente;
        CertificatePinningRule[] pinningRules = getCertificatePinningRules();
        String client = getAppClient() + ";" + getVersionName();
        networking = new PlusNetworking(getMasterKey(), client, ambiente, pinningRules);
    }

    /**
     * Reads the static VERSION_NAME field of <package>.BuildConfig by reflection. A missing class
     * or field is reported and rethrown into the outer catch, so any failure yields an empty
     * string rather than an exception.
     */
    protected String getVersionName() {
        String version = "";
        try {
            String path = context.getPackageName() + ".BuildConfig";
            Class<?> buildConfig;
            try {
                buildConfig = Class.forName(path);
            } catch (ClassNotFoundException e) {
                ResourceErrorReporter.reportMissingClass("net.velberio.plugins.baseservice.BaseService", path);
                throw e;
            }
            Field versionName;
            try {
                versionName = buildConfig.getDeclaredField("VERSION_NAME");
            } catch (NoSuchFieldException e) {
                ResourceErrorReporter.reportMissingField("net.velberio.plugins.baseservice.BaseService", buildConfig, "VERSION_NAME");
                throw e;
            }
            // For a static field Field.get ignores its argument, so passing the Class object
            // works.
            version = (String)versionName.get(buildConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    // Connects with a placeholder pin so that the pinning failure reports the host's real certificate signature
    protected void logCertificateSignature(final String hostName) {
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    CertificatePinner certificatePins = new CertificatePinner.Builder()
                            .add(hostName, "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=")
                            .build();
                    OkHttpClient client = new OkHttpClient.Builder()
                            .certificatePinner(certificatePins)
                            .build();
                    Request request = new Request.Builder()
                            .url("https://" + hostName)
                            .build();
                    // The call runs synchronously on the AsyncTask worker thread. Its response is
                    // never used; only the exception printed below matters.
                    client.newCall(request).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    @NonNull
    protected String urlForResource(@NonNull String... components) {
        String retVal = getBaseUrl();
        for(String component : components) {
            retVal = retVal.concat("/").concat(component);
        }
        return retVal;

    }

    public abstract String getBaseUrl();
    public abstract CertificatePinningRule[] getCertificatePinningRules();
    public abstract String getAppClient();
    public abstract String getMasterKey();

}
