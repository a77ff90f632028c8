/*
 * Reading record keyed by the book id, holding the chapter and word positions, their display
 * titles and an open count as plain columns.
 */
package com.evdario.bean;

import com.evdario.woo.Persistent;

/**
 * A reading record: id book, u1 chapter, u2 word, u3/u4 book and chapter titles, u7 open count.
 */
public class Bookmark extends Persistent {
	private long id;
	/**
	 * u1 and u2 are the chapter and word positions, while u3 and u4 hold the matching book and
	 * chapter titles.
	 */
	private int u1;
	private int u2;
	private String u3 = "";
	private String u4 = "";
	private String u5 = "";
	private String u6 = "";
	/**
	 * u7 counts opens; incrementing and saving it is up to the caller.
	 */
	private int u7;

	public Bookmark() {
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

	public int getU2() {
		return u2;
	}

	public void setU2(int u2) {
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

	public String getU6() {
		return u6;
	}

	public void setU6(String u6) {
		this.u6 = u6;
	}

	public int getU7() {
		return u7;
	}

	public void setU7(int u7) {
		this.u7 = u7;
	}
}
