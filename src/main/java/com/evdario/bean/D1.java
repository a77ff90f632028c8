/*
 * Timed line of a lesson, stored as a child of the record named in u1 and ordered by u2, with
 * fifteen plain columns and no named aliases.
 */
package com.evdario.bean;

import com.evdario.woo.Persistent;

/**
 * A timed line of a lesson, child of record u1, ordered by u2.
 */
public class D1 extends Persistent {
	private long id;
	/**
	 * u1 holds the parent record's id, so a lesson's lines are those sharing one u1 value.
	 */
	private long u1;
	/**
	 * u2 is the position among siblings; sorting by it gives the line sequence.
	 */
	private int u2;
	private int u3;
	/**
	 * String columns default to "", so a freshly built row never holds null text.
	 */
	private String u4 = "";
	private String u5 = "";
	private int u6;
	private int u7;
	private int u8;
	private String u9 = "";
	private String u10 = "";
	private String u11 = "";
	private int u12;
	private int u13;
	private long u14;
	private String u15 = "";

	public D1() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Returned as long so that it matches the parent's id type.
	 */
	public long getU1() {
		return u1;
	}

	public void setU1(long u1) {
		this.u1 = u1;
	}

	public int getU2() {
		return u2;
	}

	public void setU2(int u2) {
		this.u2 = u2;
	}

	public int getU3() {
		return u3;
	}

	public void setU3(int u3) {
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

	public String getU9() {
		return u9;
	}

	public void setU9(String u9) {
		this.u9 = u9;
	}

	public String getU10() {
		return u10;
	}

	public void setU10(String u10) {
		this.u10 = u10;
	}

	public String getU11() {
		return u11;
	}

	public void setU11(String u11) {
		this.u11 = u11;
	}

	public int getU12() {
		return u12;
	}

	public void setU12(int u12) {
		this.u12 = u12;
	}

	public int getU13() {
		return u13;
	}

	public void setU13(int u13) {
		this.u13 = u13;
	}

	public long getU14() {
		return u14;
	}

	public void setU14(long u14) {
		this.u14 = u14;
	}

	public String getU15() {
		return u15;
	}

	public void setU15(String u15) {
		this.u15 = u15;
	}
}
