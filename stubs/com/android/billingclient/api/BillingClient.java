package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play Billing library's client (com.android.billingclient:billing is not
 * served). It plays a store where nothing was bought: queryPurchases answers an empty list unless
 * a test has put purchases into {@link #storePurchases}.
 */
public class BillingClient {

    public static final int OK = 0;

    /** The store's answer; empty means unpaid. Only tests fill it. */
    public static final List<Purchase> storePurchases = new ArrayList<>();

    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
    }

    public interface StateListener {
        void onBillingSetupFinished(int responseCode);

        void onBillingServiceDisconnected();
    }

    private final PurchasesUpdatedListener listener;
    private boolean connected;

    public BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public void startConnection(StateListener stateListener) {
        connected = true;
        stateListener.onBillingSetupFinished(OK);
    }

    public List<Purchase> queryPurchases() {
        return connected ? new ArrayList<>(storePurchases) : new ArrayList<Purchase>();
    }

    public void endConnection() {
        connected = false;
    }
}
