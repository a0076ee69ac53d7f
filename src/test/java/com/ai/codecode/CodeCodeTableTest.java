package com.ai.codecode;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CodeCodeTableTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void write(String path, String text) throws Exception {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void listsTheSortedDistinctTablesOfTheSelFiles() throws Exception {
		write("sql/TD_A/SEL_A.sql", "--IS_CACHE=Y\nSELECT * FROM td_b b, TD_A a WHERE a.ID = b.ID\n");
		write("sql/TD_A/SEL_B.sql", "SELECT * FROM TD_A WHERE ID IN (SELECT ID FROM TD_C)\n");
		write("sql/TD_A/UPD_A.sql", "UPDATE TD_X SET ID = 1\n");
		write("sql/TD_B/SEL_BAD.sql", "SELECT FROM WHERE\n");
		write("dirs.txt", "# skipped\n" + new File(tmp.getRoot(), "sql") + "\n");

		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			CodeCodeTable.main(new String[] { "cen1", "--dirFile", new File(tmp.getRoot(), "dirs.txt").getPath() });
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString("UTF-8");
		assertTrue(printed, printed.contains("总计3张"));
		assertTrue(printed, printed.endsWith("+\nTD_A\nTD_B\nTD_C\n"));
	}
}
