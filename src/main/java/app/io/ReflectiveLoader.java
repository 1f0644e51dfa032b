package app.io;

/**
 * Loads a class by its fully qualified name.
 */
public final class ReflectiveLoader {

    private ReflectiveLoader() {
    }

    public static Class<?> loadClass(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }
}
