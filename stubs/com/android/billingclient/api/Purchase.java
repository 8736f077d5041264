package com.android.billingclient.api;

/** Stand-in for the Play Billing library's purchase record (see BillingClient). */
public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
