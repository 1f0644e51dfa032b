package net.velberio.plugins.sostaservice;

/**
 * Outcome of a parking service call: onFailure also gets the value the caller has at hand.
 */
public interface SostaServiceCallback<T> {

    void onSuccess(T result);

    void onFailure(T result, Exception e);
}
