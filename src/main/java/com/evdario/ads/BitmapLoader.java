/*
 * Turns a resource reference into a Bitmap and picks the source by prefix. http(s) URLs are
 * fetched into a cache under a hashed path and decoded from there, zip= names are read from the
 * current book's file, and wolib= names are tried against the configured hosts. Anything else is
 * decoded as a local file path. A reference shorter than 3 characters, a fetch that fails, or any
 * exception yields null.
 */
package com.evdario.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evdario.data.ServerConfig;

public class BitmapLoader {

	public static Bitmap loadBitmap(Context context, String localUrl) {
		if (localUrl == null || localUrl.length() < 3)
			return null;
		try {
			Bitmap bmp = null;
			String lowerUrl = localUrl.toLowerCase();
			String sysName = "";
			if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
				sysName = localUrl;

				// 自动检测下载
				String path = FileUtil.hashedPath(sysName,"picture");
				// hasFile downloads an http(s) image to the hashed path when it is not cached yet.
				boolean fetched = NetUtil.hasFile(sysName, "picture");
				if (fetched) {
					bmp = BitmapFactory.decodeFile(path);
				} else {
					bmp = null;
				}
			} else if (lowerUrl.startsWith("zip=")) {
				sysName = localUrl.substring("zip=".length());
				bmp = WooResourceLoader.loadBitmap(context, FileUtil.bookFileBase(Navigator.currentBookId), sysName, Navigator.currentBookId);
			} else if (lowerUrl.startsWith("wolib=")) {
				sysName = localUrl.substring("wolib=".length());
				String systemUrl = "";
				String[] ss = Navigator.splitSemi(ServerConfig.hostList);
				for (int i = 0; i < ss.length; i++) {
					if (i == 0) {
						systemUrl = "http://" + ss[i] + "/"
								+ sysName;
					} else {
						systemUrl = systemUrl + ";http://" + ss[i] + "/"
								+ sysName;
					}
				}
				systemUrl = systemUrl.trim();
				if (systemUrl != null) {					
					String path = FileUtil.hashedPath(systemUrl,"picture");
					boolean fetched = NetUtil.hasFile(systemUrl, "picture");
					if (fetched) {
						bmp = BitmapFactory.decodeFile(path);
					}
				}
			} else {
				bmp = BitmapFactory.decodeFile(localUrl);
			}
			return bmp;
		} catch (Exception e) {
			return null;
		}
	}

}
