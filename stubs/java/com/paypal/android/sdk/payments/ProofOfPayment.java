// Stand-in for com.paypal.android.sdk.payments.ProofOfPayment (PayPal Android SDK), written for this project.
package com.paypal.android.sdk.payments;

public final class ProofOfPayment {

    private final String paymentId;

    ProofOfPayment(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getPaymentId() {
        return paymentId;
    }
}
