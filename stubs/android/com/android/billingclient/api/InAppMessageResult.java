// Stand-in for Google Play Billing's InAppMessageResult: what showing the in-app messages led to.
package com.android.billingclient.api;

public final class InAppMessageResult {
    public interface InAppMessageResponseCode {
        int NO_ACTION_NEEDED = 0;
        int SUBSCRIPTION_STATUS_UPDATED = 1;
    }

    private final int responseCode;

    InAppMessageResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() { return responseCode; }
}
