// Stand-in for com.paypal.android.sdk.payments.PaymentActivity (PayPal Android SDK), written for this project.
// There is no PayPal here, so nothing gets paid: the screen finishes at once with RESULT_CANCELED, unless a test
// has set the payment to confirm (confirmNextPaymentForTest); then RESULT_OK with a PaymentConfirmation under
// EXTRA_RESULT_CONFIRMATION whose proof of payment carries that payment id.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class PaymentActivity extends Activity {

    public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payment";
    public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
    public static final int RESULT_EXTRAS_INVALID = 2;

    private static String nextPaymentId;

    /** Test only: the next payment screen confirms its payment with this id (once). */
    public static synchronized void confirmNextPaymentForTest(String paymentId) {
        nextPaymentId = paymentId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        synchronized (PaymentActivity.class) {
            if (nextPaymentId == null) {
                setResult(RESULT_CANCELED);
            } else {
                Intent data = new Intent();
                data.putExtra(EXTRA_RESULT_CONFIRMATION, new PaymentConfirmation(nextPaymentId));
                setResult(RESULT_OK, data);
                nextPaymentId = null;
            }
        }
        finish();
    }
}
