/*
 * Query interface giving status flags, named string values and a PurchaseHistory settings object.
 */
package unnamed;

public interface SettingsSource {

	boolean isEnabled();
	
	boolean isSelected();
	
	boolean isLocked();
	
	boolean isReady();
	
	boolean isEmpty();

	boolean isVisible();

	String getString(String name);

	PurchaseHistory getSettings();

	boolean isActive();

}
