/*
 * DAO bound to a named connection that offers two fixed reads: every CODE_CODE row with a non-null
 * SQL_STMT along with its cache columns, and the name and version of each CACHE_TABLES row in
 * state 'U'.
 */
package com.ai.codecode;

import com.ailk.common.data.IDataset;
import com.ailk.mobile.db.dao.impl.BaseDAO;

public class CodeCodeDAO extends BaseDAO {

	public CodeCodeDAO(String connName) throws Exception {
		super(connName);
	}

	public IDataset queryCodeCodeData() throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT TAB_NAME, SQL_REF, SQL_STMT, REL_TAB_NAME, REL_PARAM_NAME, IS_CACHE, TTL");
		sql.append(" FROM CODE_CODE");
		sql.append(" WHERE SQL_STMT IS NOT NULL");
		// The empty array passes no bind values because the statement has no placeholders.
		return this.queryList(sql.toString(), new String[0]);
	}

	public IDataset queryCacheTablesData() throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT TABLE_NAME, VERSION FROM CACHE_TABLES WHERE STATE = ? ");
		return this.queryList(sql.toString(), new String[] { "U" });
	}
}
