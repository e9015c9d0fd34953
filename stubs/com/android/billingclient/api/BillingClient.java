/*
 * Stand-in for the store's billing service, which is not rebuilt here. It connects at once, owns
 * nothing, and ends every purchase flow unpaid (USER_CANCELED). Only a test's own call to
 * setOwnedForTest may record a purchase.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final int OK = 0;

    public static final int USER_CANCELED = 1;

    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(int responseCode, List<String> purchases);
    }

    private static final List<String> owned = new ArrayList<>();

    private final PurchasesUpdatedListener listener;

    private boolean ready;

    public BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static void setOwnedForTest(List<String> products) {
        owned.clear();
        owned.addAll(products);
    }

    public void startConnection(Runnable onConnected) {
        ready = true;
        onConnected.run();
    }

    public boolean isReady() {
        return ready;
    }

    public List<String> queryPurchases() {
        return new ArrayList<>(owned);
    }

    public void launchBillingFlow(Activity activity, String product) {
        listener.onPurchasesUpdated(USER_CANCELED, Collections.<String>emptyList());
    }

    public void endConnection() {
        ready = false;
    }
}
