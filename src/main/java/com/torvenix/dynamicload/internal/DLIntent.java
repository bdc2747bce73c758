/*
 * Carries a plugin package name and a plugin class name as extras.
 * DLPluginManager.startPluginActivity reads both, and DLProxyActivity reads them again from the
 * copied intent.
 */
package com.torvenix.dynamicload.internal;

import android.content.Intent;

/**
 * An intent for a plugin screen: the plugin package and class travel as extras, beside the caller's own.
 */
public class DLIntent extends Intent {
    public static final String EXTRA_PLUGIN_PACKAGE = "dl.extra.plugin_package";
    public static final String EXTRA_PLUGIN_CLASS = "dl.extra.plugin_class";

    public DLIntent(String pluginPackage, String pluginClass) {
        putExtra(EXTRA_PLUGIN_PACKAGE, pluginPackage);
        putExtra(EXTRA_PLUGIN_CLASS, pluginClass);
    }
}
