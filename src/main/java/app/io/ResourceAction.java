/*
 * Opens a named resource as a stream inside a PrivilegedAction, using the holder's classLoader
 * when it is set and the system class loader otherwise. run returns that stream, or null when the
 * resource is not found.
 */
package app.io;

import java.security.PrivilegedAction;

final class ResourceAction implements PrivilegedAction {

    private ClassLoaderHolder owner;
    private String resourceName;

    ResourceAction(ClassLoaderHolder loader, String resName) {
        this.owner = loader;
        this.resourceName = resName;
    }

    @Override
    public final Object run() {
        Object result;
        if (this.owner.classLoader != null) {
            result = this.owner.classLoader.getResourceAsStream(this.resourceName);
        } else {
            result = ClassLoader.getSystemResourceAsStream(this.resourceName);
        }
        return result;
    }
}
