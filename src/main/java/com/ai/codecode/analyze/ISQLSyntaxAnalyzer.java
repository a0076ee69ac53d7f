package com.ai.codecode.analyze;

import java.util.Set;

/**
 * Both methods take one SQL text and may throw on input they cannot parse.
 */
public interface ISQLSyntaxAnalyzer {

    /**
     * 提取出所有的参数
     *
     * @param sql SQL语句
     * @return 参数名称集合
     */
    public Set<String> extractParameters(String sql) throws Exception;

    /**
     * 提取出所有的表名
     *
     * @param sql SQL语句
     * @return 表名集合
     */
    public Set<String> extractTables(String sql) throws Exception;
}
