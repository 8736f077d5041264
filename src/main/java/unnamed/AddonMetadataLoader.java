/*
 * Scans the app's map_addons folder for subdirectories holding metadata XML, turns each readable
 * file into a provider record and groups the records by their group key. loadAddons picks a
 * language-specific metadata file when one exists and calls parseMetadata once per directory.
 * Directories whose metadata is missing, unparsable, or lacks a name or country are skipped.
 * Groups are returned in HashMap iteration order, so list order is unspecified.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AddonMetadataLoader {

	/**
	 * Returns null rather than throwing when the file can't be read or parsed, when the root's
	 * local name isn't metadata, or when name or country is absent or empty. Provider and
	 * description may be null. Each value is the node value of the first child of the first
	 * matching element anywhere under the root.
	 */
	public static ProviderGroup.Provider parseMetadata(File fin, String relativePath) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Needed for the root check below, because without namespace awareness getLocalName
		// returns null.
		factory.setNamespaceAware(true);
		DocumentBuilder safeBuilder = factory.newDocumentBuilder();
		Reader fis = null;
		Document doc;
		try {
			fis = new InputStreamReader(new FileInputStream(fin),"utf-8");
			doc = safeBuilder.parse(new org.xml.sax.InputSource(fis));
		} catch (Exception e) {
			// On a parse failure the reader is closed here, since the later close calls are never
			// reached.
			if (fis != null) try { fis.close(); } catch (Exception ignored) {}
			return null;
		}
		Element elem = doc.getDocumentElement();
		if (elem==null) { fis.close(); return null; }
		if (!elem.getLocalName().equals("metadata")) { fis.close(); return null; }
			Element elementName = (Element) elem.getElementsByTagName(
					"name").item(0);
			String name = elementName!=null && elementName.hasChildNodes() ? elementName.getFirstChild().getNodeValue():null;
			
			Element elementProvider = (Element) elem.getElementsByTagName(
					"provider").item(0);
			String provider = elementProvider!=null && elementProvider.hasChildNodes() ? elementProvider.getFirstChild().getNodeValue():null;
			
			Element elementCountry = (Element) elem.getElementsByTagName(
					"country").item(0);
			String country = elementCountry!=null && elementCountry.hasChildNodes() ? elementCountry.getFirstChild().getNodeValue():null;
			
			Element elementDescription = (Element) elem.getElementsByTagName(
			"description").item(0);
			String description = elementDescription!=null && elementDescription.hasChildNodes() ? elementDescription.getFirstChild().getNodeValue():null;
			fis.close();
		
		// Name and country both have to be non-empty. The caller treats a null result as a
		// directory to skip.
		if (name==null || country == null || name.length() == 0 || country.length() == 0 ) return null;

		return new ProviderGroup.Provider(name, provider, country, description, relativePath);
	}

	public static ArrayList<ProviderGroup> loadAddons () {
		ArrayList<ProviderGroup> list = new ArrayList<ProviderGroup>();
		HashMap<String, ProviderGroup> others = new HashMap<String, ProviderGroup>();
		File filesJARs = new File(Aplicacion.instance.getFilesDir(),"map_addons");
		String lang = Aplicacion.instance.settings.mapsforgeLocale;
		// Without a language (or with "*", any), "--" is used, which looks for metadata_--.xml. Otherwise the first
		// two characters select metadata_xx.xml.
		if (lang == null || lang.length() < 2) lang = "--";
		else
		lang = lang.substring(0,2);
		// listFiles gives null when the folder is missing or unreadable, and an empty list is
		// returned then.
		File[] sdirs = filesJARs.listFiles();
		if (sdirs!=null) {
			ProviderGroup addon = null;
			for (File f : sdirs) {
				if (!f.isDirectory()) continue;
				// it is dir, read metadata.xml or metadata_lc.xml
				File rt = new File(f,"metadata.xml");
				// metadata.xml must exist even when a localized file is used. For example, with
				// locale "de_DE" and metadata_de.xml present, the localized file is parsed
				// instead.
				if (!rt.exists()) continue;
				File rtl = new File(f, String.format(Locale.US, "metadata_%s.xml", lang));
				if (rtl.exists()) rt = rtl;
				ProviderGroup.Provider ma = null;
				try {
					ma = parseMetadata(rt, f.getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Failed or rejected metadata only drops this directory, and scanning continues.
				if (ma == null) continue;
				// Providers sharing a group key collect into one group, which is created the first
				// time its key is seen.
				addon = others.get(ma.getGroupKey());
				if (addon==null) {
					addon= new ProviderGroup(ma.getGroupKey(), new ArrayList<ProviderGroup.Provider>());
					others.put(ma.getGroupKey(), addon);
				}
				addon.getProviders().add(ma);
			}
		
		}
		list.addAll(others.values());
		return list;
	}	
}
