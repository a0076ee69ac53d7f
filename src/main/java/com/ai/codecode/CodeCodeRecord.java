/*
 * Holds one SQL definition: its table and reference, the statement text, a caching flag and
 * lifetime, and related table and parameter names. The setters normalise input as they store it:
 * the statement is split into non-blank lines, comma lists become sets, and negative lifetimes
 * become zero.
 */
package com.ai.codecode;

import com.ailk.org.apache.commons.lang3.StringUtils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * 描述一个sqlRef记录
 */
public class CodeCodeRecord implements Serializable {
    private static final long serialVersionUID = -4541046962684800701L;

    private String tabName;// 表名
    private String sqlRef;// 关联的定义
    private String sqlStmt;// 执行的语句
    /**
     * Filled only by setSqlStmt, so it stays null until a statement is set.
     */
    private List<String> sqlStmtLines;// 非空语句行
    private char isCache;// 是否缓存
    private int ttl;// 缓存有效期
    /**
     * Both sets only grow: each set call adds its split tokens to the existing contents, and
     * duplicates collapse.
     */
    private Set<String> refTabName = new HashSet<String>();// 关联的表名
    private Set<String> refParamName = new HashSet<String>();// sql模版参数

    public CodeCodeRecord() {
    }

    public Set<String> getRefTabName() {
        return refTabName;
    }

    public void setRefTabName(String refTabName) {
        if (StringUtils.isBlank(refTabName))
            return;
        // Splitting does not trim, so "A, B" yields "A" and " B"; adjacent commas produce no empty
        // entry.
        String refTabNames[] = StringUtils.split(refTabName, ',');
        for (String tableName : refTabNames)
            this.refTabName.add(tableName);
    }

    public Set<String> getRefParamName() {
        return refParamName;
    }

    public void setRefParamName(String refParamName) {
        if (StringUtils.isBlank(refParamName))
            return;
        String refParamNames[] = StringUtils.split(refParamName, ',');
        for (String paramName : refParamNames)
            this.refParamName.add(paramName);
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public String getSqlRef() {
        return sqlRef;
    }

    public void setSqlRef(String sqlRef) {
        this.sqlRef = sqlRef;
    }

    public String getSqlStmt() {
        return sqlStmt;
    }

    public void setSqlStmt(String sqlStmt) {
        this.sqlStmt = sqlStmt;
        List<String> lines = new LinkedList<String>();
        // Each line with any non-whitespace is kept with one added leading space, so "SELECT *\n\n
        // FROM T" becomes [" SELECT *", "  FROM T"].
        for (String line : StringUtils.split(sqlStmt, '\n'))
            if (!"".equals(line.trim()))
                lines.add(" " + line);
        this.sqlStmtLines = lines;
    }

    public void setCache(char isCache) {
        this.isCache = isCache;
    }

    public boolean isCache() {
        // Only an uppercase 'Y' counts; the unset char default also reads as false.
        return 'Y' == isCache;
    }

    public int getTTL() {
        return ttl;
    }

    public void setTTL(int ttl) {
        // Clamps negatives, so -5 is stored as 0.
        if (ttl < 0)
            ttl = 0;
        this.ttl = ttl;
    }

    public List<String> getSqlStmtLines() {
        return sqlStmtLines;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Lifetime and the related name sets are left out of this text.
        sb.append("tabName=" + getTabName() + ",");
        sb.append("sqlRef=" + getSqlRef() + ",");
        sb.append("sqlStmt=" + getSqlStmt() + ",");
        sb.append("isCache=" + isCache() + ",");
        return sb.toString();
    }
}
