/*
 * Holds a 1-based page number and a page size, and derives the 1-based position of the page's
 * first record.
 */
package com.tellelio.core.page;

/**
 * 分页参数
 */
public class Page {

	private int pageNo;
	private int pageSize;

	public Page(int pageNo, int pageSize) {
		this.pageNo = pageNo;
		this.pageSize = pageSize;
	}

	/**
	 * 本页第一条记录的序号，从1开始
	 */
	public int getFirst() {
		// For example, page 2 with size 10 gives (2-1)*10+1 = 11.
		return (pageNo - 1) * pageSize + 1;
	}

	public int getPageSize() {
		return pageSize;
	}

}
