/*
 * Runs the JPA query helpers against an in-memory H2 database holding twelve Item rows, with ids
 * and prices 1 to 12. Setup builds the Hibernate SessionFactory once and keeps one EntityManager
 * and a JPAQueryFactory over it for all tests. The tests only read, so they share the fixed data.
 * It covers findInSet on comma lists, QueryDslServer with its stored conditions, order and paging,
 * and the QueryDslUtils builders that skip null input.
 */
package com.talnorel.common.core.utils.jpa;

import static org.assertj.core.api.Assertions.assertThat;

import com.querydsl.jpa.impl.JPAQueryFactory;
import com.talnorel.common.core.web.page.PageDomain;

import jakarta.persistence.EntityManager;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.data.domain.Page;

class QueryDslTest
{
    private static final QItem item = QItem.item;

    private static SessionFactory sessionFactory;

    private static EntityManager em;

    private static JPAQueryFactory queryFactory;

    /**
     * Projection target whose bean properties are named like the selected item.name and item.price
     * paths.
     */
    public static class ItemView
    {
        private String name;

        private Integer price;

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public Integer getPrice()
        {
            return price;
        }

        public void setPrice(Integer price)
        {
            this.price = price;
        }
    }

    @BeforeAll
    static void createTwelveItems()
    {
        // create-drop builds the table from the Item mapping at startup and drops it when the
        // factory is closed.
        sessionFactory = new Configuration().addAnnotatedClass(Item.class)
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:core")
                .setProperty("hibernate.hbm2ddl.auto", "create-drop")
                .buildSessionFactory();
        em = sessionFactory.createEntityManager();
        queryFactory = new JPAQueryFactory(em);
        // Tags for items 1 to 6, while items 7 to 12 get "9". Only items 1 to 4 list 5 as a whole
        // element; "15,25" and "55" contain the digit 5 only inside other numbers.
        String[] tags = {"5,7", "1,5,12", "3,5", "5", "15,25", "55"};
        em.getTransaction().begin();
        for (int i = 1; i <= 12; i++)
        {
            // Price equals id, so the price lists asserted below also identify the rows.
            em.persist(new Item(i, i <= tags.length ? tags[i - 1] : "9"));
        }
        em.getTransaction().commit();
    }

    @AfterAll
    static void close()
    {
        em.close();
        sessionFactory.close();
    }

    /**
     * Builds a PageDomain directly, without request parameters, so nulls can be passed in to
     * exercise the defaults.
     */
    private static PageDomain page(Integer pageNum, Integer pageSize, String orderByColumn, String isAsc)
    {
        PageDomain pageDomain = new PageDomain();
        pageDomain.setPageNum(pageNum);
        pageDomain.setPageSize(pageSize);
        pageDomain.setOrderByColumn(orderByColumn);
        pageDomain.setIsAsc(isAsc);
        return pageDomain;
    }

    private static List<Integer> prices(List<Item> items)
    {
        return items.stream().map(i -> i.price).toList();
    }

    @Test
    void findInSetMatchesWholeListItemsOnly()
    {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Item> query = cb.createQuery(Item.class);
        Root<Item> root = query.from(Item.class);
        query.where(PredicateUtils.findInSet(cb, root.get("tags"), 5)).orderBy(cb.asc(root.get("id")));

        // Items 5 and 6 are left out because 15, 25 and 55 contain 5 only as text.
        assertThat(prices(em.createQuery(query).getResultList())).containsExactly(1, 2, 3, 4);
    }

