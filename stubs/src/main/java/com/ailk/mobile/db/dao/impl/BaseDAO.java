package com.ailk.mobile.db.dao.impl;

import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;
import com.ailk.common.data.impl.Data;
import com.ailk.common.data.impl.Dataset;
import com.ailk.common.data.impl.Pagination;
import com.ailk.database.dbconn.ConnectionManagerFactory;
import com.ailk.database.util.SQLParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's DAO: runs selects on the named data source, a connection a query,
 * and returns the rows keyed by column label.
 */
public class BaseDAO {

	private final String connName;

	public BaseDAO(String connName) throws Exception {
		this.connName = connName;
	}

	/**
	 * This DAO makes no writes, so it always releases its connection after a select.
	 */
	public boolean getReleaseConnWithSelect() {
		return true;
	}

	public IDataset queryList(String sql, Object[] params) throws Exception {
		return query(sql, params, null);
	}

	/**
	 * Binds each :NAME from param; returns only the page's rows, or all rows when it is null.
	 */
	public IDataset queryList(String sql, IData param, Pagination pagination) throws Exception {
		List<String> names = new ArrayList<String>();
		String jdbcSql = SQLParser.toJdbc(sql, names);
		Object[] params = new Object[names.size()];
		for (int i = 0; i < params.length; i++)
			params[i] = param.get(names.get(i));
		return query(jdbcSql, params, pagination);
	}

	private IDataset query(String sql, Object[] params, Pagination pagination) throws Exception {
		IDataset rows = new Dataset();
		try (Connection conn = ConnectionManagerFactory.getConnectionManager().getConnection(connName);
				PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			try (ResultSet rs = stmt.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				for (int n = 1; rs.next(); n++) {
					if (null != pagination && n < pagination.getStart())
						continue;
					if (null != pagination && n > pagination.getEnd())
						break;
					IData row = new Data();
					for (int c = 1; c <= meta.getColumnCount(); c++)
						row.put(meta.getColumnLabel(c), rs.getObject(c));
					rows.add(row);
				}
			}
		}
		return rows;
	}
}
