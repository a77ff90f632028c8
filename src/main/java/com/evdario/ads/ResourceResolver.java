/*
 * Finds or fetches a word audio file and returns its local path, or a string beginning with ERRO_
 * that names the failure (PARAM, NETWORK, FILE_NONE or EXCEPTION). Both overloads first return the
 * path if the file already exists, then choose by URL prefix. http(s) downloads directly, zip=
 * extracts from the book file, wolib= checks the network and resolves one URL from the configured
 * hosts before downloading, and anything else is returned unchanged. The HistoryRecord overload
 * keys files by the record's u1 value and reads the URL from its u5 value. On an ERRO_ result, it
 * tries a cached alternative URL once.
 */
package com.evdario.ads;

import android.content.Context;

import com.evdario.bean.HistoryRecord;
import com.evdario.data.ServerConfig;

import java.io.File;

public class ResourceResolver {

	public static String resolveResource(Context context, String localUrl, String url, long bookId) {
		String result = "";
		if (localUrl == null || localUrl.length() < 1)
			return "ERRO_PARAM";
		try {
			// The target path is worked out first so that every success branch returns the same
			// fn.
			String fn = FileUtil.wordAudioFilePath(localUrl);

			boolean found = FileUtil.wordAudioExists(localUrl);
			if (found) {
				return fn;
			} else if (url == null) {
				return "ERRO_PARAM";
			}

			String lowerUrl = url.toLowerCase();
			String sysName = "";
			if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
				sysName = url;
				if (!NetUtil.isNetworkAvailable(context)) {
					return "ERRO_NETWORK";
				}
				if (!NetUtil.downloadWordAudio(localUrl, sysName)) {
					return "ERRO_FILE_NONE";
				}
				result = fn;
			} else if (lowerUrl.startsWith("zip=")) {
				sysName = url.substring("zip=".length());
				File buf = WooResourceLoader.loadFile(context,
						FileUtil.bookFileBase(bookId), sysName, fn, bookId);

				if (buf == null) {
					return "ERRO_EXCEPTION";
				}
				result = fn;
			} else if (lowerUrl.startsWith("wolib=")) {
				if (!NetUtil.isNetworkAvailable(context)) {
					return "ERRO_NETWORK";
				}
				sysName = url.substring("wolib=".length());
				String systemUrl = "";
				String[] ss = Navigator.splitSemi(ServerConfig.hostList);
				for (int i = 0; i < ss.length; i++) {
					if (i == 0) {
						systemUrl = "http://"+ ss[i] + (sysName.startsWith("/") ? sysName : ("/" + sysName));
					} else {
						systemUrl = systemUrl + ";http://" + ss[i]
								+ (sysName.startsWith("/") ? sysName : ("/" + sysName));
					}
				}
				systemUrl = systemUrl.trim();
				sysName = NetUtil.resolveMediaUrl(systemUrl);
				if (sysName == null) {
					return "ERRO_EXCEPTION";
				}
				if (!NetUtil.downloadWordAudio(localUrl, sysName)) {
					return "ERRO_FILE_NONE";
				}
				result = fn;
			} else {
				// Any other scheme is returned as-is, with no check that such a path exists.
				result = url;
			}
		} catch (Exception e) {
			result = "ERRO_EXCEPTION";
		}
		return result;
	}

	public static String resolveResource(Context context, String localUrl, HistoryRecord record, long bookId) {
		String result = "";
		if (localUrl == null || localUrl.length() < 1 || record == null)
			return "ERRO_PARAM";
		try {
			String fn = FileUtil.wordAudioKeyPath(localUrl,
					record.getU1());

			boolean found = FileUtil.audioExists(localUrl, record.getU1());
			if (found) {
				return fn;
			}

			// This overload collects outcomes in result instead of returning early, so the
			// fallback below sees every failure. A null u5 throws here and ends in ERRO_EXCEPTION
			// without the fallback.
			String url = record.getU5();
			String sysName = "";
			String lowerUrl = url.toLowerCase();
			if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
				sysName = url;
				if (!NetUtil.isNetworkAvailable(context)) {
					result = "ERRO_NETWORK";
				} else if (!NetUtil.downloadWordFile(localUrl,
						record.getU1(), sysName)) {
					result = "ERRO_FILE_NONE";
				} else {
					result = fn;
				}
			} else if (lowerUrl.startsWith("zip=")) {
				sysName = url.substring("zip=".length());
				File buf = WooResourceLoader.loadFile(context,
						FileUtil.bookFileBase(bookId), sysName,
						fn, bookId);
				if (buf == null) {
					result = "ERRO_EXCEPTION";
				} else {
					result = fn;
				}
			} else if (lowerUrl.startsWith("wolib=")) {
				if (!NetUtil.isNetworkAvailable(context)) {
					result = "ERRO_NETWORK";
				} else {
					sysName = url.substring("wolib=".length());
					String systemUrl = "";
					String[] ss = Navigator.splitSemi(ServerConfig.hostList);
					for (int i = 0; i < ss.length; i++) {
						if (i == 0) {
							systemUrl = "http://"
									+ ss[i]								
									+ (sysName.startsWith("/") ? sysName
											: ("/" + sysName));
						} else {
							systemUrl = systemUrl + ";http://" + ss[i]
									
									+ (sysName.startsWith("/") ? sysName
											: ("/" + sysName));
						}
					}
					systemUrl = systemUrl.trim();
					sysName = NetUtil.resolveMediaUrl(systemUrl);
					if (sysName == null) {
						result = "ERRO_EXCEPTION";
					} else if (!NetUtil.downloadWordFile(localUrl,
							record.getU1(), sysName)) {
						result = "ERRO_FILE_NONE";
					} else {
						result = fn;
					}
				}
			} else {
				result = url;
			}

			// The fallback changes the result only when its download succeeds; otherwise the first
			// error code stands.
			if (result.startsWith("ERRO_")) { // try an alternative source
				String altUrl = NetUtil.findCachedUrl(context, localUrl, record.getU1());
				if (altUrl != null) {
					if (NetUtil.downloadWordFile(localUrl, record.getU1(), altUrl)) {
						result = fn;
					}
				}
			}

		} catch (Exception e) {
			result = "ERRO_EXCEPTION";
		}
		return result;
	}
}
