package com.talnorel.common.core.utils.jpa;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;

/**
 * @Description 扩展查询条件工具类
 */
public class PredicateUtils {

    /**
     * 模拟 mysql 中 find_in_set 方法
     * @param cb  cb
     * @param path 字段
     * @param findvalue  对应值
     * @return  like连接语句
     */
    public static Predicate findInSet(CriteriaBuilder cb, Path path, Object findvalue) {
        // The four patterns match the value as a middle, last, first or only item of a comma list;
        // e.g. "1,5,12" matches 5 through "%,5,%". Items must be stored without spaces around the
        // commas.
        return cb.or(cb.like(path, "%," + findvalue + ",%"),
                cb.like(path, "%," + findvalue),
                cb.like(path, findvalue + ",%"),
                cb.equal(path, findvalue));
    }
}
