/*
 * Holds a list's paging state, the current page, its size and whether it was the last, and answers
 * the page that follows.
 */
package com.quabelor.util;

import lombok.Getter;
import lombok.Setter;

/**
 * Paging state of a list; pages count from 1.
 */
@Getter
@Setter
public class PageUtil {

    private int pageNo = 1;
    private int pageSize;
    private boolean lastPage;

    public int getNextPage() {
        return pageNo + 1;
    }
}
