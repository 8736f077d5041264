/*
 * Binds subscription rows: after the shared binding it sets the state button to an owned or buy
 * label based on mServices.isOwned(), and a fixed icon. Opening a non-null item starts a purchase
 * with its id and type.
 */
package unnamed;

import android.app.Activity;

public class SubscriptionItemBinder extends ItemBinder {

	public SubscriptionItemBinder(Activity activity, SettingsSource services) {
		super(activity, services);
	}

	@Override
	public String getTitle() {
		return "subs";
	}
	
	@Override
	public void bindItem(InfoItem aItem, ProductViewHolder holder) {
		super.bindItem(aItem, holder);
		if (mServices.isOwned()) {
			holder.stateButton.setText(StringIds.button_own);
		} else {
			int buyButton =StringIds.button_buy;
			holder.stateButton.setText(buyButton);
		}
		holder.skuIconView.setImageResource(Drawables.medal2_s);
	}

	@Override
	public void openItem(InfoItem aItem) {
		if (aItem != null) {
			mServices.getProvider().launchPurchase(mActivity, aItem.getId(), aItem.getType());
		}
	}
}
