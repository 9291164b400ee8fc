package com.talnorel.common.core.utils.jpa;

import com.talnorel.common.core.utils.StringUtils;
import com.talnorel.common.core.utils.reflect.ReflectUtils;
import com.talnorel.common.core.web.page.PageDomain;
import com.querydsl.core.BooleanBuilder;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Order;
import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.SimpleExpression;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.core.types.dsl.TimePath;
import com.querydsl.jpa.impl.JPAQuery;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

/**
 * QueryDsl 查询条件构建工具类
 *
 */
public class QueryDslUtils {
    /**
     * 分页查询集合
     *
     * @param query      查询语句语句
     * @param mainQEntity    实体类的QEntity
     * @param pageDomain 分页参数
     * @return 分页结果
     */
    public static <T> Page<T> QueryPage(JPAQuery<T> query, EntityPathBase<T> mainQEntity, PageDomain pageDomain) {
        // 获取总记录数
        long totalCount = query.stream().count();
        // Without paging parameters there is no ordering, offset or limit, and every matching row
        // comes back as one page.
        if (pageDomain == null) {
            return new PageImpl<>(query.fetch());
        }
        if (!StringUtils.isEmpty(pageDomain.getOrderByColumn())) {
            OrderSpecifier<?> orderSpecifier = null;
            if (StringUtils.isEmpty(pageDomain.getIsAsc()) || pageDomain.getIsAsc().equalsIgnoreCase("asc")) {
                // An empty isAsc or "asc" in any letter case sorts ascending. Any other value
                // sorts descending. The column name must match a field of mainQEntity, because it
                // is looked up by reflection and cast to an expression.
                orderSpecifier = new OrderSpecifier(Order.ASC, (Expression) ReflectUtils.getFieldValue(mainQEntity, pageDomain.getOrderByColumn()));
            } else {
                orderSpecifier = new OrderSpecifier(Order.DESC, (Expression) ReflectUtils.getFieldValue(mainQEntity, pageDomain.getOrderByColumn()));
            }
            query = query.orderBy(orderSpecifier);
        }


        int pageNum = 1;
        int pageSize = 10;
        //如果在查询页码和条元数都存在
        if (StringUtils.isNotNull(pageDomain.getPageNum()) && StringUtils.isNotNull(pageDomain.getPageSize())) {
            pageNum = pageDomain.getPageNum();
            pageSize = pageDomain.getPageSize();
            // Offset is pageSize * (pageNum - 1), so pageNum 3 with pageSize 20 skips 40 rows and
            // returns at most 20. pageNum starts at 1.
            query = query.offset((pageDomain.getPageSize() * (pageDomain.getPageNum() - 1))).limit(pageDomain.getPageSize());
        } else {
            //在只有页码或条目数的情况下以默认值填充
            if (StringUtils.isNotNull(pageDomain.getPageNum())) {
                pageNum = pageDomain.getPageNum();
                // Only pageNum was given, so the default size of 10 is used. pageNum 3 skips 20
                // rows.
                query = query.offset(pageSize * (pageDomain.getPageNum() - 1));
            } else {
                pageNum = 1;
                // Neither branch above ran for pageNum, so the first page is read from row 0.
                query = query.offset(0);
            }

            if (StringUtils.isNotNull(pageDomain.getPageSize())) {
                pageSize = pageDomain.getPageSize();
                query = query.limit(pageDomain.getPageSize());
            } else {
                pageSize = 10;
                query = query.limit(pageSize);
            }
        }


        // PageRequest counts pages from zero, hence pageNum - 1. It rejects a negative page index
        // and a size below 1, so pageNum must be at least 1 and pageSize at least 1 by this point.
        Pageable pageable = PageRequest.of(pageNum - 1, pageSize);
        return new PageImpl<>(query.fetch(), pageable, totalCount);
    }

    /**
     * 创建条件构建器
     *
     * @return BooleanBuilder
     */
    public static BooleanBuilder createCondition() {
        return new BooleanBuilder();
    }

    /**
     * 创建条件构建器
     *
     * @param initialPredicate 初始条件
     * @return BooleanBuilder
     */
    public static BooleanBuilder createCondition(Predicate initialPredicate) {
        return new BooleanBuilder(initialPredicate);
    }

    // ==================== 字符串查询 ====================

    /**
     * 模糊查询（like %value%）
     *
     * @param column QEntity中的字符串字段
     * @param value  查询值
     * @return 条件表达式，value为空时返回null
     */
    public static BooleanExpression likeContains(StringPath column, String value) {
        // Returning null instead of a condition lets safeAnd and safeOr drop the filter when no
        // value was entered. Any % or _ inside value is passed through unchanged, so the database
        // treats it as a wildcard.
        return StringUtils.isNotEmpty(value) ? column.like("%" + value + "%") : null;
    }

