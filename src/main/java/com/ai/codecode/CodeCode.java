/*
 * Runs SQL statements stored in the CODE_CODE table, found by table name and SQL reference in a
 * local read-only cache. Each statement is split into lines, and SQLParser builds the final SQL
 * from those lines and the query parameters before it runs on a business connection. Records
 * flagged as cacheable go through the "codecode_cache" memcache. The key that buildCacheKey
 * produces includes the current CACHE_TABLES version of every referenced table, so a version
 * change leads to a new key instead of the old result. When the DAO reports an earlier write on
 * its connection, memcache is skipped entirely.
 */
package com.ai.codecode;

import com.ai.codecode.cache.CacheTablesCache;
import com.ai.codecode.cache.CodeCodeCache;
import com.ailk.cache.localcache.CacheFactory;
import com.ailk.cache.localcache.interfaces.IReadOnlyCache;
import com.ailk.cache.memcache.MemCacheFactory;
import com.ailk.cache.memcache.interfaces.IMemCache;
import com.ailk.common.config.GlobalCfg;
import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;
import com.ailk.common.data.impl.Pagination;
import com.ailk.database.util.SQLParser;
import com.ailk.mobile.db.dao.impl.BaseDAO;
import com.ailk.mobile.tool.cipher.MD5;
import com.ailk.org.apache.commons.lang3.StringUtils;

import java.util.Set;

import org.apache.log4j.Logger;

/**
 * ccConnName, bizConnName and keyPrefix are read from GlobalCfg once, when the class loads, and
 * are shared by every call.
 */
public class CodeCode {

	// 日志
	private static final transient Logger log = Logger.getLogger(CodeCode.class);

	// CCD缓存的数据量,超过则记录日志
	private static final int CCD_MAX_SIZE = 1000;

	// CodeCode数据源
	private static String ccConnName = GlobalCfg.getProperty("codecode.conn.name");
	// 业务数据源
	private static String bizConnName = GlobalCfg.getProperty("biz.conn.name");
	// codecode缓存的前缀
	private static String keyPrefix = GlobalCfg.getProperty("codecode.key.prefix", "");

	/**
	 * 取得CodeCode数据源名称
	 * 
	 * @return String 数据源名称
	 */
	public static String getConnName() {
		// This is the CODE_CODE datasource, not the business datasource that the queries run
		// against.
		return ccConnName;
	}

	/**
	 * 根据表名和SQL引用从缓存中取得SQL语句
	 * 
	 * @param tabname
	 * @param sqlref
	 * @throws Exception
	 */
	public static String getSqlByCodeCode(String tabname, String sqlref) throws Exception {
		IReadOnlyCache cache = CacheFactory.getReadOnlyCache(CodeCodeCache.class);
		// The key is tabname, CodeCodeCache.keySeparator and sqlref joined together, the same form
		// queryListByCodeCode uses for its lookup.
		CodeCodeRecord record = (CodeCodeRecord) cache.get(tabname + CodeCodeCache.keySeparator + sqlref);
		// A missing record raises a NullPointerException carrying both keys, so callers never
		// receive a null statement.
		if (null == record) {
			throw new NullPointerException("在CODE_CODE中找不到SQL语句! TAB_NAME:" + tabname + ",SQL_REF:" + sqlref);
		}
		return record.getSqlStmt();
	}

	/**
	 * Reads straight from CODE_CODE on the CodeCode datasource and bypasses the local cache.
	 */
	private static String querySqlByCodeCode(String tabname, String sqlref) throws Exception {
		CodeCodeDAO ccdao = new CodeCodeDAO(ccConnName);
		IDataset datas = ccdao.queryList("select SQL_STMT from CODE_CODE where TAB_NAME = ? and SQL_REF = ?", new Object[] { tabname, sqlref });
		if (datas.size() == 0) {
			throw new NullPointerException("在CODE_CODE中找不到SQL语句! TAB_NAME:" + tabname + ",SQL_REF:" + sqlref);
		}
		// Only the first returned row is used; a row whose SQL_STMT is null is reported separately
		// below.
		String sqlStmt = (String) datas.get(0, "SQL_STMT");
		if (null == sqlStmt) {
			throw new NullPointerException("CODE_CODE中语句为空! TAB_NAME:" + tabname + " SQL_REF:" + sqlref);
		}
		return sqlStmt;
	}

	/**
	 * 执行CodeCode操作
	 * 
	 * @param tabname
	 * @param sqlref
	 * @param param
	 * @throws Exception
	 */
	public static IDataset queryListByCodeCode(String tabname, String sqlref, IData param) throws Exception {
		// Uses the business datasource and no pagination.
		return queryListByCodeCode(bizConnName, tabname, sqlref, param, null);
	}

	/**
	 * 执行CodeCode操作
	 * 
	 * @param tabname
	 * @param sqlref
	 * @param param
	 * @throws Exception
	 */
	public static IDataset queryListByCodeCode(String connName, String tabname, String sqlref, IData param) throws Exception {
		return queryListByCodeCode(connName, tabname, sqlref, param, null);
	}

