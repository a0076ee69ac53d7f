/*
 * Runs the loader, the table lister and the clear program through their main methods against cen1,
 * then checks what they print and which rows reach CODE_CODE. Before each test, CODE_CODE and
 * CACHE_TABLES are emptied and a fresh temporary folder is made. CodeCodeTest also uses the static
 * write and execute helpers for its own setup.
 */
package com.ai.codecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;
import com.ailk.database.dbconn.ConnectionManagerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The three command-line programs, through their own mains.
 */
public class CommandLineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Lets printed take a method reference to any static main.
	 */
	private interface Program {
		void main(String[] args) throws Exception;
	}

	/**
	 * Creates any missing parent folders and writes the text as UTF-8. It returns the file so
	 * tests can use its path.
	 */
	static File write(File root, String path, String text) throws Exception {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Runs all statements on one connection and commits once at the end, so the programs' own
	 * connections see the changes.
	 */
	static void execute(String connName, String... sqls) throws Exception {
		try (Connection conn = ConnectionManagerFactory.getConnectionManager().getConnection(connName)) {
			for (String sql : sqls)
				conn.createStatement().execute(sql);
			conn.commit();
		}
	}

	private File write(String path, String text) throws Exception {
		return write(tmp.getRoot(), path, text);
	}

	/** What the program prints on the standard output. */
	private static String printed(Program program, String... args) throws Exception {
		// System.out is swapped for a buffer. The finally block restores it even when main throws,
		// so later output is not lost.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			program.main(args);
		} finally {
			System.setOut(out);
		}
		// The buffer is decoded as UTF-8 to match the stream, so the Chinese output compares
		// correctly.
		return buf.toString("UTF-8");
	}

	@Before
	public void emptyTables() throws Exception {
		// Emptying both tables first means the rows and counts each test sees come only from its
		// own files.
		execute("cen1", "DELETE FROM CODE_CODE", "DELETE FROM CACHE_TABLES");
	}

	/** CODE_CODE as the program reads it, by SQL_REF. */
	private static Map<String, IData> deployed() throws Exception {
		// Reads the table through the program's own DAO and keys each row by SQL_REF.
		Map<String, IData> rows = new HashMap<String, IData>();
		IDataset datas = new CodeCodeDAO("cen1").queryCodeCodeData();
		for (int i = 0; i < datas.size(); i++)
			rows.put(datas.getData(i).getString("SQL_REF"), datas.getData(i));
		return rows;
	}

	@Test
	public void dirFileDeploysEachFileOnceWithItsFirstLineAndAnalysis() throws Exception {
		// Only TD_B is declared cacheable, so the first run reports one cacheable table.
		execute("cen1", "INSERT INTO CACHE_TABLES VALUES ('TD_B', 1, 'U')");
		// The file has a flag line, a trailing -- comment, a blank line and a -- inside quotes.
		// The expected stored text keeps the quoted one and the lower-case table name, but loses
		// the trailing comment and the blank line.
		File cached = write("sql/TD_A/SEL_CACHED.sql", "--IS_CACHE=Y&TTL=600\nSELECT * FROM td_a -- all rows\n\nWHERE NAME <> '--x' AND ID = :ID\n");
		File plain = write("sql/TD_B/SEL_PLAIN.sql", "SELECT * FROM TD_B WHERE ID = :ID\n");
		write("sql/TD_B/UPD_NAME.sql", "UPDATE TD_B SET NAME = :NAME\n");
		// Even though it cannot be parsed, this file is still stored, with no tables and IS_CACHE
		// N in spite of its Y flag.
		write("sql/TD_B/SEL_BAD.sql", "--IS_CACHE=Y\nSELECT FROM WHERE\n");
		write("sql/TD_B/SEL_LONG.sql", "SELECT * FROM TD_B\n");
		// Lines starting with # in the folder list are skipped.
		File dirs = write("dirs.txt", "# skipped\n" + new File(tmp.getRoot(), "sql") + "\n");

		// Only the first run's output is checked. The second run is there to redeploy SEL_LONG.
		String out = printed(CodeCodeLoader::main, "--datasource", "cen1", "--dirFile", dirs.getPath());
		// a statement over 4000 characters keeps the one deployed before
		write("sql/TD_B/SEL_LONG.sql", "SELECT * FROM TD_B WHERE NAME = '" + StringUtils.repeat('x', 4000) + "'\n");
		printed(CodeCodeLoader::main, "--datasource", "cen1", "--dirFile", dirs.getPath());

		assertTrue(out, out.contains("能被缓存的表数量: 1"));
		assertTrue(out, out.contains(plain.getAbsolutePath()));
		assertFalse(out, out.contains(cached.getAbsolutePath()));
		assertTrue(out, out.contains("DEPLOY COMPLETED!"));
		Map<String, IData> rows = deployed();
		// Five files give five rows even after two runs, so a redeploy does not add duplicates.
		assertEquals(rows.keySet().toString(), 5, rows.size());
		assertEquals("SELECT * FROM TD_B\n", rows.get("SEL_LONG").getString("SQL_STMT"));
		IData row = rows.get("SEL_CACHED");
		assertEquals("TD_A", row.getString("TAB_NAME"));
		assertEquals("SELECT * FROM td_a \nWHERE NAME <> '--x' AND ID = :ID\n", row.getString("SQL_STMT"));
		assertEquals("Y", row.getString("IS_CACHE"));
		// TTL is taken from the flag line; without one, SEL_PLAIN gets 86400.
		assertEquals(600, row.getInt("TTL", 0));
		assertEquals("TD_A", row.getString("REL_TAB_NAME"));
		assertEquals("ID", row.getString("REL_PARAM_NAME"));
		row = rows.get("SEL_PLAIN");
		assertEquals("N", row.getString("IS_CACHE"));
		assertEquals(86400, row.getInt("TTL", 0));
		assertEquals("TD_B", row.getString("REL_TAB_NAME"));
		assertNull(rows.get("SEL_BAD").getString("REL_TAB_NAME"));
		assertEquals("N", rows.get("SEL_BAD").getString("IS_CACHE"));
		// The update is stored, but its :NAME is not recorded as a parameter.
		assertNull(rows.get("UPD_NAME").getString("REL_PARAM_NAME"));
	}

	@Test
	public void sqlFileTakesTheTableFromTheParentFolder() throws Exception {
		File one = write("sql/TD_C/SEL_ONE.sql", "SELECT * FROM TD_C\n");
		// The list names the same file twice: the first entry is skipped by its #, and the table
		// name comes from the parent folder TD_C.
		File list = write("list.txt", "#" + one + "\n" + one + "\n");

		assertTrue(printed(CodeCodeLoader::main, "--datasource", "cen1", "--sqlFile", list.getPath()).contains("DEPLOY COMPLETED!"));
		assertEquals("TD_C", deployed().get("SEL_ONE").getString("TAB_NAME"));
	}

	@Test
	public void wrongArgumentCountsOnlyPrintTheUsage() throws Exception {
		// The seeded row shows whether a clear took place.
		execute("cen1", "INSERT INTO CODE_CODE(TAB_NAME, SQL_REF, SQL_STMT) VALUES ('TD_D', 'SEL_D', 'SELECT 1 FROM DUAL')");
		assertEquals("", printed(CodeCodeLoader::main, "--datasource", "cen1"));
		// Two arguments only print the usage, so the row survives. A single data source name
		// clears the table.
		CodeCodeClear.main(new String[] { "cen1", "cen2" });
		assertEquals(1, deployed().size());

		CodeCodeClear.main(new String[] { "cen1" });
		assertEquals(0, deployed().size());
	}

	@Test
	public void tableListsTheSortedDistinctTablesOfTheSelFiles() throws Exception {
		// td_b and TD_A are counted once each in upper case, and TD_C comes from the subquery.
		// UPD_A and the unparsable SEL_BAD add nothing, giving 3 tables.
		write("sql/TD_A/SEL_A.sql", "--IS_CACHE=Y\nSELECT * FROM td_b b, TD_A a WHERE a.ID = b.ID\n");
		write("sql/TD_A/SEL_B.sql", "SELECT * FROM TD_A WHERE ID IN (SELECT ID FROM TD_C)\n");
		write("sql/TD_A/UPD_A.sql", "UPDATE TD_X SET ID = 1\n");
		write("sql/TD_B/SEL_BAD.sql", "SELECT FROM WHERE\n");
		File dirs = write("dirs.txt", "# skipped\n" + new File(tmp.getRoot(), "sql") + "\n");

		String out = printed(CodeCodeTable::main, "cen1", "--dirFile", dirs.getPath());
		assertTrue(out, out.contains("总计3张"));
		// The last lines are the table names, sorted and distinct.
		assertTrue(out, out.endsWith("+\nTD_A\nTD_B\nTD_C\n"));
	}
}
