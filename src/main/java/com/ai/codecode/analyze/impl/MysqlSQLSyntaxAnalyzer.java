/*
 * Inherits everything from BaseSQLSyntaxAnalyzer and declares no members.
 */
package com.ai.codecode.analyze.impl;

public class MysqlSQLSyntaxAnalyzer extends BaseSQLSyntaxAnalyzer {

}
