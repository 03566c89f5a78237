/*
 * Callbacks for a payment finishing, failing with a code and message, or being closed.
 */
package com.jalvedex.purchase;

public interface PPYPaymentDelegate {
    void onPaymentFinished(PPYPayment payment);

    void onPaymentFailed(PPYPayment payment, int errorCode, String error);

    void onPaymentClosed(PPYPayment payment);
}
