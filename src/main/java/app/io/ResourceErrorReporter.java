package app.io;

import android.util.Log;

/**
 * Reports to the log a resource, class or field that the app expected and did not find. The
 * first argument names the class that looked for it.
 */
public final class ResourceErrorReporter {

    private static final String TAG = "ResourceErrorReporter";

    private ResourceErrorReporter() {
    }

    public static void reportMissingResource(String cls, String name, String type) {
        Log.e(TAG, cls + ": missing " + type + " resource \"" + name + "\"");
    }

    public static void reportMissingResource(String cls, int id) {
        Log.e(TAG, cls + ": resource 0x" + Integer.toHexString(id) + " not found");
    }

    public static void reportMissingClass(String cls, String className) {
        Log.e(TAG, cls + ": missing class " + className);
    }

    public static void reportMissingField(String cls, Class<?> owner, String field) {
        Log.e(TAG, cls + ": missing field " + owner.getName() + "." + field);
    }
}
