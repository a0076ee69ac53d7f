/*
 * Command-line tool that walks SQL definition directories and prints the sorted, de-duplicated
 * table names referenced by query files. main reads a list file of parent directories,
 * scanDirectory picks the files named SEL*.sql in each child directory, and scanSql assembles each
 * file's statement and hands it to the Oracle analyzer. All results accumulate in the shared
 * static tableList, which is printed once every listed directory has been scanned.
 */
package com.ai.codecode;

import com.ai.codecode.analyze.ISQLSyntaxAnalyzer;
import com.ai.codecode.analyze.impl.OracleSQLSyntaxAnalyzer;
import com.ailk.org.apache.commons.lang3.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * 扫描SQL文件目录, 统计查询语句涉及的表名
 */
public class CodeCodeTable {
    private static final transient Logger log = Logger.getLogger(CodeCodeTable.class);
    private static final ISQLSyntaxAnalyzer analyzer = OracleSQLSyntaxAnalyzer.getInstance();
    /**
     * TreeSet keeps the printed list sorted and free of duplicates across all files.
     */
    private static final Set<String> tableList = new TreeSet<String>();

    private static void printUsage() {
        System.err.println("Usage: ");
        System.err.println("    java com.ailk.biz.codecode.CCTable cen1 --dirFile crm-dir.txt");
        System.err.println("    java com.ailk.biz.codecode.CCTable cen2 --dirFile act-dir.txt");
    }

    private static void scanSql(String tabName, File sqlFile) throws Exception {
        // The reference is the file name without its extension, e.g. "SEL_BY_ID.sql" gives
        // "SEL_BY_ID".
        String sqlRef = StringUtils.removeEnd(sqlFile.getName(), ".sql");
        String relTableName = "";
        String relParamName = "";
        String isCache = "N";
        int ttl = 86400;
        StringBuilder sqlbuf = new StringBuilder(200);
        BufferedReader reader = new BufferedReader(new FileReader(sqlFile));
        String line;
        int lineCnt = 0;
        /** 按行解析sql文件 **/
        while ((line = reader.readLine()) != null) {
            /** 首行为参数声明 **/
            if (0 == lineCnt++) {
                // Only the first line reaches here, because lineCnt is post-incremented; it is
                // parsed for IS_CACHE and TTL, then still stripped and added to the statement like
                // any other line.
                Map<String, String> params = CodeCodeLoader.parseParamLine(line);
                String strIsCache = params.get("IS_CACHE");
                if (null != strIsCache && strIsCache.equals("Y")) {
                    isCache = "Y";
                }
                String strTTL = params.get("TTL");
                // A TTL that is not all digits, such as "-1" or "1h", leaves the 86400 default.
                if (null != strTTL && StringUtils.isNumeric(strTTL)) {
                    ttl = Integer.parseInt(strTTL);
                }
            }
            /** strip SQL-comment **/
            line = CodeCodeLoader.trimSqlComment(line);
            /** 忽略空行 **/
            if (line.trim().equals(""))
                continue;
            /** try to fill sql-buffer **/
            sqlbuf.append(line).append("\n");
        }
        reader.close();
        /** 开始sql语法分析 **/
        String sql = sqlbuf.toString();
        /** 检查是否为查询语句 **/
        if (sqlRef.startsWith("SEL")) {
            // An analysis failure is logged with directory and reference so one bad file does not
            // stop the scan.
            try {
                Set<String> tables = analyzer.extractTables(sql);
                tableList.addAll(tables);
            } catch (Exception e) {
                log.error("[" + tabName + "," + sqlRef + "] syntax error!", e);
            }
        }
    }

    private static void scanDirectory(File dir) throws Exception {
        for (File sqlFile : dir.listFiles()) {
            if (sqlFile.isFile() && sqlFile.getName().endsWith(".sql") && sqlFile.getName().startsWith("SEL"))
                scanSql(dir.getName(), sqlFile);
        }

    }

    public static void main(String[] args) throws Exception {
        // Reads the server-name property with a default and writes it back so later code sees it
        // set.
        String node = System.getProperty("wade.server.name", "ccd-deploy");
        System.setProperty("wade.server.name", node);
        // Exactly three arguments are required; only the second and third are read here, and a
        // second argument other than --dirFile prints nothing.
        if (args.length != 3) {
            printUsage();
            return;
        }
        if (args[1].equals("--dirFile")) {
            BufferedReader reader = new BufferedReader(new FileReader(new File(args[2])));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines starting with # after trimming are comments in the list file.
                if (line.trim().startsWith("#"))
                    continue;
                File dir = new File(line);
                File file[] = dir.listFiles();
                // Directories that cannot be listed or are empty are skipped.
                if (null == file || file.length == 0)
                    continue;

                for (int i = 0; i < file.length; i++) {
                    // Every entry of a listed directory must itself be a directory; any plain file
                    // aborts the whole run.
                    if (!file[i].isDirectory())
                        throw new RuntimeException(file[i] + " is not directory!");
                    scanDirectory(file[i]);
                }
            }
            reader.close();
            System.out.println("+---------------------------------------------------------+");
            System.out.printf("            CCD涉及的表名清单,总计%d张\n", tableList.size());
            System.out.println("+---------------------------------------------------------+");

            for (String tableName : tableList) {
                System.out.println(tableName);
            }
        }
    }
}
