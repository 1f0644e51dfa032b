package app.io;

/**
 * Holds the class loader that ResourceAction opens resources through; null means the system's.
 */
final class ClassLoaderHolder {
    ClassLoader classLoader;
}
