// Stand-in for the Braintree client SDK's Braintree (payments, not rebuilt here). It answers unpaid: setup reports
// failure, so placing an order ends in the failed dialog. Only a test's own call may set sPaymentsEnabled; no app
// code, setting or start command touches it. Switched on, setup succeeds and tokenize hands each added nonce
// listener a nonce made from the card ("fake-nonce-" + last four digits + "-" + a counter).
package com.braintreepayments.api;

import android.content.Context;

import com.braintreepayments.api.models.CardBuilder;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class Braintree {

    public static boolean sPaymentsEnabled = false;

    private static final AtomicInteger sNonceCounter = new AtomicInteger();

    private final ArrayList<PaymentMethodNonceListener> mNonceListeners = new ArrayList<PaymentMethodNonceListener>();

    private Braintree() {
    }

    public interface BraintreeSetupFinishedListener {
        void onBraintreeSetupFinished(boolean setupSuccessful, Braintree braintree, String errorMessage, Exception exception);
    }

    public interface PaymentMethodNonceListener {
        void onPaymentMethodNonce(String paymentMethodNonce);
    }

    // Calls the listener at once, in the calling thread.
    public static void setup(Context context, String clientToken, BraintreeSetupFinishedListener listener) {
        if (!sPaymentsEnabled) {
            listener.onBraintreeSetupFinished(false, null, "Payments are not available", null);
            return;
        }
        listener.onBraintreeSetupFinished(true, new Braintree(), null, null);
    }

    public synchronized void addListener(PaymentMethodNonceListener listener) {
        mNonceListeners.add(listener);
    }

    public void tokenize(CardBuilder cardBuilder) {
        String nonce = "fake-nonce-" + cardBuilder.getLastFour() + "-" + sNonceCounter.incrementAndGet();
        ArrayList<PaymentMethodNonceListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<PaymentMethodNonceListener>(mNonceListeners);
        }
        for (PaymentMethodNonceListener listener : listeners) {
            listener.onPaymentMethodNonce(nonce);
        }
    }
}
