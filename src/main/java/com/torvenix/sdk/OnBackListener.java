/*
 * A generic one-value callback used by PluginLoader, PluginHelper and PrivacyPolicyDialog.
 */
package com.torvenix.sdk;

public interface OnBackListener<T> {
    void onBack(T t);
}
