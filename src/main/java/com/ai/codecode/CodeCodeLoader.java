/*
 * Command-line deployer that stores .sql files as CODE_CODE rows, using a file's directory name as
 * TAB_NAME and its base name as SQL_REF. main opens the shared connection, loads the set of
 * cacheable tables, then loads either every subdirectory of the directories listed in a --dirFile
 * list or each path in a --sqlFile list. loadSql reads IS_CACHE and TTL options from the first
 * line, strips -- comments and blank lines, and for queries records the referenced tables and
 * parameters found by the Oracle analyzer. It then replaces the row under a savepoint.
 * loadCacheTables must run before any loadSql, because checkUseCache reads the set it fills.
 */
package com.ai.codecode;

import com.ai.codecode.analyze.ISQLSyntaxAnalyzer;
import com.ai.codecode.analyze.impl.OracleSQLSyntaxAnalyzer;
import com.ailk.database.dbconn.ConnectionManagerFactory;
import com.ailk.database.dbconn.IConnectionManager;
import com.ailk.org.apache.commons.io.FilenameUtils;
import com.ailk.org.apache.commons.lang3.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 部署命令行工具
 * 读取指定的.sql文件,将内容部署到CODE_CODE表中
 */
public class CodeCodeLoader {

	private static final Logger log = Logger.getLogger(CodeCodeLoader.class);

	/**
	 * One analyzer instance extracts both the table names and the parameter names.
	 */
	private static final ISQLSyntaxAnalyzer analyzer = OracleSQLSyntaxAnalyzer.getInstance();

	/**
	 * Set once in main and shared by every statement; changes are committed per directory, or once
	 * at the end of a --sqlFile list.
	 */
	private static Connection conn = null;

	private static Set<String> cacheTables = new HashSet<String>();

	/**
	 * Holds the absolute paths that checkUseCache found cacheable but not declared, printed in the
	 * final report.
	 */
	private static List<String> canUseCacheSqls = new ArrayList<String>(100);

	/*
	 * 删除行中引号外以--开始的单行注释
	 * 多行注释不处理
	 */
	final static String trimSqlComment(String rawSql) {
		// Example: "select 'a--b' from t -- note" becomes "select 'a--b' from t ", because the
		// dashes inside quotes are kept and everything after the first unquoted "--" is dropped.
		StringBuilder sql = new StringBuilder(50);
		boolean inQuota = false;
		int len = rawSql.length();
		for (int i = 0; i < len; i++) {
			char c = rawSql.charAt(i);

			// The toggle happens before the append, so the quote character itself is kept in
			// either branch.
			if ('\'' == c)
				inQuota = !inQuota;

			// 引号中的内容不处理
			if (inQuota) {
				sql.append(c);
			}
			// 引号外的内容才进行处理
			else {
				// 忽略--的内容
				if ('-' == c && (i + 1 < rawSql.length()) && '-' == rawSql.charAt(i + 1)) {
					return sql.toString();
				} else {
					sql.append(c);
				}
			}

		}
		return sql.toString();
	}

	/*
	 * 解析行级注释中的参数
	 * 格式: --KEY1=VALUE1&KEY2=VALUE2
	 */
	static Map<String, String> parseParamLine(String line) throws Exception {

		// Example: "-- IS_CACHE=Y & TTL=600" yields IS_CACHE=Y and TTL=600, and a line that does
		// not start with "--" yields an empty map.
		Map<String, String> rtn = new HashMap<String, String>();

		line = line.trim();
		if (line.startsWith("--")) {

			line = line.substring(2);
			String[] arrSplit = line.split("[&]");
			for (String strSplit : arrSplit) {
				// key=value格式的
				String[] arrSplitEqual = strSplit.split("[=]");
				// Pieces without '=' or with nothing after it are skipped, and for "A=B=C" only B
				// is kept as the value.
				if (arrSplitEqual.length > 1) {
					rtn.put(arrSplitEqual[0].trim(), arrSplitEqual[1].trim());
				}
			}

		}

		return rtn;
	}

