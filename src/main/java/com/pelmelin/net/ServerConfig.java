/*
 * Holds one server's host, port, scale and per-locale names and descriptions, with fallbacks when
 * host is empty, port is -1 or a locale is missing.
 */
package com.pelmelin.net;

import java.util.HashMap;

public class ServerConfig {
	int port;
	String host;
	float scale;
	HashMap<String, String> names;
	HashMap<String, String> descriptions;

	public ServerConfig(HashMap<String, String> nmaE,
			HashMap<String, String> descriptionE, String hostName, int portS,
			float scale) {
		names = nmaE;
		descriptions = descriptionE;
		host = hostName;
		port = portS;
		this.scale = scale;
	}

	public String getHost() {
		if (host.equals(""))
			return "default.server.example";
		return host;
	}

	/**
	 * Tries the exact locale, then "en", and returns an empty string otherwise.
	 */
	public String getLocalizedDescription(String locale) {
		if (descriptions.containsKey(locale))
			return descriptions.get(locale);
		if (descriptions.containsKey("en"))
			return descriptions.get("en");
		return "";
	}

	public String getLocalizedName(String locale) {
		if (names.containsKey(locale))
			return names.get(locale);
		if (names.containsKey("en"))
			return names.get("en");
		return "";
	}

	/**
	 * -1 marks an unset port and maps to a fixed default.
	 */
	public int getPort() {
		if (port == -1)
			return 10771;
		return port;
	}

}
