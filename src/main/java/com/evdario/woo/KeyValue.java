/*
 * A record holding one text key and its value; both start empty, and select skips NULL columns, so
 * a NULL read back stays "".
 */
package com.evdario.woo;

/**
 * A named text value, stored in the KeyValue table.
 */
public class KeyValue extends Persistent {
	private String key = "";
	private String value = "";

	public KeyValue() {
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
