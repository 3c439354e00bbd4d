/*
 * Holds one page of query results with its paging figures: the rows, the page number, the page
 * size, the page count and the row count across all pages. Each is set once by the constructor and
 * read by a getter.
 */
package cn.bravelix.horm.core.common;

import java.util.List;

/**
 * One page of rows; pages count from 1.
 */
public class Page<T> {

    private final List<T> list;

    private final int pageNumber;

    private final int pageSize;

    private final int totalPage;

    private final long totalRow;

    /**
     * Stores its arguments unchecked; totalPage is not derived from totalRow and pageSize here, so
     * callers keep them consistent (21 rows at size 10 is 3 pages).
     */
    public Page(List<T> list, int pageNumber, int pageSize, int totalPage, long totalRow) {
        this.list = list;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        this.totalPage = totalPage;
        this.totalRow = totalRow;
    }

    public List<T> getList() {
        return list;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public long getTotalRow() {
        return totalRow;
    }

    @Override
    public String toString() {
        return "Page{pageNumber=" + pageNumber + ", pageSize=" + pageSize + ", totalPage=" + totalPage
                + ", totalRow=" + totalRow + ", list=" + list + "}";
    }
}