	/**
	 * 执行CodeCode操作
	 * 
	 * @param tabname
	 * @param sqlref
	 * @param param
	 * @throws Exception
	 */
	public static IDataset queryListByCodeCode(String connName, String tabname, String sqlref, IData param, Pagination pagination) throws Exception {
		// A new DAO is created on each call, and its connection state decides which branch runs.
		BaseDAO ccdao = new BaseDAO(connName);

		// 之前发生过写操作,则禁用缓存
		if (!ccdao.getReleaseConnWithSelect()) {
			log.debug("之前有写操作，不使用缓存！");

			// In this branch memcache is neither read nor written; only the statement text comes
			// from the local cache.
			String sqlP = getSqlByCodeCode(tabname, sqlref);
			// StringUtils.split treats '\r' and '\n' each as separators and merges runs of them,
			// so blank lines never reach the parser.
			String[] sqls = StringUtils.split(sqlP, "\r\n");
			SQLParser parser = new SQLParser(param);
			for (int i = 0; i < sqls.length; i++) {
				parser.addSQL(sqls[i]);
			}
			String sql = parser.getSQL();
			return ccdao.queryList(sql, param, pagination);
		}

		// start is used only for the timing values in the debug and info logs.
		long start = System.currentTimeMillis();

		// 取得SQL记录
		IReadOnlyCache codecodeCache = CacheFactory.getReadOnlyCache(CodeCodeCache.class);
		CodeCodeRecord record = (CodeCodeRecord) codecodeCache.get(tabname + CodeCodeCache.keySeparator + sqlref);
		if (null == record) {
			throw new NullPointerException("在CODE_CODE中找不到SQL语句! TAB_NAME:" + tabname + ",SQL_REF:" + sqlref);
		}

		// 走缓存,则先从缓存中取数据
		IMemCache memCache = null;
		String cacheKey = null;
		// Non-cacheable records, and a null factory result, fall through to a plain query;
		// memCache stays null, so the write at the end is skipped too.
		if (record.isCache()) {
			memCache = MemCacheFactory.getCache("codecode_cache");
			if (null != memCache) {
				// The key is built only when memcache exists, and the same key is reused for the
				// set after a miss.
				cacheKey = buildCacheKey(tabname, sqlref, param, pagination, record);
				IDataset datas = (IDataset) memCache.get(cacheKey);
				if (null != datas) {

					if (log.isDebugEnabled()) {
						log.debug("hit ccd_cache[" + tabname + "," + sqlref + "], costtime:" + (System.currentTimeMillis() - start) + "ms");
						log.debug("cacheKey:" + cacheKey);
					}
					// Oversized results are only logged, never trimmed; they are still returned.
					if (datas.size() > CCD_MAX_SIZE && log.isInfoEnabled())
						log.info("ccd over maxsize " + CCD_MAX_SIZE + ", tab=" + tabname + ", sqlref=" + sqlref + ", cachekey=" + cacheKey + ", costtime="
								+ (System.currentTimeMillis() - start));

					return datas;
				}
			}
		}

		// 取SQL,进行分析,执行SQL
		String sqlP = record.getSqlStmt();
		// The statement is parsed the same way as in the no-cache branch, with every line handed
		// to SQLParser together with param.
		String[] sqls = StringUtils.split(sqlP, "\r\n");
		SQLParser parser = new SQLParser(param);
		for (int i = 0; i < sqls.length; i++) {
			parser.addSQL(sqls[i]);
		}
		String sql = parser.getSQL();
		IDataset datas = ccdao.queryList(sql, param, pagination);

		// 写入缓存
		if (record.isCache() && null != memCache) {
			if (log.isDebugEnabled()) {
				log.debug("miss ccd_cache[" + tabname + "," + sqlref + "], costtime:" + (System.currentTimeMillis() - start) + "ms");
				log.debug("cacheKey:" + cacheKey);
			}
			// The result is stored with the record's TTL under the key computed before the query
			// ran.
			memCache.set(cacheKey, datas, record.getTTL());
		}

		return datas;
	}

	/*
	 * 根据SQL和目前在CACHE_TABLES中的版本及查询参数，决定缓存的key
	 */
	private static final String buildCacheKey(String tabname, String sqlref, IData param, Pagination pagination, CodeCodeRecord record) throws Exception {
		// Example: prefix P, tab T, sqlref S, referenced table T at version 3, parameter ID=7 and
		// paging 0 to 20 give "P^T^S;T:T=3,;P:ID=7,^S=0,E=20".
		String rtn = null;

		IReadOnlyCache cache = CacheFactory.getReadOnlyCache(CacheTablesCache.class);
		StringBuilder cacheKey = new StringBuilder(300);
		cacheKey.append(keyPrefix).append('^').append(tabname).append('^').append(sqlref);

		// 拼装表版本
		cacheKey.append(";T:");
		Set<String> refTabName = record.getRefTabName();
		for (String tabName : refTabName) {
			// Versions come from CacheTablesCache, so a bumped version in CACHE_TABLES produces a
			// different key on the next call.
			String version = (String) cache.get(tabName);
			if (null == version) {
				// Any referenced table without a version aborts the whole query instead of caching
				// under a key that lacks that table.
				throw new NullPointerException(tabName + "在UOP_CEN1.CACHE_TABLES中未定义!");
			}
			cacheKey.append(tabName + '=' + version + ',');
		}

		// 拼装参数内容
		cacheKey.append(";P:");
		Set<String> refParamName = record.getRefParamName();
		for (String paramName : refParamName) {
			String value = param.getString(paramName);
			// Null parameter values are left out of the key, so an absent parameter and a null one
			// share a key.
			if (null != value) {
				cacheKey.append(paramName + '=' + value + ',');
			}
		}

		// 加入分页信息
		if (null != pagination) {
			// Pagination is part of the key, so each page is cached separately.
			cacheKey.append("^S=" + pagination.getStart() + ",E=" + pagination.getEnd());
		}

		// key过长时取MD5摘要
		if (cacheKey.length() > 250) {
			// Keys over 250 characters are replaced by their MD5 hex digest, which keeps them
			// short at the cost of readability in logs.
			rtn = MD5.hexDigest(cacheKey.toString());
		} else {
			rtn = cacheKey.toString();
		}

		return rtn;
	}

}