    /**
     * 前缀匹配查询（like value%）
     *
     * @param column QEntity中的字符串字段
     * @param value  查询值
     * @return 条件表达式，value为空时返回null
     */
    public static BooleanExpression likeStartsWith(StringPath column, String value) {
        return StringUtils.isNotEmpty(value) ? column.like(value + "%") : null;
    }

    /**
     * 后缀匹配查询（like %value）
     *
     * @param column QEntity中的字符串字段
     * @param value  查询值
     * @return 条件表达式，value为空时返回null
     */
    public static BooleanExpression likeEndsWith(StringPath column, String value) {
        return StringUtils.isNotEmpty(value) ? column.like("%" + value) : null;
    }

    /**
     * 相等查询（=）
     *
     * @param column QEntity字段
     * @param value  查询值
     * @param <T>    字段类型
     * @return 条件表达式，value为null时返回null
     */
    public static <T> BooleanExpression equal(SimpleExpression<T> column, T value) {
        // A null value means "no filter", not "column is null".
        return value != null ? column.eq(value) : null;
    }

    /**
     * 相等查询（=），忽略空字符串
     *
     * @param column QEntity字符串字段
     * @param value  查询值
     * @return 条件表达式，value为空字符串或null时返回null
     */
    public static BooleanExpression equalIgnoreEmpty(StringPath column, String value) {
        return StringUtils.isNotEmpty(value) ? column.eq(value) : null;
    }

    /**
     * 不相等查询（!=）
     *
     * @param column QEntity字段
     * @param value  查询值
     * @param <T>    字段类型
     * @return 条件表达式，value为null时返回null
     */
    public static <T> BooleanExpression notEqual(SimpleExpression<T> column, T value) {
        return value != null ? column.ne(value) : null;
    }

    // ==================== 集合查询 ====================

    /**
     * IN查询
     *
     * @param column QEntity字段
     * @param values 查询值集合
     * @param <T>    字段类型
     * @return 条件表达式，values为空时返回null
     */
    public static <T> BooleanExpression in(SimpleExpression<T> column, List<T> values) {
        // A null or empty list gives no condition at all, so the query is not narrowed, rather
        // than matching no rows.
        return (values != null && !values.isEmpty()) ? column.in(values) : null;
    }

    /**
     * NOT IN查询
     *
     * @param column QEntity字段
     * @param values 查询值集合
     * @param <T>    字段类型
     * @return 条件表达式，values为空时返回null
     */
    public static <T> BooleanExpression notIn(SimpleExpression<T> column, List<T> values) {
        // A null or empty list excludes nothing and leaves the query unfiltered.
        return (values != null && !values.isEmpty()) ? column.notIn(values) : null;
    }

    // ==================== 数值查询 ====================

    /**
     * 大于查询（>）
     *
     * @param column QEntity数值字段
     * @param value  查询值
     * @param <T>    数值类型
     * @return 条件表达式，value为null时返回null
     */
    public static <T extends Number & Comparable<T>> BooleanExpression greaterThan(NumberPath<T> column, T value) {
        return value != null ? column.gt(value) : null;
    }

    /**
     * 大于等于查询（>=）
     *
     * @param column QEntity数值字段
     * @param value  查询值
     * @param <T>    数值类型
     * @return 条件表达式，value为null时返回null
     */
    public static <T extends Number & Comparable<T>> BooleanExpression greaterThanOrEqual(NumberPath<T> column, T value) {
        return value != null ? column.goe(value) : null;
    }

    /**
     * 小于查询（<）
     *
     * @param column QEntity数值字段
     * @param value  查询值
     * @param <T>    数值类型
     * @return 条件表达式，value为null时返回null
     */
    public static <T extends Number & Comparable<T>> BooleanExpression lessThan(NumberPath<T> column, T value) {
        return value != null ? column.lt(value) : null;
    }

    /**
     * 小于等于查询（<=）
     *
     * @param column QEntity数值字段
     * @param value  查询值
     * @param <T>    数值类型
     * @return 条件表达式，value为null时返回null
     */
    public static <T extends Number & Comparable<T>> BooleanExpression lessThanOrEqual(NumberPath<T> column, T value) {
        return value != null ? column.loe(value) : null;
    }

    /**
     * 区间查询（BETWEEN）
     *
     * @param column QEntity数值字段
     * @param min    最小值
     * @param max    最大值
     * @param <T>    数值类型
     * @return 条件表达式，min和max都为null时返回null
     */
    public static <T extends Number & Comparable<T>> BooleanExpression between(NumberPath<T> column, T min, T max) {
        // Either bound may be null, and both bounds are inclusive. Only min gives column >= min,
        // only max gives column <= max, and both give both.
        BooleanBuilder builder = new BooleanBuilder();
        if (min != null) {
            builder.and(column.goe(min));
        }
        if (max != null) {
            builder.and(column.loe(max));
        }
        // hasValue is false only when both bounds were null, and then null is returned so callers
        // skip the filter.
        return builder.hasValue() ? Expressions.asBoolean(builder.getValue()) : null;
    }

