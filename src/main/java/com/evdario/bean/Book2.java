/*
 * Shelf record whose columns are the fields u1..u15, each with a getter and setter, plus a few
 * readable aliases; getTitle and getFileName both read u1, so a book's title and file name are one
 * value.
 */
package com.evdario.bean;

import com.evdario.woo.Persistent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A book on the shelf (local.woo): u1 title or file name, u3 type code, u7 storage kind, u8/u9
 * reading position, u11 folder name, u13 download URL, u14 meta JSON.
 */
public class Book2 extends Persistent {
	private long id;
	/**
	 * String columns start as "", so a fresh row never returns null, and getAuthor always has text
	 * to parse.
	 */
	private String u1 = "";
	private String u2 = "";
	private int u3;
	private int u4;
	private int u5;
	private int u6;
	private int u7;
	/**
	 * u8 is the chapter half of the reading position that getChapterIndex returns; u9 holds the
	 * other half.
	 */
	private int u8;
	private int u9;
	private long u10;
	private String u11 = "";
	private String u12 = "";
	private String u13 = "";
	private String u14 = "";
	private int u15;

	public Book2() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getU1() {
		return u1;
	}

	public void setU1(String u1) {
		this.u1 = u1;
	}

	public String getU2() {
		return u2;
	}

	public void setU2(String u2) {
		this.u2 = u2;
	}

	public int getU3() {
		return u3;
	}

	public void setU3(int u3) {
		this.u3 = u3;
	}

	public int getU4() {
		return u4;
	}

	public void setU4(int u4) {
		this.u4 = u4;
	}

	public int getU5() {
		return u5;
	}

	public void setU5(int u5) {
		this.u5 = u5;
	}

	public int getU6() {
		return u6;
	}

	public void setU6(int u6) {
		this.u6 = u6;
	}

	public int getU7() {
		return u7;
	}

	public void setU7(int u7) {
		this.u7 = u7;
	}

	public int getU8() {
		return u8;
	}

	public void setU8(int u8) {
		this.u8 = u8;
	}

	public int getU9() {
		return u9;
	}

	public void setU9(int u9) {
		this.u9 = u9;
	}

	public long getU10() {
		return u10;
	}

	public void setU10(long u10) {
		this.u10 = u10;
	}

	public String getU11() {
		return u11;
	}

	public void setU11(String u11) {
		this.u11 = u11;
	}

	public String getU12() {
		return u12;
	}

	public void setU12(String u12) {
		this.u12 = u12;
	}

	public String getU13() {
		return u13;
	}

	public void setU13(String u13) {
		this.u13 = u13;
	}

	public String getU14() {
		return u14;
	}

	public void setU14(String u14) {
		this.u14 = u14;
	}

	public int getU15() {
		return u15;
	}

	public void setU15(int u15) {
		this.u15 = u15;
	}

	public String getTitle() {
		return u1;
	}

	public int getType() {
		return u3;
	}

	public int getChapterIndex() {
		return u8;
	}

	/**
	 * Same column as getTitle, so setting either one through setU1 changes both.
	 */
	public String getFileName() {
		return u1;
	}

	public String getDirName() {
		return u11;
	}

	/** The "author" key of the meta JSON in u14, or "" when there is none. */
	public String getAuthor() {
		// An empty or malformed u14 throws JSONException and gives ""; valid JSON without "author"
		// also gives "" through optString.
		try {
			return new JSONObject(u14).optString("author");
		} catch (JSONException e) {
			return "";
		}
	}
}
