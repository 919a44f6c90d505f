// Stand-in for the Braintree client SDK's BraintreeEnvironment (payments, not rebuilt here).
package com.braintreepayments.api.data;

public enum BraintreeEnvironment {
    PRODUCTION,
    SANDBOX
}
