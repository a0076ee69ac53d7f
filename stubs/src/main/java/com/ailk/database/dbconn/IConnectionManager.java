package com.ailk.database.dbconn;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the framework's connection manager: opens the named data source, auto-commit off.
 */
public interface IConnectionManager {

	Connection getConnection(String name) throws SQLException;
}
