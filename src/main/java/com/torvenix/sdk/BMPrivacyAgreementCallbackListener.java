/*
 * Receives whether the player agreed to the privacy policy.
 */
package com.torvenix.sdk;

public interface BMPrivacyAgreementCallbackListener {
    void privacyAgreement(boolean agree);
}
