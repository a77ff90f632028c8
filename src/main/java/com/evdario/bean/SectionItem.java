/*
 * Persisted row whose text fields start as "" rather than null. The title must be Base64-decoded
 * before it is shown.
 */
package com.evdario.bean;

import com.evdario.woo.Persistent;

/**
 * A section of a book: u1 start ms, u2 info, u3 Base64 title.
 */
public class SectionItem extends Persistent {
	private long id;
	/**
	 * Held as long because milliseconds in an int overflow after about 24.8 days.
	 */
	private long u1;
	private String u2 = "";
	private String u3 = "";

	public SectionItem() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getU1() {
		return u1;
	}

	public void setU1(long u1) {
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
}
