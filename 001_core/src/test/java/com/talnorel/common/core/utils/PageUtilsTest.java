/*
 * Checks that PageUtils turns the paging parameters of the thread-bound request into a Spring Data
 * Pageable. Each test binds a mock request through RequestContextHolder, and the AfterEach hook
 * unbinds it so no request leaks to the next test on the same thread.
 */
package com.talnorel.common.core.utils;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class PageUtilsTest
{
    @AfterEach
    void unbind()
    {
        RequestContextHolder.resetRequestAttributes();
    }

    private static void bind(MockHttpServletRequest request)
    {
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    @Test
    void requestParametersGivePageAndSort()
    {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setParameter("pageNum", "3");
        request.setParameter("pageSize", "20");
        request.setParameter("orderByColumn", "createTime,id");
        request.setParameter("isAsc", "desc");
        bind(request);

        Pageable pageable = PageUtils.getPageable();

        // pageNum counts from one on the wire, while Pageable counts from zero, so 3 becomes 2.
        assertThat(pageable.getPageNumber()).isEqualTo(2);
        assertThat(pageable.getPageSize()).isEqualTo(20);
        // The comma-separated column list gives one order per column, and all of them take the
        // single isAsc direction.
        assertThat(pageable.getSort()).containsExactly(Sort.Order.desc("createTime"), Sort.Order.desc("id"));
        assertThat(PageUtils.getPageInfo().getOrderByColumn()).isEqualTo("createTime,id");
    }

    @Test
    void noParametersGiveFirstPageOfTenUnsorted()
    {
        bind(new MockHttpServletRequest());

        Pageable pageable = PageUtils.getPageable();

        // With no parameters, page 1 becomes index 0, the size defaults to 10 and no sort is
        // applied.
        assertThat(pageable.getPageNumber()).isZero();
        assertThat(pageable.getPageSize()).isEqualTo(10);
        assertThat(pageable.getSort().isUnsorted()).isTrue();
    }
}
