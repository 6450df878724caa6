/*
 * Stand-in for the Play billing client, which is a Google Play service and not to be had here.
 * A store that answers unpaid; see BillingClient.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
