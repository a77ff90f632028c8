/*
 * Record of one downloaded book file, with readable accessors that alias the u1..u4 columns.
 */
package com.evdario.bean;

import com.evdario.woo.Persistent;

/**
 * A downloaded file of a book: u1 book, u2 chapter, u3 type, u4 URL.
 */
public class Bookmark2 extends Persistent {
	/**
	 * Unlike the other rows here, id and the book and chapter columns are int rather than long.
	 */
	private int id;
	private int u1;
	private int u2;
	private int u3;
	private String u4 = "";
	private String u5 = "";

	public Bookmark2() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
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

	public int getBookId() {
		return u1;
	}

	/**
	 * setBookId and setU1 write the same field, so either name has the same effect; the same holds
	 * for the chapter, type and URL pairs.
	 */
	public void setBookId(int bookId) {
		this.u1 = bookId;
	}

	public int getChapterId() {
		return u2;
	}

	public void setChapterId(int chapterId) {
		this.u2 = chapterId;
	}

	public int getType() {
		return u3;
	}

	public void setType(int type) {
		this.u3 = type;
	}

	public String getUrl() {
		return u4;
	}

	public void setUrl(String url) {
		this.u4 = url;
	}
}
