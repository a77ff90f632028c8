/*
 * Persisted saved word keyed by the word text itself rather than a number. Its strings start as ""
 * and its counts at 0.
 */
package com.evdario.bean;

import com.evdario.woo.Persistent;

/**
 * A saved word: id the word, u1 meaning, u2 phonetic, u3 level, u4 known, u5/u6 right/wrong, u7
 * their difference.
 */
public class Word extends Persistent {
	private String id = "";
	private String u1 = "";
	private String u2 = "";
	private int u3;
	private boolean u4;
	private int u5;
	private int u6;
	/**
	 * Stored, not computed: nothing in the class derives it from u5 and u6, so code that changes
	 * either count has to set it too.
	 */
	private int u7;
	private int u8;

	public Word() {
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

	public boolean getU4() {
		return u4;
	}

	public void setU4(boolean u4) {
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
}
