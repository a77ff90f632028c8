/*
 * Test-paper unit row whose named getters read the title, total score, time limit and kind
 * columns.
 */
package com.evdario.bean;

import com.evdario.woo.Persistent;

/**
 * A unit of a test paper: u1 title, u2 section, u3 total score, u4 time limit (s), u5 kind (0
 * heading), u6 order.
 */
public class Chapter2 extends Persistent {
	private long id;
	private String u1 = "";
	/**
	 * u2 is the section the unit belongs to, held as a long id.
	 */
	private long u2;
	private int u3;
	/**
	 * u4 is in seconds, so a 30-minute unit stores 1800.
	 */
	private int u4;
	/**
	 * Kind 0 marks a heading row.
	 */
	private int u5;
	/**
	 * u6 orders the units within their section.
	 */
	private int u6;

	public Chapter2() {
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

	public long getU2() {
		return u2;
	}

	public void setU2(long u2) {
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

	public String getTitle() {
		return u1;
	}

	public int getTotalScore() {
		return u3;
	}

	public int getTimeLimit() {
		return u4;
	}

	public int getKind() {
		return u5;
	}
}
