/*
 * Checks CodeCode's query calls against two databases: biz holds the table data, and cen1 holds
 * the deployed statements and the list of cacheable tables. The folder and the deploy are set up
 * once for the whole class, so cache entries and inserted rows carry over between tests. Each test
 * therefore uses its own KIND values. Calls that name no data source return biz rows here.
 */
package com.ai.codecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;
import com.ailk.common.data.impl.Data;
import com.ailk.common.data.impl.Pagination;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CodeCodeTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The stored statement must equal this string exactly, so the deploy drops the flag line
	 * written in front of it in the file.
	 */
	private static final String BY_KIND = "SELECT ID, NAME FROM TD_X\nWHERE KIND = :KIND\nAND NAME = :NAME\nORDER BY ID\n";

	@BeforeClass
	public static void deploy() throws Exception {
		String table = "CREATE TABLE TD_X (ID NUMBER(8), NAME VARCHAR2(20), KIND VARCHAR2(10))";
		// In biz, KIND a gives ids 1 and 2, b gives 3 and c gives 4.
		CommandLineTest.execute("biz", table, "INSERT INTO TD_X VALUES (1, 'x', 'a'), (2, 'y', 'a'), (3, 'z', 'b'), (4, 'w', 'c')");
		// cen1 holds a different KIND a row, id 9, so a result of 9 proves that the query ran on
		// cen1. The CACHE_TABLES row declares TD_X cacheable.
		CommandLineTest.execute("cen1", table, "INSERT INTO TD_X VALUES (9, 'x', 'a')", "INSERT INTO CACHE_TABLES VALUES ('TD_X', 1, 'U')");
		CommandLineTest.write(tmp.getRoot(), "sql/TD_X/SEL_BY_KIND.sql", "--IS_CACHE=Y&TTL=600\n" + BY_KIND);
		CommandLineTest.write(tmp.getRoot(), "sql/TD_X/SEL_ALL.sql", "SELECT ID FROM TD_X WHERE KIND = :KIND ORDER BY ID\n");
		// TD_Y asks for caching but has no CACHE_TABLES row, which is the case the last test
		// expects to throw.
		CommandLineTest.write(tmp.getRoot(), "sql/TD_Y/SEL_Y.sql", "--IS_CACHE=Y\nSELECT * FROM TD_Y\n");
		CommandLineTest.write(tmp.getRoot(), "dirs.txt", new File(tmp.getRoot(), "sql") + "\n");
		// Deploys every statement file under the listed folder into cen1's CODE_CODE table.
		CodeCodeLoader.main(new String[] { "--datasource", "cen1", "--dirFile", new File(tmp.getRoot(), "dirs.txt").getPath() });
	}

	/**
	 * Takes name and value pairs, so the argument count must be even.
	 */
	private static IData param(String... namesAndValues) {
		IData param = new Data();
		for (int i = 0; i < namesAndValues.length; i += 2)
			param.put(namesAndValues[i], namesAndValues[i + 1]);
		return param;
	}

	/**
	 * getString turns numeric IDs into text, so the lists compare with "1", "2" in row order.
	 */
	private static List<String> ids(IDataset rows) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < rows.size(); i++)
			ids.add(rows.getData(i).getString("ID"));
		return ids;
	}

	@Test
	public void runsTheStoredStatementWithItsParameters() throws Exception {
		assertEquals(Arrays.asList("1", "2"), ids(CodeCode.queryListByCodeCode("TD_X", "SEL_ALL", param("KIND", "a"))));
		assertEquals(Arrays.asList("3"), ids(CodeCode.queryListByCodeCode("TD_X", "SEL_ALL", param("KIND", "b"))));
		// the line of the absent NAME drops out
		assertEquals(Arrays.asList("1", "2"), ids(CodeCode.queryListByCodeCode("TD_X", "SEL_BY_KIND", param("KIND", "a"))));
		// With NAME given, both filter lines stay, and only id 2 matches a and y.
		assertEquals(Arrays.asList("2"), ids(CodeCode.queryListByCodeCode("TD_X", "SEL_BY_KIND", param("KIND", "a", "NAME", "y"))));
		assertEquals(Arrays.asList("9"), ids(CodeCode.queryListByCodeCode("cen1", "TD_X", "SEL_ALL", param("KIND", "a"))));
		// Page 2 to 2 of the KIND a rows 1, 2 leaves only the second row, 2.
		assertEquals(Arrays.asList("2"), ids(CodeCode.queryListByCodeCode("biz", "TD_X", "SEL_ALL", param("KIND", "a"), new Pagination(2, 2))));
		assertEquals(BY_KIND, CodeCode.getSqlByCodeCode("TD_X", "SEL_BY_KIND"));
	}

	@Test
	public void cachedRecordIsAnsweredFromTheCacheForTheSameParametersAndPage() throws Exception {
		// The first call stores KIND c, which holds only row 4 at this point, in the cache.
		assertEquals(Arrays.asList("4"), ids(CodeCode.queryListByCodeCode("TD_X", "SEL_BY_KIND", param("KIND", "c"))));
		CommandLineTest.execute("biz", "INSERT INTO TD_X VALUES (5, 'v', 'c')");

		// The same parameters without a page are answered from the cache, so row 5 is not seen
		// yet.
		assertEquals(Arrays.asList("4"), ids(CodeCode.queryListByCodeCode("TD_X", "SEL_BY_KIND", param("KIND", "c"))));
		// With a data source and a page given, the call reads the table and sees the new row.
		assertEquals(Arrays.asList("4", "5"), ids(CodeCode.queryListByCodeCode("biz", "TD_X", "SEL_BY_KIND", param("KIND", "c"), new Pagination(1, 9))));
		// SEL_ALL has no cache flag, so it always reads the live table.
		assertEquals(Arrays.asList("4", "5"), ids(CodeCode.queryListByCodeCode("TD_X", "SEL_ALL", param("KIND", "c"))));
	}

	@Test
	public void unknownReferenceAndUndeclaredCacheTableThrow() throws Exception {
		// An unknown SQL_REF raises a NullPointerException whose message names the table and the
		// reference.
		try {
			CodeCode.queryListByCodeCode("TD_X", "SEL_NONE", param());
			fail();
		} catch (NullPointerException e) {
			assertEquals("在CODE_CODE中找不到SQL语句! TAB_NAME:TD_X,SQL_REF:SEL_NONE", e.getMessage());
		}
		try {
			CodeCode.queryListByCodeCode("TD_Y", "SEL_Y", param());
			fail();
		} catch (NullPointerException e) {
			assertEquals("TD_Y在UOP_CEN1.CACHE_TABLES中未定义!", e.getMessage());
		}
	}
}
