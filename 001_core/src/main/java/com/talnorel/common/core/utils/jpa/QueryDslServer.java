package com.talnorel.common.core.utils.jpa;

import com.talnorel.common.core.utils.StringUtils;
import com.talnorel.common.core.utils.reflect.ReflectUtils;
import com.talnorel.common.core.web.page.PageDomain;
import com.querydsl.core.BooleanBuilder;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Order;
import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.SimpleExpression;
import com.querydsl.jpa.impl.JPAQuery;
import com.querydsl.jpa.impl.JPAQueryFactory;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

/**
 * 包装 QueryDSL 的 JPAQueryFactory，简化 QueryDSL 操作
 * 
 * @param <T> 实体类型
 */
public class QueryDslServer<T> {
    
    /**
     * Conditions and orderings accumulate on the instance, and every fetch builds a fresh query
     * from them; the state is unsynchronized, so keep an instance to one thread.
     */
    private JPAQueryFactory queryFactory;
    private EntityPathBase<T> entityPath;
    private BooleanBuilder whereBuilder;
    private List<OrderSpecifier<?>> orderSpecifiers;
    
    /**
     * 创建 QueryDslServer 实例
     * 
     * @param queryFactory JPAQueryFactory 实例
     * @param entityPath 实体路径
     * @param <T> 实体类型
     * @return QueryDslServer 实例
     */
    public static <T> QueryDslServer<T> of(JPAQueryFactory queryFactory, EntityPathBase<T> entityPath) {
        return new QueryDslServer<>(queryFactory, entityPath);
    }
    
    /**
     * 构造函数
     * 
     * @param queryFactory JPAQueryFactory 实例
     * @param entityPath 实体路径
     */
    public QueryDslServer(JPAQueryFactory queryFactory, EntityPathBase<T> entityPath) {
        this.queryFactory = queryFactory;
        this.entityPath = entityPath;
        this.whereBuilder = new BooleanBuilder();
        this.orderSpecifiers = new ArrayList<>();
    }
    
    /**
     * 添加 WHERE 条件
     * 
     * @param predicate 条件谓词
     * @return QueryDslServer 实例，支持链式调用
     */
    public QueryDslServer<T> where(Predicate predicate) {
        // Null predicates are skipped, so optional filters can be passed unconditionally; non-null
        // ones are ANDed in call order.
        if (predicate != null) {
            this.whereBuilder.and(predicate);
        }
        return this;
    }
    
    /**
     * 添加 AND 条件
     * 
     * @param predicate 条件谓词
     * @return QueryDslServer 实例，支持链式调用
     */
    public QueryDslServer<T> and(Predicate predicate) {
        return where(predicate);
    }
    
    /**
     * 添加 OR 条件
     * 
     * @param predicate 条件谓词
     * @return QueryDslServer 实例，支持链式调用
     */
    public QueryDslServer<T> or(Predicate predicate) {
        if (predicate != null) {
            // BooleanBuilder.or wraps everything gathered so far: where(a).or(b).where(c) yields
            // (a OR b) AND c, not a OR (b AND c).
            this.whereBuilder.or(predicate);
        }
        return this;
    }
    
    /**
     * 添加多个 AND 条件
     * 
     * @param predicates 条件谓词列表
     * @return QueryDslServer 实例，支持链式调用
     */
    public QueryDslServer<T> andAll(List<Predicate> predicates) {
        if (predicates != null && !predicates.isEmpty()) {
            for (Predicate predicate : predicates) {
                if (predicate != null) {
                    this.whereBuilder.and(predicate);
                }
            }
        }
        return this;
    }
    
    /**
     * 清空 WHERE 条件
     * 
     * @return QueryDslServer 实例，支持链式调用
     */
    public QueryDslServer<T> clearWhere() {
        // A new builder replaces the old one, so a builder returned earlier by getWhereBuilder
        // stops affecting queries.
        this.whereBuilder = new BooleanBuilder();
        return this;
    }
    
    /**
     * 添加排序条件
     * 
     * @param orderSpecifier 排序条件
     * @return QueryDslServer 实例，支持链式调用
     */
    public QueryDslServer<T> orderBy(OrderSpecifier<?> orderSpecifier) {
        if (orderSpecifier != null) {
            // Orderings apply in insertion order; later ones only break ties left by earlier ones.
            this.orderSpecifiers.add(orderSpecifier);
        }
        return this;
    }
    
    /**
     * 添加升序排序
     * 
     * @param expression 排序表达式
     * @return QueryDslServer 实例，支持链式调用
     */
    public QueryDslServer<T> orderByAsc(SimpleExpression<?> expression) {
        if (expression != null) {
            // The raw OrderSpecifier skips the generic Comparable check, so the expression must
            // hold a sortable type at query time.
            this.orderSpecifiers.add(new OrderSpecifier(Order.ASC, expression));
        }
        return this;
    }
    
