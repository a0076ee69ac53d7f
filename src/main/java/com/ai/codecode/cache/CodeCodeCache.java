/*
 * Loads every SQL definition row into a CodeCodeRecord for a read-only local cache, keyed by table
 * name and reference joined with keySeparator.
 */
package com.ai.codecode.cache;

import com.ai.codecode.CodeCode;
import com.ai.codecode.CodeCodeDAO;
import com.ai.codecode.CodeCodeRecord;
import com.ailk.cache.localcache.AbstractReadOnlyCache;
import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;

import java.util.HashMap;
import java.util.Map;

public class CodeCodeCache extends AbstractReadOnlyCache {

	/**
	 * key分隔符
	 */
	public static final char keySeparator = '^';

	/**
	 * 子类须覆盖 <br>
	 * 加载所有数据
	 * 
	 * @return Map<key, value> 缓存需要用到的所有数据
	 * @throws Exception
	 */
	@Override
	public Map<String, Object> loadData() throws Exception {
		Map<String, Object> rtn = new HashMap<String, Object>();
		CodeCodeDAO dao = new CodeCodeDAO(CodeCode.getConnName());
		IDataset datas = dao.queryCodeCodeData();
		int size = datas.size();
		for (int i = 0; i < size; i++) {
			IData data = datas.getData(i);
			String tabName = data.getString("TAB_NAME");
			String sqlRef = data.getString("SQL_REF");
			// Defaults: an absent statement becomes empty, absent IS_CACHE becomes N, absent TTL
			// becomes 0; a negative TTL is later stored as 0.
			String sqlStmt = data.getString("SQL_STMT", "");
			String isCache = data.getString("IS_CACHE", "N");
			String refTabName = data.getString("REL_TAB_NAME");
			String refParamName = data.getString("REL_PARAM_NAME");
			int ttl = data.getInt("TTL", 0);
			CodeCodeRecord record = new CodeCodeRecord();
			record.setTabName(tabName);
			record.setSqlRef(sqlRef);
			record.setSqlStmt(sqlStmt);
			record.setCache(isCache.charAt(0));
			record.setTTL(ttl);
			// Blank or missing related names leave the record's sets empty.
			record.setRefTabName(refTabName);
			record.setRefParamName(refParamName);
			// A later row with the same table and reference overwrites the earlier record.
			rtn.put(// key
					tabName + keySeparator + sqlRef,
					// value
					record);
		}

		return rtn;
	}

}
