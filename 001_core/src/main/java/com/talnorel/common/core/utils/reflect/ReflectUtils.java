/*
 * Reads a named field from an object whatever its access modifier, searching the class and its
 * superclasses via Spring's ReflectionUtils. An unknown name returns null, the same as a field
 * holding null, and obj must not be null.
 */
package com.talnorel.common.core.utils.reflect;

import java.lang.reflect.Field;

import org.springframework.util.ReflectionUtils;

/**
 * 反射工具类
 */
public class ReflectUtils
{
    /**
     * 直接读取对象属性值，无视private/protected修饰符
     *
     * @param obj 对象
     * @param fieldName 属性名
     * @return 属性值，属性不存在时返回null
     */
    public static Object getFieldValue(final Object obj, final String fieldName)
    {
        Field field = ReflectionUtils.findField(obj.getClass(), fieldName);
        if (field == null)
        {
            return null;
        }
        ReflectionUtils.makeAccessible(field);
        return ReflectionUtils.getField(field, obj);
    }
}