    @Test
    void serverFetchesWithStoredConditionsAndOrder()
    {
        // The stored condition is price < 3 OR name = item12, and where(null) adds nothing.
        // Descending price order then gives 12, 2, 1.
        QueryDslServer<Item> server = QueryDslServer.of(queryFactory, item)
                .where(item.price.lt(3)).or(item.name.eq("item12")).where(null).orderByDesc(item.price);

        assertThat(prices(server.fetchList())).containsExactly(12, 2, 1);
        assertThat(server.fetchCount()).isEqualTo(3);
        // With three matching rows, fetchOne still yields a single entity, the first in descending
        // order.
        assertThat(server.fetchOne().price).isEqualTo(12);
        assertThat(server.fetchField(item.name)).containsExactly("item12", "item2", "item1");
        assertThat(server.fetchProjection(ItemView.class, item.name, item.price))
                .extracting(ItemView::getName).containsExactly("item12", "item2", "item1");

        // No price exceeds 100, so exists is false. clearWhere then removes the conditions and all
        // 12 rows come back.
        server.reset().where(item.price.gt(100));
        assertThat(server.exists()).isFalse();
        assertThat(server.clearWhere().fetchList()).hasSize(12);
    }

    @Test
    void serverPagesWithPageDomainSort()
    {
        // price >= 2 leaves 11 rows, prices 2 to 12.
        QueryDslServer<Item> server = QueryDslServer.of(queryFactory, item).where(item.price.goe(2));

        // Page 2 of size 3 in descending price: 12, 11 and 10 fill page 1, so page 2 holds 9, 8
        // and 7, and Spring's zero-based page number is 1.
        Page<Item> page = server.fetchPage(page(2, 3, "price", "desc"));
        assertThat(prices(page.getContent())).containsExactly(9, 8, 7);
        assertThat(page.getTotalElements()).isEqualTo(11);
        assertThat(page.getNumber()).isEqualTo(1);

        assertThat(prices(server.fetchPage(page(1, 2, "price", "asc")).getContent())).containsExactly(2, 3);
        // With every paging field null, the page defaults to the first 10 rows, ordered by the
        // server's own ascending price order.
        assertThat(server.orderByAsc(item.price).fetchFieldPage(item.price, page(null, null, null, null)).getContent())
                .hasSize(10).startsWith(2, 3);
        // A null PageDomain fetches every matching row, all 11 in one page.
        assertThat(server.fetchPage(null).getContent()).hasSize(11);
    }

    @Test
    void queryPageWithOnlyPageNumUsesSizeTen()
    {
        // Only pageNum is given, so the size defaults to 10. Page 2 of 12 rows sorted by price
        // holds 11 and 12, and a null direction sorts ascending.
        Page<Item> page = QueryDslUtils.QueryPage(queryFactory.selectFrom(item), item, page(2, null, "price", null));

        assertThat(prices(page.getContent())).containsExactly(11, 12);
        assertThat(page.getTotalElements()).isEqualTo(12);
        assertThat(page.getSize()).isEqualTo(10);
    }

    @Test
    void conditionBuildersSkipNullsAndUnknownFields()
    {
        // The builders return null when there is nothing to filter on, and an unknown field name
        // yields no order specifier.
        assertThat(QueryDslUtils.between(item.price, null, null)).isNull();
        assertThat(QueryDslUtils.in(item.price, null)).isNull();
        assertThat(QueryDslUtils.in(item.price, List.of())).isNull();
        assertThat(QueryDslUtils.createOrderSpecifier(item, "unknown", true)).isNull();

        // safeAnd adds only non-null conditions. between with a null upper bound keeps price >= 3,
        // the empty like text excludes no row, and notIn drops 4 and 5.
        var condition = QueryDslUtils.createCondition();
        QueryDslUtils.safeAnd(condition, QueryDslUtils.between(item.price, 3, null));
        QueryDslUtils.safeAnd(condition, QueryDslUtils.likeContains(item.name, ""));
        QueryDslUtils.safeAnd(condition, QueryDslUtils.notIn(item.price, List.of(4, 5)));
        // Passing false to createOrderSpecifier sorts by price in descending order.
        List<Item> items = queryFactory.selectFrom(item).where(condition)
                .orderBy(QueryDslUtils.createOrderSpecifier(item, "price", false)).fetch();

        assertThat(prices(items)).containsExactly(12, 11, 10, 9, 8, 7, 6, 3);
    }
}
