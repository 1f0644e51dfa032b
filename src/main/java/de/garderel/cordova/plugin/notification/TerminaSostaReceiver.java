package de.garderel.cordova.plugin.notification;

import android.content.Context;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * A class that replies to the arrival of an action issued by the notification.
 */
public class TerminaSostaReceiver extends AbstractTerminaSostaReceiver
        implements Callback {

    /**
     * Called when a notification action is triggered. Does nothing.
     *
     * @param context Application context.
     * @param notification La notifica
     */
    @Override
    public void onTerminaSosta (Context context, Notification notification) { }

    /**
     * onFailure method for Callback interface, not to be executed.
     *
     * @param call The Call object.
     * @param e Exception.
     */
    @Override
    public void onFailure(Call call, IOException e) { }

    /**
     * onResponse method for Callback interface, not to be executed.
     *
     * @param call The Call object.
     * @param response Response.
     */
    @Override
    public void onResponse(Call call, Response response) { }
}
