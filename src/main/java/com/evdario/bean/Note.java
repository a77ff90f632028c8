/*
 * Persisted result of one test, keyed by the time it was taken. The U-named accessors and the
 * named ones such as setScore and getAnswers reach the same fields, so a value written through one
 * name reads back through the other.
 */
package com.evdario.bean;

import com.evdario.woo.Persistent;

/**
 * A test result: id test time (yyyyMMddHHmm), u1 book, u2 unit, u3 answers JSON, u4 score, u5
 * duration (s), u6 mode, u7 times JSON.
 */
public class Note extends Persistent {
	/**
	 * A yyyyMMddHHmm stamp has 12 digits, more than an int can hold (its limit, 2147483647, has
	 * 10), hence long.
	 */
	private long id;
	private long u1;
	private long u2;
	/**
	 * Answers and times are JSON text but start as "", which is not valid JSON, until they are
	 * set.
	 */
	private String u3 = "";
	private int u4;
	private int u5;
	private int u6;
	private String u7 = "";

	public Note() {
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

	public long getU2() {
		return u2;
	}

	public void setU2(long u2) {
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

	public String getU7() {
		return u7;
	}

	public void setU7(String u7) {
		this.u7 = u7;
	}

	/**
	 * Book and unit have setters only; read them back through getU1 and getU2.
	 */
	public void setBookId(long bookId) {
		this.u1 = bookId;
	}

	public void setUnitId(long unitId) {
		this.u2 = unitId;
	}

	public String getAnswers() {
		return u3;
	}

	public void setAnswers(String answers) {
		this.u3 = answers;
	}

	public int getScore() {
		return u4;
	}

	public void setScore(int score) {
		this.u4 = score;
	}

	public int getDuration() {
		return u5;
	}

	public void setDuration(int duration) {
		this.u5 = duration;
	}

	public int getMode() {
		return u6;
	}

	public void setMode(int mode) {
		this.u6 = mode;
	}

	public String getTimes() {
		return u7;
	}

	public void setTimes(String times) {
		this.u7 = times;
	}
}
