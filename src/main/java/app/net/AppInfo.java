package app.net;

import java.util.HashMap;

/**
 * One entry of the server list's "games.apps" section.
 */
public class AppInfo {
	int sort;
	String link;
	HashMap<String, String> names;
	String icon;

	public AppInfo(int sort, String link, HashMap<String, String> names, String icon) {
		this.sort = sort;
		this.link = link;
		this.names = names;
		this.icon = icon;
	}

	public int getSort() {
		return sort;
	}

	/**
	 * The stored map itself is returned, so changes made by the caller change the labels.
	 */
	public HashMap<String, String> getEntries() {
		return names;
	}

	// the icon's address, also the key of its image
	public String getName() {
		return icon;
	}

	// the store link that the row opens
	public String getId() {
		return link;
	}

	/**
	 * If locale maps to null, that null is returned; "" only when neither locale nor "en" is a
	 * key.
	 */
	public String formatLabel(String locale) {
		if (names.containsKey(locale))
			return names.get(locale);
		if (names.containsKey("en"))
			return names.get("en");
		return "";
	}
}
