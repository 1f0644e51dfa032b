package de.garderel.cordova.plugin.notification;

import android.content.Context;

import java.io.IOException;

import lib.RemoteCall;
import lib.RemoteResponse;
import lib.ResponseCallback;

/**
 * Every override here has an empty body, so events delivered to this receiver have no effect.
 */
public class ProlungaSostaReceiver extends AbstractProlungaSostaReceiver  implements ResponseCallback {

    @Override
    public void onProlungaSosta(Context context, Notification notification) {
    }

    @Override
    public void onFailure(RemoteCall call, IOException e) {

    }

    @Override
    public void onResponse(RemoteCall call, RemoteResponse response) {

    }
}
