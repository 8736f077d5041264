/*
 * Callback receiving a billing status code and the affected purchases.
 */
package unnamed;

import java.util.List;

public interface PurchaseListener {

    void onPurchasesUpdated(int statusCode, List<com.android.billingclient.api.Purchase> purchases);
}
