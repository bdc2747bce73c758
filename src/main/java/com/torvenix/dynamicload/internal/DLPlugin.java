/*
 * The contract each plugin screen class implements; DLProxyActivity calls onCreate once, right
 * after creating the instance.
 */
package com.torvenix.dynamicload.internal;

import android.app.Activity;
import android.os.Bundle;

/**
 * A plugin screen; DLProxyActivity creates it and hands itself over as the screen's Activity.
 */
public interface DLPlugin {
    void onCreate(Activity proxy, Bundle savedInstanceState);
}
