/*
 * Persisted cache row for one entry of a practice group, with a long id and text fields that all
 * start as "", so an unset field reads as empty text rather than null.
 */
package com.evdario.bean;

import com.evdario.woo.Persistent;

/**
 * A cached word or sentence of a practice group: u1 0 for the word itself, u2 text, u3 meaning, u4
 * phonetic, u5 audio URL.
 */
public class HistoryRecord extends Persistent {
	private long id;
	/**
	 * Any value other than 0 marks an entry that is not the word itself.
	 */
	private int u1;
	private String u2 = "";
	private String u3 = "";
	private String u4 = "";
	private String u5 = "";

	public HistoryRecord() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getU1() {
		return u1;
	}

	public void setU1(int u1) {
		this.u1 = u1;
	}

	public String getU2() {
		return u2;
	}

	public void setU2(String u2) {
		this.u2 = u2;
	}

	public String getU3() {
		return u3;
	}

	public void setU3(String u3) {
		this.u3 = u3;
	}

	public String getU4() {
		return u4;
	}

	public void setU4(String u4) {
		this.u4 = u4;
	}

	public String getU5() {
		return u5;
	}

	public void setU5(String u5) {
		this.u5 = u5;
	}
}
