/*
 * Chapter row of a book package, a plain column holder whose named getters alias u1, u2, u5 and
 * u6.
 */
package com.evdario.bean;

import com.evdario.woo.Persistent;

/**
 * A chapter of a book package: u1/u2 titles, u3 Base64 chapter JSON, u4 order, u5 indent, u6 type.
 */
public class BookEntry extends Persistent {
	private long id;
	private String u1 = "";
	private String u2 = "";
	/**
	 * u3 holds Base64 text, so callers must decode it before parsing it as JSON.
	 */
	private String u3 = "";
	/**
	 * u4 is the order key; no named getter exposes it.
	 */
	private int u4;
	private int u5;
	private int u6;

	public BookEntry() {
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

	public String getU3() {
		return u3;
	}

	public void setU3(String u3) {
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

	public String getTitle() {
		return u1;
	}

	public String getSubtitle() {
		return u2;
	}

	/**
	 * Returns the indent column u5, not a separately computed depth.
	 */
	public int getLevel() {
		return u5;
	}

	public int getType() {
		return u6;
	}
}
