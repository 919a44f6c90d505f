// Stand-in for the Braintree client SDK's BraintreeData (payments, not rebuilt here): the device data is a fixed,
// URL-safe string naming the environment.
package com.braintreepayments.api.data;

import android.app.Activity;

import java.util.Locale;

public class BraintreeData {

    private final BraintreeEnvironment mEnvironment;

    public BraintreeData(Activity activity, BraintreeEnvironment environment) {
        mEnvironment = environment;
    }

    public String collectDeviceData() {
        return "fake-device-data-" + mEnvironment.name().toLowerCase(Locale.US);
    }
}
