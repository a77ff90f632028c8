/*
 * Turns JSON documents whose rows sit under the "evdario" array into what the screens use: lists
 * of string maps for menus, word tables and chapter lists, one range object for a single chapter,
 * and D1 beans for a fetched book list. The three list parsers return null for a null document.
 * Otherwise they keep whatever rows were built before an exception, so a bad row cuts the list
 * short rather than failing the call. parseChapters also rewrites Navigator.positions, the static
 * array of chapter start IDs; parseRange reads the same "from" values to give one chapter's
 * "from"/"to" pair.
 */
package com.evdario.ads;

import android.app.Activity;
import android.content.Context;

import com.evdario.bean.D1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 处理json格式数据的工具类
 * 包括的方法：解析主页面数据、解析分词表数据、解析课文列表数据
 */

public class BookParser {

    /** 解析主页面的菜单. */
    public static List parseMenu(Context act, JSONObject json) {
        // Null JSON gives null. Otherwise this returns a list, empty when "evdario" is missing,
        // holding every row parsed before any failure.
        if (json != null) {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            try {
                JSONArray arr = json.getJSONArray("evdario");
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = (JSONObject) arr.opt(i);// 一条菜单
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("title", obj.optString("title"));
                    // "titleen" goes through Navigator.replaceAll with "<br>" and a newline as
                    // arguments. The other three keys are copied as strings, and optString gives
                    // "" for a missing key, so every map always has all four keys.
                    map.put("titleen", Navigator.replaceAll(obj.optString("titleen"), "<br>", "\n"));
                    map.put("url", obj.optString("url"));
                    map.put("level", obj.optString("level"));
                    list.add(map);
                }
            } catch (Exception ex) {
            }
            return list;
        } else {
            return null;
        }
    }

    /** 解析词汇列表. */
    public static List parseWords(Context act, JSONObject json) {
        if (json != null) {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            try {
                JSONArray arr = json.getJSONArray("evdario");
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = (JSONObject) arr.opt(i);// 分词表*一条分词
                    Map<String, Object> map = new HashMap<String, Object>();// 一条分词
                    map.put("wl_word", obj.optString("word"));
                    // Pronunciations arrive with HTML entities, and unescapeHtml3 turns, for
                    // example, "&aelig;" into "æ" so the list shows real phonetic characters. The
                    // output keys carry a "wl_" prefix that the JSON keys do not have.
                    map.put("wl_pronounce", StringEscapeUtils.unescapeHtml3(obj.optString("pronounce")));
                    map.put("wl_meaning", obj.optString("meaning"));
                    list.add(map);
                }
            } catch (Exception ex) {
            }
            return list;
        } else {
            return null;
        }
    }

    /** 解析课文列表.
     *  解析课文列表并把所有课文起始ID存进数组. */
    public static List parseChapters(Context act, JSONObject json) {
        if (json != null) {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            ArrayList<Long> sameidArr = new ArrayList<Long>();

            try {
                JSONArray arr = json.getJSONArray("evdario");
                // The static array is replaced before the loop and sized to the row count, so
                // after a successful call Navigator.positions[i] is the "from" ID of chapter i, or
                // 0 when a row lacks it. If "evdario" is missing, getJSONArray throws first and
                // the previous array stays in place.
                Navigator.positions = new long[arr.length()];
                int lineIndex = 0;
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = (JSONObject) arr.opt(i);// 一条课文
                    Map<String, Object> map = new HashMap<String, Object>();
                    // Display numbers are 1-based: rows 0, 1 and 2 are labelled "1.", "2." and
                    // "3.".
                    map.put("lindex", (i + 1) + ".");
                    map.put("title", obj.optString("en"));
                    map.put("info", obj.optString("cn"));
                    Navigator.positions[lineIndex] = obj.optLong("from");
                    sameidArr.add(Navigator.positions[lineIndex]);
                    lineIndex++;
                    list.add(map);
                }
            } catch (Exception ex) {
            }
            return list;
        } else {
            return null;
        }
    }

    /** 取课文区域.
     *  读取课文区域，计算课文区域的ID范围. */
    public static JSONObject parseRange(Context act, JSONObject json, int position) {
        // Builds the ID range of one chapter. "from" is its own start ID and "to" is the next
        // chapter's start, or -1 for the last chapter. With starts 1, 40 and 90, position 1 gives
        // from 40, to 90, and position 2 gives from 90, to -1. A null document, a missing array or
        // an out-of-range position leaves an empty object: for an out-of-range position opt
        // returns null, so the first optString throws. A failure part-way keeps the keys already
        // put.
        JSONObject objRange = new JSONObject();
        if (json != null) {
            try {
                JSONArray arr = json.getJSONArray("evdario");
                // 当前课文
                JSONObject current = (JSONObject) arr.opt(position);
                objRange.put("en", current.optString("en"));
                objRange.put("cn", current.optString("cn"));
                objRange.put("from", current.optLong("from"));
                // 下一课文
                if (position + 1 >= arr.length()) {
                    objRange.put("to", -1);
                } else {
                    JSONObject next = (JSONObject) arr.opt(position + 1);
                    objRange.put("to", next.optLong("from"));
                }
            } catch (Exception ex) {
            }
        }
        return objRange;
    }

    /** 解析书目数据.
     *  返回数据编号；无数据为-1，空列表为-2，出错为-3. */
    public static long parseBooks(Context act, String bookUrl, ArrayList<D1> books) {
        // Result codes: -1 when the fetch returns null, -2 when the array is empty, and -3 for any
        // exception, such as malformed JSON or a missing "evdario" key. Otherwise the result is
        // the document's "wooid" value, or 0 if that is absent. Books are appended to the caller's
        // list, which is not cleared first.
        try {
            // 读取JSON数据
            String json = NetUtil.fetchText(act, bookUrl);
            if (json == null) {
                return -1;
            }

            // 解析JSON数据
            long dataId = 0;
            JSONObject obj = new JSONObject(json);// json数据
            dataId = obj.optLong("wooid");// 数据编号
            JSONArray arr = obj.getJSONArray("evdario");// json数据的数组
            if (arr.length() < 1) {
                return -2;
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject entry = arr.optJSONObject(i);// 一条书目
                // Entries that are not JSON objects are skipped rather than failing the whole
                // list.
                if (entry == null) {
                    continue;
                }
                D1 book = new D1();
                book.setId(entry.optLong("id"));
                book.setU1(entry.optLong("u1"));
                book.setU2(entry.optInt("u2"));
                book.setU3(entry.optInt("u3"));
                book.setU4(entry.optString("u4"));
                book.setU5(entry.optString("u5"));
                // u5 and u11 are rewritten through WebBridge.resolveUrl with the context cast to
                // Activity. If the cast or the call throws, the raw string from the JSON is kept.
                try {
                    book.setU5(WebBridge.resolveUrl((Activity) act, book.getU5()));
                } catch (Exception ex) {
                }
                book.setU6(entry.optInt("u6"));
                book.setU7(entry.optInt("u7"));
                book.setU8(entry.optInt("u8"));
                book.setU9(entry.optString("u9"));
                book.setU10(entry.optString("u10"));
                book.setU11(entry.optString("u11"));
                try {
                    book.setU11(WebBridge.resolveUrl((Activity) act, book.getU11()));
                } catch (Exception ex) {
                }
                book.setU12(entry.optInt("u12"));
                book.setU13(entry.optInt("u13"));
                book.setU14(entry.optLong("u14"));
                book.setU15(entry.optString("u15"));
                books.add(book);
            }

            return dataId;
        } catch (Exception ex) {
            return -3;
        }
    }
}
