package com.ailk.common.data;

import java.util.Map;

/**
 * Stand-in for the framework's data row: a name-to-value map whose values may be strings or, as
 * read from the database, numbers.
 */
public interface IData extends Map<String, Object> {

	String getString(String name);

	String getString(String name, String defaultValue);

	int getInt(String name, int defaultValue);
}
