/*
 * Subclass of AbstractProlungaSostaReceiver that also implements the OkHttp Callback; its
 * extension hook and both HTTP callbacks have empty bodies.
 */
package de.garderel.cordova.plugin.notification;

import android.content.Context;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ProlungaSostaReceiver extends AbstractProlungaSostaReceiver  implements Callback {

    @Override
    public void onProlungaSosta(Context context, Notification notification) {
    }

    @Override
    public void onFailure(Call call, IOException e) {

    }

    @Override
    public void onResponse(Call call, Response response) {

    }
}
