/*
 * Creating the object starts the billing connection at once. When setup finishes, the existing
 * purchases are queried and passed through the same handler as later store updates, so the
 * listener gets both along one path.
 */
package unnamed;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Connects to the billing service and hands the user's purchases to the listener: once when the
 * connection is set up and again whenever the store reports a change.
 */
public class PurchaseHistory implements BillingClient.PurchasesUpdatedListener, BillingClient.StateListener {

    public interface BillingListener {
        void onPurchasesUpdated(List<Purchase> purchases);

        void onPurchaseError(String message, int code);

        void onServiceDisconnected();
    }

    private final BillingListener listener;
    private final BillingClient client;

    public PurchaseHistory(Context context, BillingListener listener) {
        // Assigned before the connection starts, so callbacks that arrive early find a listener.
        this.listener = listener;
        this.client = new BillingClient(context, this);
        client.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {
        onPurchasesUpdated(responseCode, client.queryPurchases());
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Any code other than OK goes to onPurchaseError with the raw code, and the purchase list
        // is dropped.
        if (responseCode == BillingClient.OK) {
            listener.onPurchasesUpdated(purchases);
        } else {
            listener.onPurchaseError("billing", responseCode);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        listener.onServiceDisconnected();
    }

    /**
     * Call this when done to end the billing connection opened by the constructor.
     */
    public void shutdown() {
        client.endConnection();
    }
}
