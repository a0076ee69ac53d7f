/*
 * Runs the analyzers on one Oracle-style statement holding a join, a schema-qualified table, a
 * subquery, a quoted colon, and parameters inside function calls and ORDER BY. Parameters are
 * checked through MysqlSQLSyntaxAnalyzer.
 */
package com.ai.codecode.analyze.impl;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

public class SQLSyntaxAnalyzerTest {

	/**
	 * 'HH24:MI' must not yield a parameter MI, and :ORD appears only in ORDER BY.
	 */
	private static final String SQL = "SELECT a.ID, NVL(:DEF, 'x') FROM td_a a JOIN uop_cen1.td_b b ON b.ID = a.ID\n"
			+ "WHERE TO_CHAR(a.T, 'HH24:MI') = :TM AND a.K IN (SELECT K FROM Td_C WHERE Z = :Z)\n"
			+ "ORDER BY DECODE(:ORD, 1, a.X, a.Y)\n";

	@Test
	public void tablesAreEveryTableReadUpperCased() throws Exception {
		assertEquals(new TreeSet<String>(Arrays.asList("TD_A", "UOP_CEN1.TD_B", "TD_C")), OracleSQLSyntaxAnalyzer.getInstance().extractTables(SQL));
	}

	@Test
	public void parametersAreEveryBindNameOutsideLiterals() throws Exception {
		assertEquals(new TreeSet<String>(Arrays.asList("DEF", "TM", "Z", "ORD")), new MysqlSQLSyntaxAnalyzer().extractParameters(SQL));
	}

	/**
	 * A statement that JSqlParser rejects must raise an exception rather than yield an empty set.
	 */
	@Test(expected = Exception.class)
	public void unparsableStatementThrows() throws Exception {
		OracleSQLSyntaxAnalyzer.getInstance().extractTables("SELECT FROM WHERE");
	}
}
