// Stand-in for Google Play Billing's InAppMessageResponseListener: the answer to showInAppMessages.
package com.android.billingclient.api;

public interface InAppMessageResponseListener {
    void onInAppMessageResponse(InAppMessageResult inAppMessageResult);
}
