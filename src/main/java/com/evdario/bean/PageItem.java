/*
 * Persisted question of a test unit. The U-named getters and setters carry the data, and the named
 * getters below only read u1 and u3 to u9 under clearer names.
 */
package com.evdario.bean;

import com.evdario.woo.Persistent;

/**
 * A question of a test unit: u1 title, u2 section, u3 type, u4 text, u5 answer, u6 explanation, u7
 * score, u8 option count, u9 option set, u10 order.
 */
public class PageItem extends Persistent {
	private long id;
	private String u1 = "";
	/**
	 * Id of the section the question belongs to, held as long like the row ids.
	 */
	private long u2;
	private int u3;
	private String u4 = "";
	private String u5 = "";
	private String u6 = "";
	private int u7;
	private int u8;
	/**
	 * FeatureFlags.optionLabel takes an option set as its first argument, but there the letter
	 * depends only on the option number; for example, option 1 is B in every set.
	 */
	private int u9;
	private int u10;

	public PageItem() {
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

	public int getU8() {
		return u8;
	}

	public void setU8(int u8) {
		this.u8 = u8;
	}

	public int getU9() {
		return u9;
	}

	public void setU9(int u9) {
		this.u9 = u9;
	}

	public int getU10() {
		return u10;
	}

	public void setU10(int u10) {
		this.u10 = u10;
	}

	/**
	 * The named getters have no matching setters, and u2 and u10 have no named getter, so writing,
	 * and reading the section and order, go through the U-named accessors.
	 */
	public String getTitle() {
		return u1;
	}

	public int getType() {
		return u3;
	}

	public String getText() {
		return u4;
	}

	public String getAnswer() {
		return u5;
	}

	public String getExplanation() {
		return u6;
	}

	public int getScore() {
		return u7;
	}

	public int getOptionCount() {
		return u8;
	}

	public int getOptionSet() {
		return u9;
	}
}
