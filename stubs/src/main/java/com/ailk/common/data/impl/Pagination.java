package com.ailk.common.data.impl;

/**
 * Stand-in for the framework's page: the rows from start to end, counted from 1, both included.
 */
public class Pagination {

	private final int start;
	private final int end;

	public Pagination(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}
}
