package com.ailk.database.util;

import com.ailk.common.data.IData;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the framework's SQL builder: keeps a line only when each of its :NAME parameters
 * has a non-empty value in the data, so that one statement serves optional filters.
 */
public class SQLParser {

	// A quoted literal, skipped whole, or a :NAME parameter.
	private static final Pattern PARAMETER = Pattern.compile("'[^']*'|:(\\w+)");

	private final IData param;
	private final StringBuilder sql = new StringBuilder();

	public SQLParser(IData param) {
		this.param = param;
	}

	public void addSQL(String line) {
		List<String> names = new ArrayList<String>();
		toJdbc(line, names);
		for (String name : names) {
			String value = param.getString(name);
			if (null == value || value.isEmpty())
				return;
		}
		sql.append(line).append('\n');
	}

	public String getSQL() {
		return sql.toString();
	}

	/**
	 * Puts a ? in place of each :NAME outside quotes and adds NAME to names, in order.
	 */
	public static String toJdbc(String sql, List<String> names) {
		Matcher m = PARAMETER.matcher(sql);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			if (null != m.group(1)) {
				names.add(m.group(1));
				m.appendReplacement(out, "?");
			}
		}
		return m.appendTail(out).toString();
	}
}
