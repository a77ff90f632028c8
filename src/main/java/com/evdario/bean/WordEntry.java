/*
 * Persisted entry of the word package keyed by the word. getPronounce and getMeaning read u1 and
 * u2 under clearer names, and there are no named setters.
 */
package com.evdario.bean;

import com.evdario.woo.Persistent;

/**
 * A word of the word package: u1 phonetic and u2 meaning (Base64 in the file), u9 card id.
 */
public class WordEntry extends Persistent {
	private String id = "";
	private String u1 = "";
	private String u2 = "";
	private int u9;

	public WordEntry() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getU1() {
		return u1;
	}

	/**
	 * Stores the value exactly as given; any Base64 decoding happens outside this class.
	 */
	public void setU1(String u1) {
		this.u1 = u1;
	}

	public String getU2() {
		return u2;
	}

	public void setU2(String u2) {
		this.u2 = u2;
	}

	public int getU9() {
		return u9;
	}

	public void setU9(int u9) {
		this.u9 = u9;
	}

	public String getPronounce() {
		return u1;
	}

	public String getMeaning() {
		return u2;
	}
}