    /**
     * 添加降序排序
     * 
     * @param expression 排序表达式
     * @return QueryDslServer 实例，支持链式调用
     */
    public QueryDslServer<T> orderByDesc(SimpleExpression<?> expression) {
        if (expression != null) {
            this.orderSpecifiers.add(new OrderSpecifier(Order.DESC, expression));
        }
        return this;
    }
    
    /**
     * 添加多个排序条件
     * 
     * @param orderSpecifiers 排序条件列表
     * @return QueryDslServer 实例，支持链式调用
     */
    public QueryDslServer<T> orderBy(List<OrderSpecifier<?>> orderSpecifiers) {
        if (orderSpecifiers != null && !orderSpecifiers.isEmpty()) {
            this.orderSpecifiers.addAll(orderSpecifiers);
        }
        return this;
    }
    
    /**
     * 清空排序条件
     * 
     * @return QueryDslServer 实例，支持链式调用
     */
    public QueryDslServer<T> clearOrderBy() {
        this.orderSpecifiers.clear();
        return this;
    }
    
    /**
     * 构建查询
     * 
     * @return JPAQuery 实例
     */
    private JPAQuery<T> buildQuery() {
        JPAQuery<T> query = queryFactory.selectFrom(entityPath);
        
        // 添加 WHERE 条件
        if (whereBuilder.hasValue()) {
            // With no conditions no WHERE clause is added, and every row matches.
            query = query.where(whereBuilder);
        }
        
        // 添加排序条件
        if (!orderSpecifiers.isEmpty()) {
            query = query.orderBy(orderSpecifiers.toArray(new OrderSpecifier[0]));
        }
        
        return query;
    }
    
    /**
     * 构建字段查询
     * 
     * @param field 要查询的字段
     * @param <R> 字段类型
     * @return JPAQuery 实例
     */
    private <R> JPAQuery<R> buildFieldQuery(Expression<R> field) {
        // Applies the same stored conditions and orderings as buildQuery; only the select list
        // differs.
        JPAQuery<R> query = queryFactory.select(field).from(entityPath);
        
        // 添加 WHERE 条件
        if (whereBuilder.hasValue()) {
            query = query.where(whereBuilder);
        }
        
        // 添加排序条件
        if (!orderSpecifiers.isEmpty()) {
            query = query.orderBy(orderSpecifiers.toArray(new OrderSpecifier[0]));
        }
        
        return query;
    }
    
    /**
     * 构建元组查询
     * 
     * @param fields 要查询的字段数组
     * @return JPAQuery 实例
     */
    private JPAQuery<Tuple> buildFieldsQuery(Expression<?>... fields) {
        JPAQuery<Tuple> query = queryFactory.select(fields).from(entityPath);
        
        // 添加 WHERE 条件
        if (whereBuilder.hasValue()) {
            query = query.where(whereBuilder);
        }
        
        // 添加排序条件
        if (!orderSpecifiers.isEmpty()) {
            query = query.orderBy(orderSpecifiers.toArray(new OrderSpecifier[0]));
        }
        
        return query;
    }
    
    /**
     * 构建投影查询
     * 
     * @param projection 投影 QBean
     * @param <R> 结果类型
     * @return JPAQuery 实例
     */
    private <R> JPAQuery<R> buildProjectionQuery(QBean<R> projection) {
        JPAQuery<R> query = queryFactory.select(projection).from(entityPath);
        
        // 添加 WHERE 条件
        if (whereBuilder.hasValue()) {
            query = query.where(whereBuilder);
        }
        
        // 添加排序条件
        if (!orderSpecifiers.isEmpty()) {
            query = query.orderBy(orderSpecifiers.toArray(new OrderSpecifier[0]));
        }
        
        return query;
    }
    
    /**
     * 查询结果列表
     * 
     * @return 结果列表
     */
    public List<T> fetchList() {
        JPAQuery<T> query = buildQuery();
        return query.fetch();
    }
    
