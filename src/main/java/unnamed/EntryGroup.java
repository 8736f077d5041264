/*
 * Groups configuration items under a title, label and domain. Every item added gets the group's
 * domain, and items are kept in insertion order, keyed by their key.
 */
package unnamed;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class EntryGroup implements Serializable{
	public final String domain, label, title;
	public final Map<String, ConfigItem>entries;
	public EntryGroup(String title, String domain, String label) {
		this.domain = domain;
		this.label = label;
		this.title = title;
		entries = new LinkedHashMap<>();
	}
	public ConfigItem addEntry(String key, boolean showAtProfile, boolean showAtManual){
		ConfigItem  configItem = new ConfigItem(key, showAtProfile, showAtManual, domain);
		// Adding an existing key replaces the earlier item but keeps its original position in the
		// order.
		entries.put(key, configItem);
		return configItem;
	}
	public String getLabel() {
		return label;
	}
	public String getTitle() {
		return title;
	}
	public ConfigItem getEntry(String key){
		return  entries.get(key);
	}
	public Map<String, ConfigItem> getEntries() {
		// Returns the live map, so callers can change the group's entries.
		return entries;
	}
	
}
