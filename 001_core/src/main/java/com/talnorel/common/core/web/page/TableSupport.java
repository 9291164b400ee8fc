/*
 * Builds a PageDomain from the current request's parameters, using the constants below as the
 * parameter names clients send.
 */
package com.talnorel.common.core.web.page;

import com.talnorel.common.core.utils.ServletUtils;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 表格数据处理
 */
public class TableSupport
{
    /** 当前记录起始索引 */
    public static final String PAGE_NUM = "pageNum";

    /** 每页显示记录数 */
    public static final String PAGE_SIZE = "pageSize";

    /** 排序列 */
    public static final String ORDER_BY_COLUMN = "orderByColumn";

    /** 排序的方向 "desc" 或者 "asc" */
    public static final String IS_ASC = "isAsc";

    /**
     * 封装分页对象，页码缺省为1，每页记录数缺省为10
     */
    public static PageDomain buildPageRequest()
    {
        PageDomain pageDomain = new PageDomain();
        // NumberUtils.toInt falls back to the default when the text is missing or not an integer,
        // so "abc" or no pageNum gives 1 and no pageSize gives 10. Zero and negative numbers pass
        // through unchanged.
        pageDomain.setPageNum(NumberUtils.toInt(ServletUtils.getParameter(PAGE_NUM), 1));
        pageDomain.setPageSize(NumberUtils.toInt(ServletUtils.getParameter(PAGE_SIZE), 10));
        // Sort column and direction are copied raw and stay null when absent or when no request is
        // bound.
        pageDomain.setOrderByColumn(ServletUtils.getParameter(ORDER_BY_COLUMN));
        pageDomain.setIsAsc(ServletUtils.getParameter(IS_ASC));
        return pageDomain;
    }
}