    /**
     * 查询分页结果
     * 
     * @param pageDomain 分页参数
     * @return 分页结果
     */
    public Page<T> fetchPage(PageDomain pageDomain) {
        // The sort from pageDomain is appended after the stored orderings, so it only breaks their
        // ties.
        JPAQuery<T> query = buildQuery();
        
        // 处理排序
        if (pageDomain != null) {
            if (StringUtils.isNotEmpty(pageDomain.getOrderByColumn())) {
                try {
                    // 通过反射从实体路径中取出排序字段
                    SimpleExpression<?> orderExpression = (SimpleExpression<?>) ReflectUtils.getFieldValue(entityPath, pageDomain.getOrderByColumn());
                    if (orderExpression != null) {
                        OrderSpecifier<?> orderSpecifier;
                        // Only "asc" in any case sorts ascending; empty or any other value sorts
                        // descending, the reverse of the default in PageUtils.
                        if (StringUtils.isNotEmpty(pageDomain.getIsAsc()) && pageDomain.getIsAsc().equalsIgnoreCase("asc")) {
                            orderSpecifier = new OrderSpecifier(Order.ASC, orderExpression);
                        } else {
                            orderSpecifier = new OrderSpecifier(Order.DESC, orderExpression);
                        }
                        query = query.orderBy(orderSpecifier);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // 无分页参数时，直接返回所有结果
            List<T> content = query.fetch();
            // Without paging input every matching row is returned, and the page total equals the
            // list size.
            return new PageImpl<>(content);
        }
        
        // 获取总数
        long total = query.stream().count();
        
        // 计算分页参数
        int pageNum = pageDomain.getPageNum() != null ? pageDomain.getPageNum() : 1;
        // Defaults are page 1 and size 10. The total is counted by streaming every matching row,
        // before offset and limit are set on the same query. Offset uses long arithmetic: page 3
        // with size 10 gives offset 20. A page or size below 1 is rejected with
        // IllegalArgumentException.
        int pageSize = pageDomain.getPageSize() != null ? pageDomain.getPageSize() : 10;
        
        // 执行分页查询
        List<T> content = query
            .offset((pageNum - 1L) * pageSize)
            .limit(pageSize)
            .fetch();
        
        // 创建 Page 对象
        Pageable pageable = PageRequest.of(pageNum - 1, pageSize);
        return new PageImpl<>(content, pageable, total);
    }
    
    /**
     * 查询单个结果
     * 
     * @return 单个结果
     */
    public T fetchOne() {
        JPAQuery<T> query = buildQuery();
        // fetchFirst applies limit 1 and honours the stored ordering; no match yields null.
        return query.fetchFirst();
    }
    
    /**
     * 查询结果数量
     * 
     * @return 结果数量
     */
    public long fetchCount() {
        JPAQuery<T> query = buildQuery();
        // Counts by streaming every matching entity rather than by a SQL count, so cost grows with
        // the result size.
        return query.stream().count();
    }
    
    /**
     * 判断是否存在符合条件的记录
     * 
     * @return 是否存在
     */
    public boolean exists() {
        return fetchCount() > 0;
    }
    
    /**
     * 查询单个字段的结果列表
     * 
     * @param field 要查询的字段
     * @param <R> 字段类型
     * @return 字段结果列表
     */
    public <R> List<R> fetchField(Expression<R> field) {
        JPAQuery<R> query = buildFieldQuery(field);
        return query.fetch();
    }
    
    /**
     * 查询单个字段的第一个结果
     * 
     * @param field 要查询的字段
     * @param <R> 字段类型
     * @return 字段第一个结果
     */
    public <R> R fetchFieldOne(Expression<R> field) {
        JPAQuery<R> query = buildFieldQuery(field);
        return query.fetchFirst();
    }
    
    /**
     * 查询多个字段的结果列表
     * 
     * @param fields 要查询的字段数组
     * @return 字段结果列表
     */
    public List<Tuple> fetchFields(Expression<?>... fields) {
        JPAQuery<Tuple> query = buildFieldsQuery(fields);
        return query.fetch();
    }
    
    /**
     * 查询多个字段的第一个结果
     * 
     * @param fields 要查询的字段数组
     * @return 字段第一个结果
     */
    public Tuple fetchFieldsOne(Expression<?>... fields) {
        JPAQuery<Tuple> query = buildFieldsQuery(fields);
        return query.fetchFirst();
    }
    
    /**
     * 查询投影结果列表
     * 
     * @param resultClass 结果类型
     * @param fields 要查询的字段数组
     * @param <R> 结果类型
     * @return 投影结果列表
     */
    public <R> List<R> fetchProjection(Class<R> resultClass, Expression<?>... fields) {
        // Projections.bean fills resultClass through a no-arg constructor and setters named after
        // each field's path or alias.
        QBean<R> projection = Projections.bean(resultClass, fields);
        JPAQuery<R> query = buildProjectionQuery(projection);
        return query.fetch();
    }
    
    /**
     * 查询投影的第一个结果
     * 
     * @param resultClass 结果类型
     * @param fields 要查询的字段数组
     * @param <R> 结果类型
     * @return 投影第一个结果
     */
    public <R> R fetchProjectionOne(Class<R> resultClass, Expression<?>... fields) {
        QBean<R> projection = Projections.bean(resultClass, fields);
        JPAQuery<R> query = buildProjectionQuery(projection);
        return query.fetchFirst();
    }
    
    /**
     * 查询单个字段的分页结果
     * 
     * @param field 要查询的字段
     * @param pageDomain 分页参数
     * @param <R> 字段类型
     * @return 分页结果
     */
    public <R> Page<R> fetchFieldPage(Expression<R> field, PageDomain pageDomain) {
        // Unlike fetchPage, the sort in pageDomain is ignored here and only stored orderings
        // apply; counting, defaults and offset follow fetchPage.
        JPAQuery<R> query = buildFieldQuery(field);
        
        // 无分页参数时，直接返回所有结果
        if (pageDomain == null) {
            List<R> content = query.fetch();
            return new PageImpl<>(content);
        }
        
        // 获取总数
        long total = query.stream().count();
        
        // 计算分页参数
        int pageNum = pageDomain.getPageNum() != null ? pageDomain.getPageNum() : 1;
        int pageSize = pageDomain.getPageSize() != null ? pageDomain.getPageSize() : 10;
        
        // 执行分页查询
        List<R> content = query
            .offset((pageNum - 1L) * pageSize)
            .limit(pageSize)
            .fetch();
        
        // 创建 Page 对象
        Pageable pageable = PageRequest.of(pageNum - 1, pageSize);
        return new PageImpl<>(content, pageable, total);
    }
    
    /**
     * 查询多个字段的分页结果
     * 
     * @param pageDomain 分页参数
     * @param fields 要查询的字段数组
     * @return 分页结果
     */
    public Page<Tuple> fetchFieldsPage(PageDomain pageDomain, Expression<?>... fields) {
        // Paging and the ignored pageDomain sort work as in fetchFieldPage.
        JPAQuery<Tuple> query = buildFieldsQuery(fields);
        
        // 无分页参数时，直接返回所有结果
        if (pageDomain == null) {
            List<Tuple> content = query.fetch();
            return new PageImpl<>(content);
        }
        
        // 获取总数
        long total = query.stream().count();
        
        // 计算分页参数
        int pageNum = pageDomain.getPageNum() != null ? pageDomain.getPageNum() : 1;
        int pageSize = pageDomain.getPageSize() != null ? pageDomain.getPageSize() : 10;
        
        // 执行分页查询
        List<Tuple> content = query
            .offset((pageNum - 1L) * pageSize)
            .limit(pageSize)
            .fetch();
        
        // 创建 Page 对象
        Pageable pageable = PageRequest.of(pageNum - 1, pageSize);
        return new PageImpl<>(content, pageable, total);
    }
    
    /**
     * 查询投影的分页结果
     * 
     * @param resultClass 结果类型
     * @param pageDomain 分页参数
     * @param fields 要查询的字段数组
     * @param <R> 结果类型
     * @return 分页结果
     */
    public <R> Page<R> fetchProjectionPage(Class<R> resultClass, PageDomain pageDomain, Expression<?>... fields) {
        // Paging and the ignored pageDomain sort work as in fetchFieldPage.
        QBean<R> projection = Projections.bean(resultClass, fields);
        JPAQuery<R> query = buildProjectionQuery(projection);
        
        // 无分页参数时，直接返回所有结果
        if (pageDomain == null) {
            List<R> content = query.fetch();
            return new PageImpl<>(content);
        }
        
        // 获取总数
        long total = query.stream().count();
        
        // 计算分页参数
        int pageNum = pageDomain.getPageNum() != null ? pageDomain.getPageNum() : 1;
        int pageSize = pageDomain.getPageSize() != null ? pageDomain.getPageSize() : 10;
        
        // 执行分页查询
        List<R> content = query
            .offset((pageNum - 1L) * pageSize)
            .limit(pageSize)
            .fetch();
        
        // 创建 Page 对象
        Pageable pageable = PageRequest.of(pageNum - 1, pageSize);
        return new PageImpl<>(content, pageable, total);
    }
    
    /**
     * 获取 JPAQueryFactory
     * 
     * @return JPAQueryFactory 实例
     */
    public JPAQueryFactory getQueryFactory() {
        return queryFactory;
    }
    
    /**
     * 获取实体路径
     * 
     * @return 实体路径
     */
    public EntityPathBase<T> getEntityPath() {
        return entityPath;
    }
    
    /**
     * 获取 WHERE 条件构建器
     * 
     * @return BooleanBuilder 实例
     */
    public BooleanBuilder getWhereBuilder() {
        // Returns the live builder; changes to it reach later fetches until clearWhere or reset
        // swaps it out.
        return whereBuilder;
    }
    
    /**
     * 重置查询条件
     * 
     * @return QueryDslServer 实例，支持链式调用
     */
    public QueryDslServer<T> reset() {
        // Clears both conditions and orderings; the factory and entity path stay.
        clearWhere();
        clearOrderBy();
        return this;
    }
}
