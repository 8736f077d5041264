/*
 * Binds a purchase item's view and handles its buy action. The billing helper's active-purchase
 * check picks both the button label and the purchase path.
 */
package unnamed;

import android.app.Activity;

public class BuyButtonBinder extends BasePurchaseItem {

    public BuyButtonBinder(Activity context, SettingsSource settingsSource) {
        super(context, settingsSource);
    }

    @Override
    public void bind(InfoItem item, ProductViewHolder holder) {
        super.bind(item, holder);
        if (billing.hasActivePurchase()) {
            holder.stateButton.setText(StringIds.button_buy_again);
        }else{
            holder.stateButton.setText(StringIds.button_buy);
        }
        holder.skuIconView.setImageResource(DrawableRes.medal_s);
    }

    @Override
    public void onPurchase(InfoItem item) {
        if (billing.hasActivePurchase()){
            // With an active purchase, the flow launches directly and is passed the purchase
            // stored under premium_silver; otherwise the base class handles the purchase.
            billing.getClient().launchPurchaseFlow(context,item.getSku(),item.getSkuType(),billing.getPurchase("premium_silver"));
        } else
        super.onPurchase(item);
    }
}
