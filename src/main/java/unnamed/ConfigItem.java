package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One style or overlay layer of a render-theme style menu (EntryGroup): its id, names per language,
 * whether it is offered and on by default, the theme categories it turns on and its overlays.
 */
public class ConfigItem implements Serializable {
	public final String id;
	public final boolean visible;
	public final boolean enabled;
	public final String defaultLanguage;
	public final Set<String> categories = new LinkedHashSet<>();
	public final List<ConfigItem> overlays = new ArrayList<>();
	public final Map<String, String> names = new HashMap<>();

	public ConfigItem(String id, boolean visible, boolean enabled, String defaultLanguage) {
		this.id = id;
		this.visible = visible;
		this.enabled = enabled;
		this.defaultLanguage = defaultLanguage;
	}

	public void addCategory(String category) {
		categories.add(category);
	}

	public void addOverlay(ConfigItem overlay) {
		overlays.add(overlay);
	}

	public void addName(String language, String name) {
		names.put(language, name);
	}

	public String getId() {
		return id;
	}

	/** The preference key of this layer's on/off state: its id. */
	public String getKey() {
		return id;
	}

	/** The name in the given language, else in the menu's default language. */
	public String getName(String language) {
		String name = names.get(language);
		return name != null ? name : names.get(defaultLanguage);
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isDefaultEnabled() {
		return enabled;
	}

	/** A copy, so a caller may add the overlays' categories to it. */
	public Set<String> getCategories() {
		return new LinkedHashSet<>(categories);
	}

	public List<ConfigItem> getOverlays() {
		return overlays;
	}
}
