/* Stand-in for the Play in-app billing helper: setup succeeds, no purchase is owned, every purchase flow ends unpaid. */
package com.selsatec.app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {
    // test switch, set only by test code in this package: true makes purchase flows succeed (paid)
    static boolean answerPaid = false;

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int IABHELPER_USER_CANCELLED = -1005;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    // the app passes null for these two
    public interface OnConsumeFinishedListener {
    }

    public interface OnConsumeMultiFinishedListener {
    }

    public static class IabAsyncInProgressException extends Exception {
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setup always reports OK through the main looper, while the Play helper first binds to
        // the billing service and reports a failure when that service is unavailable.
        handler.post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK)));
    }

    public void dispose() throws IabAsyncInProgressException {
    }

    // no Play screen is started, so no activity result belongs to billing
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        purchase(sku, false, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        purchase(sku, true, listener);
    }

    private void purchase(final String sku, final boolean subscription, final OnIabPurchaseFinishedListener listener) {
        handler.post(() -> {
            if (!answerPaid) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED), null);
                return;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), new Purchase(sku, "GPA.test-" + System.currentTimeMillis(), subscription));
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) {
        handler.post(() -> listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), new Inventory()));
    }

    /**
     * Consuming does nothing here and calls no listener, while the Play helper consumes on a
     * worker thread and then reports the outcome.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
    }
}
