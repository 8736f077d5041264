package unnamed;

import java.util.List;

/**
 * Map-provider add-ons of one country, as read from the add-on folders' metadata.
 */
public class ProviderGroup {
	public final String name;
	public final List<Provider> providers;

	public ProviderGroup(String name, List<Provider> providers) {
		this.name = name;
		this.providers = providers;
	}

	public String getName() {
		return name;
	}

	public List<Provider> getProviders() {
		return providers;
	}

	/**
	 * One add-on: its metadata and the folder that holds its sources, icon and pages.
	 */
	public static class Provider {
		public final String name, provider, country, description, directory;

		public Provider(String name, String provider, String country, String description, String directory) {
			this.name = name;
			this.provider = provider;
			this.country = country;
			this.description = description;
			this.directory = directory;
		}

		public String getName() {
			return name;
		}

		/** The line under the name: the metadata's provider text (empty when it has none). */
		public String getPrice() {
			return provider != null ? provider : "";
		}

		public String getDirectory() {
			return directory;
		}

		/** Add-ons are grouped by country. */
		public String getGroupKey() {
			return country;
		}
	}
}
