package com.talnorel.common.security.annotation;

/**
 * 权限校验逻辑
 *
 * @Description 定义多个权限校验时的逻辑关系
 */
public enum Logical {
    /**
     * 必须具有所有的
     */
    AND,

    /**
     * 只需具有其中一个
     */
    OR
}
