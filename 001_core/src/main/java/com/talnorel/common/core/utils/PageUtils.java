/*
 * Turns the current request's paging parameters from TableSupport into a Spring Data Pageable. It
 * shifts the 1-based page number to the 0-based index Spring Data expects. It also builds a Sort
 * from a comma-separated list of order columns.
 */
package com.talnorel.common.core.utils;

import com.talnorel.common.core.web.page.PageDomain;
import com.talnorel.common.core.web.page.TableSupport;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * 分页工具类
 */
public class PageUtils
{
    /**
     * 获取分页对象
     */
    public static PageDomain getPageInfo()
    {
        return TableSupport.buildPageRequest();
    }
    
    /**
     * 获取 Spring Data 需要的分页对象
     */
    public static Pageable getPageable()
    {
        PageDomain pageDomain = getPageInfo();
        Sort sort = buildSort(pageDomain);
        
        // Spring Data 从0开始页码
        if (sort.isEmpty()) {
            // Example: pageNum 3 and pageSize 10 give page index 2, which starts at row offset 20.
            return PageRequest.of(pageDomain.getPageNum() - 1, pageDomain.getPageSize());
        } else {
            return PageRequest.of(pageDomain.getPageNum() - 1, pageDomain.getPageSize(), sort);
        }
    }
    
    /**
     * 构建排序
     */
    private static Sort buildSort(PageDomain pageDomain)
    {
        // An empty order column means the page is returned unsorted.
        if (StringUtils.isEmpty(pageDomain.getOrderByColumn())) {
            return Sort.unsorted();
        }
        
        // 构建排序字段
        String[] orderColumns = pageDomain.getOrderByColumn().split(",");
        Sort.Order[] orders = new Sort.Order[orderColumns.length];
        
        for (int i = 0; i < orderColumns.length; i++) {
            String column = orderColumns[i].trim();
            // One direction covers every column: isAsc "desc" in any case sorts all of them
            // descending, and any other value, null included, sorts ascending. Example: "name,
            // createTime" with "DESC" gives name DESC, createTime DESC.
            Sort.Direction direction = "desc".equalsIgnoreCase(pageDomain.getIsAsc()) ? 
                Sort.Direction.DESC : Sort.Direction.ASC;
            orders[i] = new Sort.Order(direction, column);
        }
        
        return Sort.by(orders);
    }
}