	/**
	 * 删除已经部署的配置
	 * 
	 * @param tabName
	 * @param sqlRef
	 */
	private static void delete(String tabName, String sqlRef) {
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement("DELETE FROM CODE_CODE WHERE TAB_NAME = ? AND SQL_REF = ?");
			stmt.setString(1, tabName);
			stmt.setString(2, sqlRef);
			// Errors are logged and swallowed, so loadSql goes on to the insert regardless.
			stmt.execute();
		} catch (SQLException e) {
			log.error("deploy sql error! [" + tabName + "," + sqlRef + "]", e);
		} finally {
			try {
				if (null != stmt) {
					stmt.close();
				}
			} catch (SQLException e) {
				log.error("deploy sql error! [" + tabName + "," + sqlRef + "]", e);
			}
		}
	}

	/**
	 * 部署SQL语句
	 * 
	 * @param tabName
	 * @param sqlRef
	 * @param sqlStmt
	 * @param relTableName
	 */
	private static boolean insert(String tabName, String sqlRef, String sqlStmt, String isCache, int ttl, String relTableName, String relParamName) {
		// On false, loadSql rolls back the delete of the previous row for this key.
		if (sqlStmt.length() > 4000) {
			// Statements over 4000 characters are rejected before any database call.
			log.error("[" + tabName + "," + sqlRef + "]SQL_STMT length larger than 4000!");
			return false;
		}
		PreparedStatement stmt = null;
		try {
			stmt = conn
					.prepareStatement("INSERT INTO CODE_CODE(TAB_NAME,SQL_REF,SQL_STMT,VERSION,CREA_STAFF,CREA_DATE,UPD_STAFF,UPD_DATE,IS_CACHE,TTL,REL_TAB_NAME,REL_PARAM_NAME) " + "VALUES(?,?,?,?,'RC',SYSDATE,'RC',SYSDATE,?,?,?,?)");
			stmt.setString(1, tabName);
			stmt.setString(2, sqlRef);
			stmt.setString(3, sqlStmt);
			stmt.setInt(4, 1);
			// VERSION is always 1 and the staff columns are 'RC'; an undeclared IS_CACHE is stored
			// as "N".
			stmt.setString(5, null == isCache ? "N" : isCache);
			stmt.setInt(6, ttl);
			stmt.setString(7, relTableName);
			stmt.setString(8, relParamName);
			stmt.execute();
			// true is returned only after execute succeeds; any SQLException falls through to the
			// final false.
			return true;
		} catch (SQLException e) {
			log.error("deploy sql error! [" + tabName + "," + sqlRef + "]", e);
		} finally {
			try {
				if (null != stmt) {
					stmt.close();
				}
				if (log.isDebugEnabled()) {
					log.debug("deploy sql ok! [" + tabName + "," + sqlRef + "]");
				}
			} catch (SQLException e) {
				log.error("deploy sql error! [" + tabName + "," + sqlRef + "]", e);
			}
		}
		return false;
	}

	/**
	 * 从CACHE_TABLES表中装载能缓存的表的名字
	 */
	private static void loadCacheTables() {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement("SELECT TABLE_NAME FROM CACHE_TABLES WHERE STATE = ?");
			stmt.setString(1, "U");
			// Only tables in state 'U' count as cacheable.
			rs = stmt.executeQuery();
			while (rs.next()) {
				String tableName = rs.getString("TABLE_NAME");
				cacheTables.add(tableName);
			}
			System.out.println("+-------------------------------------+");
			System.out.println(" 能被缓存的表数量: " + cacheTables.size());
			System.out.println("+-------------------------------------+");
		} catch (SQLException e) {
			// A failure is only logged, which leaves the set empty, and checkUseCache then treats
			// any query with tables as not cacheable.
			log.error("loadCacheTables error!", e);
		} finally {
			try {
				if (null != rs)
					rs.close();
				if (null != stmt)
					stmt.close();
			} catch (SQLException e) {
				log.error("loadCacheTables error!", e);
			}
		}
	}

	/**
	 * 装载指定的SQL语句
	 * 
	 * @param tabName
	 * @param sqlFile
	 * @throws Exception
	 */
	private static void loadSql(String tabName, File sqlFile) throws Exception {
		// SQL_REF is the file name without its ".sql" suffix, and matching is case-sensitive.
		String sqlRef = StringUtils.removeEnd(sqlFile.getName(), ".sql");

		String relTableName = "";
		String relParamName = "";
		String isCache = null;
		// TTL defaults to 86400 unless the first line gives a numeric TTL.
		int ttl = 86400;

		log.info("   SQL: [" + tabName + "," + sqlRef + "]");
		StringBuilder sqlbuf = new StringBuilder(200);
		BufferedReader reader = new BufferedReader(new FileReader(sqlFile));
		int lineCnt = 0;
		String line = null;
		while ((line = reader.readLine()) != null) {
			// 分析第一行, 得到可缓存和缓存时间
			if (0 == lineCnt++) {
				Map<String, String> params = parseParamLine(line);
				String strIsCache = params.get("IS_CACHE");
				if (null != strIsCache) {
					// Any value other than Y or N leaves isCache null, which checkUseCache treats
					// as undeclared.
					if (strIsCache.equals("Y")) {
						isCache = "Y";
					} else if (strIsCache.equals("N")) {
						isCache = "N";
					}
				}
				String strTTL = params.get("TTL");
				// isNumeric accepts only digits, so signed or empty values keep the default.
				if (null != strTTL && StringUtils.isNumeric(strTTL)) {
					ttl = Integer.parseInt(strTTL);
				}
			}

			// 去掉结尾的注释
			line = trimSqlComment(line);

			// Whitespace-only lines are dropped, and each kept line ends with "\n", which CodeCode
			// splits on at runtime.
			if (line.trim().equals(""))
				continue;
			sqlbuf.append(line);
			sqlbuf.append("\n");
		}
		reader.close();

		String sql = sqlbuf.toString();
		// 如果不是查询,则不进行SQL分析
		String upperSqlRef = sqlRef.toUpperCase();
		String upperSql = sql.trim().toUpperCase();

		// A file is treated as a query when its SQL_REF starts with SEL, ignoring case, or its
		// text starts with SELECT; other statements keep empty table and parameter lists.
		if (upperSqlRef.startsWith("SEL") || upperSql.startsWith("SELECT")) {
			try {
				// 解析SQL语法,提供查询实际使用到的表和参数
				// 该表名会在缓存时使用
				Set<String> tables = analyzer.extractTables(sql);
				relTableName = StringUtils.join(tables, ',');
				checkUseCache(isCache, sqlFile, tables);
				Set<String> parameters = analyzer.extractParameters(sql);
				relParamName = StringUtils.join(parameters, ',');
			} catch (Exception e) {
				log.error("[" + tabName + "," + sqlRef + "] syntax error!", e);
				// Without its tables and parameters the cache key would never change.
				isCache = "N";
			}
		}

		// The delete and insert stay uncommitted until the caller commits, and the savepoint
		// limits a rollback to this one key.
		Savepoint previous = conn.setSavepoint();
		delete(tabName, sqlRef);
		if (!insert(tabName, sqlRef, sql, isCache, ttl, relTableName, relParamName))
			conn.rollback(previous);
	}

	private static void checkUseCache(String isCache, File sqlFile, Set<String> tables) {
		// couldCache stays true only if every referenced table is in cacheTables; an empty table
		// set also counts as cacheable.
		boolean couldCache = true;

		for (String tableName : tables) {
			boolean contains = cacheTables.contains(tableName);
			if (!contains) {
				couldCache = false;
			}
		}
		// 未声明IS_CACHE且所用表都能缓存的SQL,记入清单
		if (null == isCache && couldCache) {
			canUseCacheSqls.add(sqlFile.getAbsolutePath());
		}
	}

	/**
	 * 装载指定目录下的所有SQL
	 * 
	 * @param dir
	 * @throws Exception
	 */
	private static void loadDirectory(File dir) throws Exception {
		log.info("DIR: " + dir);
		// Only regular files ending in ".sql" are loaded, all with the directory's own name as
		// TAB_NAME; the directory is committed once after all of its files.
		for (File sqlFile : dir.listFiles()) {
			if (sqlFile.isFile() && sqlFile.getName().endsWith(".sql")) {
				loadSql(dir.getName(), sqlFile);
			}
		}
		conn.commit();
	}

	private static String getSqlRef(String pathname) {
		return FilenameUtils.getBaseName(pathname);
	}

	private static String getTabName(String pathname) {
		// Example: "/app/sql/TD_X/SEL_A.sql" has full path "/app/sql/TD_X/", which splits into "",
		// "app", "sql" and "TD_X", so the last part TD_X becomes TAB_NAME.
		String[] splits = FilenameUtils.getFullPath(pathname).split("/");
		if (null == splits || 0 == splits.length)
			throw new RuntimeException("pathname error! " + pathname);
		return splits[splits.length - 1];
	}

	private static void printUsage() {
		System.err.println("Usage: ");
		System.err.println("    java com.ailk.biz.codecode.CCLoader --forceCache true --datasource cen1 --dirFile dir.txt ");
		System.err.println("    java com.ailk.biz.codecode.CCLoader --forceCache true --datasource cen2 --sqlFile sql.txt ");
	}

	/**
	 * 部署入口
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {

		String node = System.getProperty("wade.server.name", "ccd-deploy");
		System.setProperty("wade.server.name", node);

		// Arguments are read by position: --datasource and its name first, then the mode and its
		// list file.
		if (args.length != 4) {
			printUsage();
			return;
		}

		// --datasource cen1
		if (args[0].equals("--datasource")) {
			IConnectionManager manager = ConnectionManagerFactory.getConnectionManager();
			conn = manager.getConnection(args[1]);
		}
		// cacheTables is filled before any SQL is loaded, so checkUseCache sees the complete set.
		loadCacheTables();
		Thread.sleep(2000L);

		// --dirFile|--sqlFile FILE
		if (args[2].equals("--dirFile")) {
			// 打开文件
			BufferedReader reader = new BufferedReader(new FileReader(new File(args[3])));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Lines that start with '#' after trimming are comments in the list file.
				if (line.trim().startsWith("#"))
					continue;
				File dir = new File(line);
				File[] files = dir.listFiles();
				// A null or empty listing is skipped silently, and any non-directory child stops
				// the run; directories loaded before that point remain committed.
				if (null != files && 0 != files.length) {
					for (File file : files) {
						if (!file.isDirectory())
							throw new RuntimeException(file + " is not directory!");
						loadDirectory(file);
					}
				}
			}
			reader.close();
		} else if (args[2].equals("--sqlFile")) {
			BufferedReader reader = new BufferedReader(new FileReader(new File(args[3])));
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (line.trim().startsWith("#"))
					continue;
				String tabName = getTabName(line);
				File sqlFile = new File(line);
				loadSql(tabName, sqlFile);
			}
			// In --sqlFile mode all files are committed together after the last one.
			conn.commit();
			reader.close();
		} else {
			// An unknown mode prints usage, yet the report below is still printed.
			printUsage();
		}

		System.out.println("+-----------------------------+");
		System.out.println("|    能走缓存未走缓存的清单!  |");
		System.out.println("+-----------------------------+");
		// Lists the files whose SQL uses only cacheable tables but that never declared IS_CACHE.
		for (String sql : canUseCacheSqls) {
			System.out.println(sql);
		}

		System.out.println("+-----------------------------+");
		System.out.println("|      DEPLOY COMPLETED!      |");
		System.out.println("+-----------------------------+");

	}

}
