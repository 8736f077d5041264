/*
 * Base for showing an InfoItem in a ProductViewHolder: binding fills in description and price and
 * enables the state button, and opening passes the item's product id and type, with the held
 * activity, to the settings' launch; subclasses supply the title.
 */
package unnamed;

import android.app.Activity;

public abstract class ItemBinder {
    public final Activity activity;
    public final SettingsSource services;

    public abstract String getTitle();

    public ItemBinder(Activity activity, SettingsSource services) {
        this.services = services;
        this.activity = activity;
    }

    public void bindItem(InfoItem item, ProductViewHolder holder) {
        holder.descriptionView.setText(item.getDescription());
        holder.priceView.setText(item.getPrice());
        holder.stateButton.setEnabled(true);
    }

    public void openItem(InfoItem item) {
        services.getSettings().launch(activity, item.getProductId(), item.getProductType());
    }

}
