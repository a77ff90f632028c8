/*
 * Browsing history row with a URL, a title and a long order value in u3.
 */
package com.evdario.bean;

import com.evdario.woo.Persistent;

/**
 * A browsing history entry: u1 URL, u2 title, u3 order.
 */
public class BookmarkRecord extends Persistent {
	private long id;
	private String u1 = "";
	private String u2 = "";
	/**
	 * u3 is the ordering value; as a long it can hold values beyond int range.
	 */
	private long u3;

	public BookmarkRecord() {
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

	public long getU3() {
		return u3;
	}

	public void setU3(long u3) {
		this.u3 = u3;
	}
}
