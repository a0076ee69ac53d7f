package com.ailk.database.dbconn;

import com.ailk.common.config.GlobalCfg;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for the framework's connection pools: each data source NAME is the JDBC URL given as
 * datasource.NAME.url in global.properties, and every call opens a new connection.
 */
public class ConnectionManagerFactory {

	private static final IConnectionManager manager = new IConnectionManager() {
		public Connection getConnection(String name) throws SQLException {
			Connection conn = DriverManager.getConnection(GlobalCfg.getProperty("datasource." + name + ".url"));
			conn.setAutoCommit(false);
			return conn;
		}
	};

	public static IConnectionManager getConnectionManager() {
		return manager;
	}
}
