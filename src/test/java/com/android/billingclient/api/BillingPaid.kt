// Test code only: the switch that makes the billing stand-in (stubs/android) answer as a paying player.
package com.android.billingclient.api

/** Whether the billing stand-in answers as a paying player; false unless a test sets it. */
var billingPaid: Boolean
    get() = BillingClient.paid
    set(value) {
        BillingClient.paid = value
    }
