package de.garderel.cordova.plugin.notification;

import java.io.IOException;

import okhttp3.RequestBody;
import okio.Buffer;

/**
 * Utility class.
 */
public class Utils {

    /**
     * Convert RequestBody to String.
     *
     * @param request RequestBody object to be converted.
     */
    public static String bodyToString(final RequestBody request){
        try {
            final Buffer buffer = new Buffer();
            request.writeTo(buffer);
            return buffer.readUtf8();
        }
        catch (final IOException e) {
            return "did not work";
        }
    }
}
