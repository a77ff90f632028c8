/*
 * Reads and imports D1 records. loadRecords opens a book's stored file as compressed storage and
 * selects the D1 rows whose u1 equals the given parent id, ordered by u2. It returns clones of
 * those rows, made before the storage is closed. importRecords fetches JSON from a URL, appends
 * one D1 per object in its woos array to the caller's list, and returns the top-level wooid.
 */
package com.evdario.ads;

import android.app.Activity;
import android.content.Context;

import com.evdario.bean.D1;
import com.evdario.bean.Book2;
import com.evdario.woo.CompressedFile;
import com.evdario.woo.Database;
import com.evdario.woo.Storage;
import com.evdario.woo.StorageFactory;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordLoader {

	public static ArrayList<D1> loadRecords(Context context, long bookId, long parentBookId) {
		try {
			Book2 currentBook = BookStore.getBook(context, bookId);
			String path = BookStore.getStoredFile(context, FileUtil.getJetNameForBook(currentBook), 
					FileUtil.getWooNameForBook(currentBook), currentBook.getU7()==100);
			if (path == null)
				return null;

			Storage storage = StorageFactory.getInstance().createStorage();

			if (path == null)
				return null;
			storage.open(new CompressedFile(path), 524288L);
			Database db = new Database(storage, true);
			ArrayList<D1> records = new ArrayList<D1>();
			try {
				// If the select fails, the transaction is rolled back, but the storage is still
				// committed and closed, and the rows copied so far are returned. A failure in any
				// other step here returns the list as built so far, which may be empty.
				db.beginTransaction();
				try {
					Iterator rows = db.select(D1.class, "u1="+parentBookId+" order by u2").iterator();
					while (rows.hasNext()) {
						D1 row = (D1) rows.next();
						D1 copy = (D1) row.clone();
						records.add(copy);
					}
					db.commitTransaction();
				} catch (Exception ex) {
					db.rollbackTransaction();
				}
				storage.commit();
				storage.close();
			} catch (Exception ex) {
			}
			return records;
		} catch (Exception e) {
			return null;
		}
	}

	public static long importRecords(Context context, String url, ArrayList<D1> records) {
		try {
			String json = NetUtil.fetchText(context, url);
			// Return codes: -1 when nothing is fetched, -2 for an empty woos array, and -3 for any
			// exception, such as bad JSON or a missing woos key. Otherwise it returns wooid, which
			// optLong gives as 0 when the key is absent.
			if (json == null) {
				return -1;
			}
			
			JSONObject root = new JSONObject(json);
			long mainId = root.optLong("wooid");
			JSONArray arr = root.getJSONArray("woos");
			if (arr.length() < 1){
				return -2;
			}

			for (int k = 0; k < arr.length(); k++) {
				JSONObject o = arr.optJSONObject(k);
				if (o == null)
					continue;
				D1 r = new D1();

				r.setId(o.optLong("id"));
				r.setU1(o.optLong("u1"));
				r.setU2(o.optInt("u2"));
				r.setU3(o.optInt("u3"));
				r.setU4(o.optString("u4"));
				r.setU5(o.optString("u5"));
				try {
					// Resolving u5 and u11 needs the context to be an Activity. If the cast or
					// resolveUrl fails, the raw JSON string stays.
					r.setU5(WebBridge.resolveUrl((Activity)context, r.getU5()));
				} catch (Exception ex) {					
				}
				r.setU6(o.optInt("u6"));
				r.setU7(o.optInt("u7"));
				r.setU8(o.optInt("u8"));
				r.setU9(o.optString("u9"));
				r.setU10(o.optString("u10"));
				r.setU11(o.optString("u11"));
				try {
					r.setU11(WebBridge.resolveUrl((Activity)context, r.getU11()));
				} catch (Exception ex) {					
				}
				r.setU12(o.optInt("u12"));
				r.setU13(o.optInt("u13"));
				r.setU14(o.optLong("u14"));
				r.setU15(o.optString("u15"));
				
				records.add(r);
			}
			
			return mainId;
		} catch (Exception e) {
			return -3;
		}

	}

}
