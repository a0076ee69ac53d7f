package com.ailk.common.data.impl;

import com.ailk.common.data.IData;

import java.util.HashMap;

/**
 * Stand-in for the framework's data row class.
 */
public class Data extends HashMap<String, Object> implements IData {

	private static final long serialVersionUID = 1L;

	public String getString(String name) {
		return getString(name, null);
	}

	public String getString(String name, String defaultValue) {
		Object value = get(name);
		return null == value ? defaultValue : value.toString();
	}

	public int getInt(String name, int defaultValue) {
		Object value = get(name);
		if (null == value)
			return defaultValue;
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
	}
}
