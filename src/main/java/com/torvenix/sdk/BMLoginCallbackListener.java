/*
 * Receives the login result as a Bundle.
 */
package com.torvenix.sdk;

import android.os.Bundle;

public interface BMLoginCallbackListener {
    void onLoginSuccess(Bundle bundle);
}
