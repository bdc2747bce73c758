/*
 * Looks up a class by name in a plugin's class loader. Only a null package or a
 * ClassNotFoundException becomes null; other loading errors reach the caller.
 */
package com.torvenix.utils;

import com.torvenix.dynamicload.internal.DLPluginPackage;

public class BmResourceUtils {

    /**
     * The class from the plugin's class loader, or null when there is no package or no such class.
     */
    public static Class<?> getClass(DLPluginPackage pluginPackage, String className) {
        if (pluginPackage == null) {
            return null;
        }
        try {
            return pluginPackage.classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
