/*
 * Persisted record for one range of a download. Chunks of one task share id and differ by u1. The
 * empty constructor with setters fills a stored row field by field, while the full constructor
 * builds a chunk in one call.
 */
package com.evdario.bean;

import com.evdario.woo.Persistent;

/**
 * One byte range of a download task: id task, u1 chunk, u2-u3 range, u4 bytes done, u5 URL.
 */
public class DownloadChunk extends Persistent {
	private int id;
	private int u1;
	private int u2;
	private int u3;
	private int u4;
	/**
	 * Starts as "", not null, when the chunk is built with the empty constructor.
	 */
	private String u5 = "";

	public DownloadChunk() {
	}

	public DownloadChunk(int id, int u1, int u2, int u3, int u4, String u5) {
		this.id = id;
		this.u1 = u1;
		this.u2 = u2;
		this.u3 = u3;
		this.u4 = u4;
		this.u5 = u5;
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

	public int getU4() {
		return u4;
	}

	public void setU4(int u4) {
		this.u4 = u4;
	}

	public String getU5() {
		return u5;
	}

	public void setU5(String u5) {
		this.u5 = u5;
	}
}
