// Stand-in for com.paypal.android.sdk.payments.PaymentConfirmation (PayPal Android SDK), written for this project.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

public final class PaymentConfirmation implements Parcelable {

    private final ProofOfPayment proofOfPayment;

    /**
     * Holds only the payment id; the SDK's confirmation also offers getEnvironment(), getPayment()
     * and toJSONObject().
     */
    PaymentConfirmation(String paymentId) {
        this.proofOfPayment = new ProofOfPayment(paymentId);
    }

    public ProofOfPayment getProofOfPayment() {
        return proofOfPayment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(proofOfPayment.getPaymentId());
    }

    public static final Creator<PaymentConfirmation> CREATOR = new Creator<PaymentConfirmation>() {
        @Override
        public PaymentConfirmation createFromParcel(Parcel source) {
            return new PaymentConfirmation(source.readString());
        }

        @Override
        public PaymentConfirmation[] newArray(int size) {
            return new PaymentConfirmation[size];
        }
    };
}
