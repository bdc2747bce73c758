/*
 * The three outcomes of a payment, each tied to its order number.
 */
package com.torvenix.sdk;

public interface BMPaymentCallbackListener {
    void onPaymentSuccess(int code, String msg, String orderNum);

    void onPaymentError(int code, String msg, String orderNum);

    void onPayCancel(String orderNum);
}
