/*
 * Hands out one shared instance of the base analyzer through getInstance and adds no behaviour of
 * its own.
 */
package com.ai.codecode.analyze.impl;

/**
 * Oracle语句的分析器, 全进程共用一个实例
 */
public class OracleSQLSyntaxAnalyzer extends BaseSQLSyntaxAnalyzer {

	private static final OracleSQLSyntaxAnalyzer instance = new OracleSQLSyntaxAnalyzer();

	public static OracleSQLSyntaxAnalyzer getInstance() {
		return instance;
	}
}