    // ==================== 时间查询（DateTimePath） ====================

    /**
     * 时间大于查询
     *
     * @param column QEntity时间字段
     * @param time   查询时间
     * @param <T>    时间类型
     * @return 条件表达式，time为null时返回null
     */
    public static <T extends Comparable<T>> BooleanExpression after(DateTimePath<T> column, T time) {
        // Strictly later, so a row equal to time is excluded. Use afterOrEqual to include it.
        return time != null ? column.gt(time) : null;
    }

    /**
     * 时间大于等于查询
     *
     * @param column QEntity时间字段
     * @param time   查询时间
     * @param <T>    时间类型
     * @return 条件表达式，time为null时返回null
     */
    public static <T extends Comparable<T>> BooleanExpression afterOrEqual(DateTimePath<T> column, T time) {
        return time != null ? column.goe(time) : null;
    }

    /**
     * 时间小于查询
     *
     * @param column QEntity时间字段
     * @param time   查询时间
     * @param <T>    时间类型
     * @return 条件表达式，time为null时返回null
     */
    public static <T extends Comparable<T>> BooleanExpression before(DateTimePath<T> column, T time) {
        return time != null ? column.lt(time) : null;
    }

    /**
     * 时间小于等于查询
     *
     * @param column QEntity时间字段
     * @param time   查询时间
     * @param <T>    时间类型
     * @return 条件表达式，time为null时返回null
     */
    public static <T extends Comparable<T>> BooleanExpression beforeOrEqual(DateTimePath<T> column, T time) {
        return time != null ? column.loe(time) : null;
    }

    /**
     * 时间区间查询
     *
     * @param column    QEntity时间字段
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @param <T>       时间类型
     * @return 条件表达式，startTime和endTime都为null时返回null
     */
    public static <T extends Comparable<T>> BooleanExpression betweenTime(DateTimePath<T> column,
                                                        T startTime, T endTime) {
        // Both ends are inclusive, and either end may be left null for an open range.
        BooleanBuilder builder = new BooleanBuilder();
        if (startTime != null) {
            builder.and(column.goe(startTime));
        }
        if (endTime != null) {
            builder.and(column.loe(endTime));
        }
        return builder.hasValue() ? Expressions.asBoolean(builder.getValue()) : null;
    }

    // ==================== 时间查询（DatePath） ====================

    /**
     * 日期大于查询
     *
     * @param column QEntity日期字段
     * @param date   查询日期
     * @param <T>    日期类型
     * @return 条件表达式，date为null时返回null
     */
    public static <T extends Comparable<T>> BooleanExpression after(DatePath<T> column, T date) {
        return date != null ? column.gt(date) : null;
    }

    /**
     * 日期大于等于查询
     *
     * @param column QEntity日期字段
     * @param date   查询日期
     * @param <T>    日期类型
     * @return 条件表达式，date为null时返回null
     */
    public static <T extends Comparable<T>> BooleanExpression afterOrEqual(DatePath<T> column, T date) {
        return date != null ? column.goe(date) : null;
    }

    /**
     * 日期小于查询
     *
     * @param column QEntity日期字段
     * @param date   查询日期
     * @param <T>    日期类型
     * @return 条件表达式，date为null时返回null
     */
    public static <T extends Comparable<T>> BooleanExpression before(DatePath<T> column, T date) {
        return date != null ? column.lt(date) : null;
    }

    /**
     * 日期小于等于查询
     *
     * @param column QEntity日期字段
     * @param date   查询日期
     * @param <T>    日期类型
     * @return 条件表达式，date为null时返回null
     */
    public static <T extends Comparable<T>> BooleanExpression beforeOrEqual(DatePath<T> column, T date) {
        return date != null ? column.loe(date) : null;
    }

    /**
     * 日期区间查询
     *
     * @param column    QEntity日期字段
     * @param startDate 开始日期
     * @param endDate   结束日期
     * @param <T>       日期类型
     * @return 条件表达式，startDate和endDate都为null时返回null
     */
    public static <T extends Comparable<T>> BooleanExpression betweenDate(DatePath<T> column,
                                                         T startDate, T endDate) {
        // Both ends are inclusive, and either end may be left null for an open range.
        BooleanBuilder builder = new BooleanBuilder();
        if (startDate != null) {
            builder.and(column.goe(startDate));
        }
        if (endDate != null) {
            builder.and(column.loe(endDate));
        }
        return builder.hasValue() ? Expressions.asBoolean(builder.getValue()) : null;
    }

