package com.talnorel.common.core.text;

/**
 * 类型转换器
 */
public class Convert
{
    /**
     * 转换为字符串<br>
     * 如果给定的值为null，返回默认值
     *
     * @param value 被转换的值
     * @param defaultValue 转换错误时的默认值
     * @return 结果
     */
    public static String toStr(Object value, String defaultValue)
    {
        if (null == value)
        {
            return defaultValue;
        }
        if (value instanceof String)
        {
            return (String) value;
        }
        return value.toString();
    }
}
