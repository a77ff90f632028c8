/*
 * Persisted chapter text with a long id. All four text fields start as "", so a row with a missing
 * part reads as empty text, not null.
 */
package com.evdario.bean;

import com.evdario.woo.Persistent;

/**
 * The text of a chapter: u1/u2 DES hex heads, u3/u4 plain tails.
 */
public class ItemDetail extends Persistent {
	private long id;
	/**
	 * Hex text of a DES-encrypted head, which must be hex-decoded and decrypted before use, unlike
	 * u3 and u4.
	 */
	private String u1 = "";
	private String u2 = "";
	private String u3 = "";
	private String u4 = "";

	public ItemDetail() {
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

	public String getU4() {
		return u4;
	}

	public void setU4(String u4) {
		this.u4 = u4;
	}
}