    // ==================== 时间查询（TimePath） ====================

    /**
     * 时间大于查询
     *
     * @param column QEntity时间字段
     * @param time   查询时间
     * @param <T>    时间类型
     * @return 条件表达式，time为null时返回null
     */
    public static <T extends Comparable<T>> BooleanExpression after(TimePath<T> column, T time) {
        return time != null ? column.gt(time) : null;
    }

    /**
     * 时间大于等于查询
     *
     * @param column QEntity时间字段
     * @param time   查询时间
     * @param <T>    时间类型
     * @return 条件表达式，time为null时返回null
     */
    public static <T extends Comparable<T>> BooleanExpression afterOrEqual(TimePath<T> column, T time) {
        return time != null ? column.goe(time) : null;
    }

    /**
     * 时间小于查询
     *
     * @param column QEntity时间字段
     * @param time   查询时间
     * @param <T>    时间类型
     * @return 条件表达式，time为null时返回null
     */
    public static <T extends Comparable<T>> BooleanExpression before(TimePath<T> column, T time) {
        return time != null ? column.lt(time) : null;
    }

    /**
     * 时间小于等于查询
     *
     * @param column QEntity时间字段
     * @param time   查询时间
     * @param <T>    时间类型
     * @return 条件表达式，time为null时返回null
     */
    public static <T extends Comparable<T>> BooleanExpression beforeOrEqual(TimePath<T> column, T time) {
        return time != null ? column.loe(time) : null;
    }

    /**
     * 时间区间查询
     *
     * @param column    QEntity时间字段
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @param <T>       时间类型
     * @return 条件表达式，startTime和endTime都为null时返回null
     */
    public static <T extends Comparable<T>> BooleanExpression betweenTime(TimePath<T> column,
                                                         T startTime, T endTime) {
        // Both ends are inclusive, and either end may be left null for an open range.
        BooleanBuilder builder = new BooleanBuilder();
        if (startTime != null) {
            builder.and(column.goe(startTime));
        }
        if (endTime != null) {
            builder.and(column.loe(endTime));
        }
        return builder.hasValue() ? Expressions.asBoolean(builder.getValue()) : null;
    }

    // ==================== 辅助方法 ====================

    /**
     * 安全添加AND条件
     *
     * @param builder   条件构建器
     * @param condition 条件表达式
     * @return 条件构建器
     */
    public static BooleanBuilder safeAnd(BooleanBuilder builder, BooleanExpression condition) {
        // Null conditions are skipped, so results of the helpers above can be passed straight in.
        // The given builder is changed in place and is also returned for chaining.
        if (condition != null) {
            builder.and(condition);
        }
        return builder;
    }

    /**
     * 安全添加OR条件
     *
     * @param builder   条件构建器
     * @param condition 条件表达式
     * @return 条件构建器
     */
    public static BooleanBuilder safeOr(BooleanBuilder builder, BooleanExpression condition) {
        if (condition != null) {
            // A null condition is skipped, and a null condition never widens the OR.
            builder.or(condition);
        }
        return builder;
    }

    /**
     * 创建升序排序
     *
     * @param column QEntity字段
     * @return OrderSpecifier
     */
    public static OrderSpecifier asc(SimpleExpression<?> column) {
        return new OrderSpecifier(Order.ASC, column);
    }

    /**
     * 创建降序排序
     *
     * @param column QEntity字段
     * @return OrderSpecifier
     */
    public static OrderSpecifier desc(SimpleExpression<?> column) {
        return new OrderSpecifier(Order.DESC, column);
    }

    /**
     * 根据字段名和排序方向创建排序（通过反射获取QEntity字段）
     *
     * @param qEntity   QEntity实例
     * @param columnName 字段名
     * @param isAsc     是否升序
     * @return OrderSpecifier
     */
    public static OrderSpecifier createOrderSpecifier(EntityPathBase<?> qEntity,
                                                      String columnName,
                                                      boolean isAsc) {
        // A blank column name gives null, so callers must check for null before passing the result
        // to orderBy.
        if (StringUtils.isEmpty(columnName)) {
            return null;
        }
        try {
            // The named field must be a SimpleExpression. Any other type fails the cast, lands in
            // the catch below, and yields null.
            SimpleExpression<?> column = (SimpleExpression<?>) ReflectUtils.getFieldValue(qEntity, columnName);
            if (column == null) {
                return null;
            }
            return isAsc ? asc(column) : desc(column);
        } catch (Exception e) {
            // Lookup or cast failures are printed and turned into null, so an unknown column
            // leaves the query unsorted instead of failing it.
            e.printStackTrace();
            return null;
        }
    }
}
