/*
 * Pairs a package name with the class loader over its file; both are final and set once.
 */
package com.torvenix.dynamicload.internal;

/**
 * A loaded plugin: its package name and the class loader over its file.
 */
public class DLPluginPackage {
    public final String packageName;
    public final ClassLoader classLoader;

    public DLPluginPackage(String packageName, ClassLoader classLoader) {
        this.packageName = packageName;
        this.classLoader = classLoader;
    }
}
