/*
 * A string-keyed map of mixed values; the element accessors read any value as its toString text
 * and write plain strings.
 */
package com.tellelio.core.data;

import java.util.HashMap;

/**
 * 数据项集合
 */
public class DataMap extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public String getElementValue(String name) {
		Object value = get(name);
		// A missing key and a key mapped to null both give null.
		return null == value ? null : value.toString();
	}

	public void setElementValue(String name, String value) {
		put(name, value);
	}

}
