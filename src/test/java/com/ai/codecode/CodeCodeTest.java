package com.ai.codecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;
import com.ailk.common.data.impl.Data;
import com.ailk.common.data.impl.Pagination;
import com.ailk.database.dbconn.ConnectionManagerFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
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

	private static final String BY_KIND = "SELECT ID, NAME FROM TD_X\nWHERE KIND = :KIND\nAND NAME = :NAME\nORDER BY ID\n";

	private static void execute(String connName, String... sqls) throws Exception {
		try (Connection conn = ConnectionManagerFactory.getConnectionManager().getConnection(connName)) {
			for (String sql : sqls)
				conn.createStatement().execute(sql);
			conn.commit();
		}
	}

	private static void write(String path, String text) throws Exception {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@BeforeClass
	public static void deploy() throws Exception {
		String table = "CREATE TABLE TD_X (ID NUMBER(8), NAME VARCHAR2(20), KIND VARCHAR2(10))";
		execute("biz", table, "INSERT INTO TD_X VALUES (1, 'x', 'a'), (2, 'y', 'a'), (3, 'z', 'b'), (4, 'w', 'c')");
		execute("cen1", table, "INSERT INTO TD_X VALUES (9, 'x', 'a')", "INSERT INTO CACHE_TABLES VALUES ('TD_X', 1, 'U')");
		write("sql/TD_X/SEL_BY_KIND.sql", "--IS_CACHE=Y&TTL=600\n" + BY_KIND);
		write("sql/TD_X/SEL_ALL.sql", "SELECT ID FROM TD_X WHERE KIND = :KIND ORDER BY ID\n");
		write("sql/TD_Y/SEL_Y.sql", "--IS_CACHE=Y\nSELECT * FROM TD_Y\n");
		write("dirs.txt", new File(tmp.getRoot(), "sql") + "\n");
		CodeCodeLoader.main(new String[] { "--datasource", "cen1", "--dirFile", new File(tmp.getRoot(), "dirs.txt").getPath() });
	}

	private static IData param(String... namesAndValues) {
		IData param = new Data();
		for (int i = 0; i < namesAndValues.length; i += 2)
			param.put(namesAndValues[i], namesAndValues[i + 1]);
		return param;
	}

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
		assertEquals(Arrays.asList("2"), ids(CodeCode.queryListByCodeCode("TD_X", "SEL_BY_KIND", param("KIND", "a", "NAME", "y"))));
		assertEquals(Arrays.asList("9"), ids(CodeCode.queryListByCodeCode("cen1", "TD_X", "SEL_ALL", param("KIND", "a"))));
		assertEquals(Arrays.asList("2"), ids(CodeCode.queryListByCodeCode("biz", "TD_X", "SEL_ALL", param("KIND", "a"), new Pagination(2, 2))));
		assertEquals(BY_KIND, CodeCode.getSqlByCodeCode("TD_X", "SEL_BY_KIND"));
	}

	@Test
	public void cachedRecordIsAnsweredFromTheCacheForTheSameParametersAndPage() throws Exception {
		assertEquals(Arrays.asList("4"), ids(CodeCode.queryListByCodeCode("TD_X", "SEL_BY_KIND", param("KIND", "c"))));
		execute("biz", "INSERT INTO TD_X VALUES (5, 'v', 'c')");

		assertEquals(Arrays.asList("4"), ids(CodeCode.queryListByCodeCode("TD_X", "SEL_BY_KIND", param("KIND", "c"))));
		assertEquals(Arrays.asList("4", "5"), ids(CodeCode.queryListByCodeCode("biz", "TD_X", "SEL_BY_KIND", param("KIND", "c"), new Pagination(1, 9))));
		assertEquals(Arrays.asList("4", "5"), ids(CodeCode.queryListByCodeCode("TD_X", "SEL_ALL", param("KIND", "c"))));
	}

	@Test
	public void unknownReferenceAndUndeclaredCacheTableThrow() throws Exception {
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
