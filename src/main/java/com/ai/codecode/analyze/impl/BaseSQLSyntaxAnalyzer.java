/*
 * Reads SQL text with JSqlParser and reports the named bind parameters it uses and the tables it
 * reads, each as a sorted set. Both methods parse the text anew on each call and the class keeps
 * no fields. Text the parser rejects makes either method throw instead of returning an empty set.
 */
package com.ai.codecode.analyze.impl;

import com.ai.codecode.analyze.ISQLSyntaxAnalyzer;

import java.util.Set;
import java.util.TreeSet;

import net.sf.jsqlparser.expression.JdbcNamedParameter;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.util.TablesNamesFinder;
import net.sf.jsqlparser.util.deparser.ExpressionDeParser;
import net.sf.jsqlparser.util.deparser.SelectDeParser;
import net.sf.jsqlparser.util.deparser.StatementDeParser;

/**
 * SQL分析器, 由JSqlParser解析语句; 不能解析的语句抛出异常
 */
public class BaseSQLSyntaxAnalyzer implements ISQLSyntaxAnalyzer {

	/**
	 * 提取出所有:NAME参数的名称(不含冒号), 引号中的内容不算参数
	 */
	public Set<String> extractParameters(String sql) throws Exception {
		// A TreeSet keeps the names sorted and drops repeats, so a :ID used twice is reported
		// once.
		final Set<String> parameters = new TreeSet<String>();
		// Writing the parsed statement back out visits every expression in it, ORDER BY included.
		StringBuilder buffer = new StringBuilder();
		// Overriding the visit for named parameters records each :NAME while the statement is
		// printed. A quoted 'HH24:MI' is a string literal to the parser, so MI is never taken for
		// a parameter.
		ExpressionDeParser expressions = new ExpressionDeParser() {
			@Override
			public <S> StringBuilder visit(JdbcNamedParameter parameter, S context) {
				parameters.add(parameter.getName());
				return super.visit(parameter, context);
			}
		};
		// The select and expression deparsers are linked to each other and share one buffer, so
		// expressions inside subqueries also reach the overriding visit.
		SelectDeParser selects = new SelectDeParser(expressions, buffer);
		expressions.setSelectVisitor(selects);
		expressions.setBuilder(buffer);
		CCJSqlParserUtil.parse(sql).accept(new StatementDeParser(expressions, selects, buffer));
		return parameters;
	}

	/**
	 * 提取出语句读取的所有表名(含连接和子查询), 按Oracle的习惯转为大写
	 */
	public Set<String> extractTables(String sql) throws Exception {
		Set<String> tables = new TreeSet<String>();
		// Names come back as written, schema included: uop_cen1.td_b becomes UOP_CEN1.TD_B, and
		// td_a and TD_A collapse to one entry.
		for (String table : new TablesNamesFinder<Void>().getTables(CCJSqlParserUtil.parse(sql)))
			tables.add(table.toUpperCase());
		return tables;
	}
}
