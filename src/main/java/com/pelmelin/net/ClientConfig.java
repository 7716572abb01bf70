/*
 * Holds a network client's settings: per-language page URLs, session and table maps, and sizing,
 * timeout and enabled values. Each URL getter tries the requested language, then "en", then a
 * fixed built-in address. The buffer, page and timeout getters treat zero or negative values as
 * unset and return a default.
 */
package com.pelmelin.net;

import java.util.HashMap;

import app.net.AppInfo;

public class ClientConfig {
	HashMap<String, ServerConfig> sessions  = new HashMap<String, ServerConfig>();
	HashMap<Integer, AppInfo> tableInfos = new HashMap<Integer, AppInfo>();
	HashMap<String, String> helpUrls = new HashMap<String, String>();
	HashMap<String, String> tosUrls = new HashMap<String, String>();
	HashMap<String, String> newsUrls = new HashMap<String, String>();
	HashMap<String, String> indexUrls = new HashMap<String, String>();


	/**
	 * With this constructor every map stays empty, so each URL getter returns its built-in address
	 * and each numeric getter returns its default.
	 */
	public ClientConfig()   {
		super();
	}
	
	/**
	 * For example, getHelpUrl("de") on a map holding only "en" returns the "en" entry, and on an
	 * empty map it returns the fixed address.
	 */
	public String getHelpUrl(String lang) 	{ if(this.helpUrls.containsKey(lang)) return this.helpUrls.get(lang);
		else if(this.helpUrls.containsKey("en")) return this.helpUrls.get("en");
		else return "http://static.gamehost.example/client/public/android/en/help.html";
	}

	public String getNewsUrl(String lang) 	{ if(this.newsUrls.containsKey(lang)) return this.newsUrls.get(lang);
		else if(this.newsUrls.containsKey("en")) return this.newsUrls.get("en");
		else return "http://static.gamehost.example/client/public/android/en/news.html";
	}
	// current language
	public String getIndexUrl(String lang) 	{ if(this.indexUrls.containsKey(lang)) return this.indexUrls.get(lang);
		else if(this.indexUrls.containsKey("en")) return this.indexUrls.get("en");
		else return "http://web.gamehost.example/android/en/index.html";
	}

	// current language
	public String getTosUrl(String lang) 	{ if(this.tosUrls.containsKey(lang)) return this.tosUrls.get(lang);
		else if(this.tosUrls.containsKey("en")) return this.tosUrls.get("en");
		else return "http://static.gamehost.example/client/public/android/en/tos.html";
	}

	// simple const
	public ClientConfig(HashMap<String, ServerConfig> sessions, HashMap<Integer, AppInfo> tableInfos, boolean enabled, HashMap<String, String> helpUrls, HashMap<String, String> tosUrls, HashMap<String, String> newsUrls, HashMap<String, String> indexUrls, int pageSize, int itemLimit, int bufferSize, int timeout)   {
		super();
		// The caller's maps are stored by reference, so later changes the caller makes to them are
		// seen here.
		this.sessions 	= sessions;
		this.tableInfos = tableInfos;
		this.helpUrls 	= helpUrls;
		this.tosUrls  	= tosUrls;
		this.newsUrls  	= newsUrls;
		this.indexUrls 	= indexUrls;	
		this.pageSize 	= pageSize;
		this.itemLimit 	= itemLimit;
		this.bufferSize = bufferSize;
		this.enabled 	= enabled;
		this.timeoutMs 	= timeout;	
	}

	int pageSize = 0;
	public int getBufferSize() {
		// A bufferSize of 0, the field's initial value, gives 1024.
		return (this.bufferSize > 0) ? this.bufferSize :  1024;
	} 

	int bufferSize = 0;
	public HashMap<Integer, AppInfo> getTableInfos() {
		// Returns the live map, so callers who change it change this config.
		return tableInfos;
	} 

	public int getPageSize() {
		// A pageSize of 0 or below gives 200.
		return (this.pageSize > 0) ? this.pageSize :  200;
	} 

	int itemLimit = 0;
	boolean enabled = false;

	public int getTimeoutMs() {
		// The full constructor can set a timeout of 0 or below, and then this still returns 5000.
		return (this.timeoutMs > 0) ?  this.timeoutMs  :   5000;
	}

	int timeoutMs  = 5000;
	public HashMap<String, ServerConfig> getSessions() {
		return sessions;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
