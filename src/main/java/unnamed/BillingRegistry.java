/*
 * Maps fixed product keys to the billing binder that handles each one, built once from the
 * activity and settings. Requests arrive as InfoItem objects, and their product id picks the
 * binder that binds or opens them. Title lookups scan every registered binder.
 */
package unnamed;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingRegistry {

    /**
     * Keyed by product id; seven ids are registered in the constructor, and different keys share
     * no binder instance.
     */
    public final Map<String, ItemBinder> providers = new HashMap<>();

    public BillingRegistry(Activity activity, SettingsSource settings) {

        providers.put("gold_monthly", new GoldMonthlyBilling(activity, settings));
        providers.put("gold_yearly", new GoldYearlyBilling(activity, settings));
        providers.put("silver_monthly", new SilverMonthlyBilling(activity, settings));
        providers.put("silver_yearly", new SubscriptionItemBinder(activity, settings));

        providers.put("premium_gold", new BasePurchaseItem(activity, settings));
        providers.put("premium_silver", new BuyButtonBinder(activity, settings));
        providers.put("premium_bronze", new PremiumBronzeBilling(activity, settings));

    }

    // Returns the product keys whose provider reports the given title.
    public final List<String> findKeysByType(String type) {
        // The order follows HashMap iteration, so callers should not rely on the order of the
        // returned keys.
        List<String> result = new ArrayList<>();
        for(String k : providers.keySet()) {
            // An exact, case-sensitive match, and a binder whose title is null throws here.
            if (providers.get(k).getTitle().equals(type))
                result.add(k);
        }
        return result;
    }


    public void dispatchRequest(InfoItem item, ProductViewHolder holder) {
        // An id that is not registered makes get return null, so the call throws
        // NullPointerException; dispatchCancel behaves the same way.
        providers.get(item.getProductId()).bindItem(item, holder);
    }

    public void dispatchCancel(InfoItem item) {
        providers.get(item.getProductId()).openItem(item);
    }

}
