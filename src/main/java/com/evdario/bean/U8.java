/*
 * Persisted resource file keyed by its path inside the package, holding the file's bytes in two
 * parts.
 */
package com.evdario.bean;

import com.evdario.woo.Persistent;

/**
 * A resource file of a book package: id path, u1 DES head, u2 plain tail.
 */
public class U8 extends Persistent {
	private String id = "";
	/**
	 * Both byte arrays stay null until set, unlike id, which starts as "".
	 */
	private byte[] u1;
	private byte[] u2;

	public U8() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public byte[] getU1() {
		return u1;
	}

	public void setU1(byte[] u1) {
		this.u1 = u1;
	}

	public byte[] getU2() {
		return u2;
	}

	public void setU2(byte[] u2) {
		this.u2 = u2;
	}
}
