/*
 * A callback with no arguments, kept by BmNews280Manange, for an account switch.
 */
package com.torvenix.bamenshenqi.hostandpluginnews;

public interface BMSwitchAccountCallBackListener {
    void onSwitchAccount();
}
