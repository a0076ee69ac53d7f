/*
 * Command-line tool that deletes every row of CODE_CODE on the datasource named by its single
 * argument. It sets a default server name, runs one DELETE, commits, and always closes the
 * statement and connection.
 */
package com.ai.codecode;

import com.ailk.database.dbconn.ConnectionManagerFactory;
import com.ailk.database.dbconn.IConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * 清空CODE_CODE表的命令行工具
 */
public class CodeCodeClear {

	private static final Logger log = Logger.getLogger(CodeCodeClear.class);

	private static void printUsage() {
		System.err.println("Usage: ");
		System.err.println("    java com.ailk.biz.codecode.CCClear cen1");
		System.err.println("    java com.ailk.biz.codecode.CCClear cen2");
	}

	public static void main(String[] args) throws Exception {

		// wade.server.name is written back so it is set to "ccd-deploy" when absent, before the
		// connection manager is obtained.
		String node = System.getProperty("wade.server.name", "ccd-deploy");
		System.setProperty("wade.server.name", node);

		// Any argument count other than one prints usage and leaves the database untouched.
		if (args.length != 1) {
			printUsage();
			return;
		}

		IConnectionManager manager = ConnectionManagerFactory.getConnectionManager();

		Connection conn = manager.getConnection(args[0]);
		PreparedStatement stmt = null;

		try {
			// There is no WHERE clause, so all rows are removed.
			stmt = conn.prepareStatement("DELETE FROM CODE_CODE");
			stmt.execute();
			conn.commit();
		} catch (SQLException e) {
			// Failures are logged and rethrown, and the connection is still closed.
			log.error("CLEAR CODE_CODE ERROR! [" + args[0] + "]", e);
			throw e;
		} finally {
			// Errors while closing are only logged, so they never hide an earlier exception.
			try {
				if (null != stmt)
					stmt.close();
				if (null != conn)
					conn.close();
			} catch (SQLException e) {
				log.error("CLEAR CODE_CODE ERROR! [" + args[0] + "]", e);
			}
		}

	}
}
