/*
 * Holds host names, server URLs, storage paths and local file names as static fields shared across
 * the program.
 */
package com.evdario.data;

public class ServerConfig {
	public static String defaultHost = "s.readhub.example";
	public static String hostList = "www.readhub.example;v.readhub.example;s.readhub.example;d.readhub.example;download.readhub.example";
	public static String webHost = "www.readhub.example";
	public static String mainHost = "www.readhub.example";
	/**
	 * Built once when the class loads, so later assignments to the non-final defaultHost do not
	 * change this string. Entries are separated by semicolons, like hostList.
	 */
	public static final String serverUrls = "http://"+defaultHost
			+";http://s.readhub.example;http://www.pagenest.example;http://www.readhub-intl.example";
	public static String storagePath = "/sdcard/readhub-intl.example/";
	public static final String storageDir = "/sdcard/readhub-intl.example/";
	public static final String localDbName = "local.woo";
	public static final String jetFileName = "readhub.jet";
	public static final String miniDictName = "wordsenmini.woo";
	public static final String wordDbName = "word.woo";
}
