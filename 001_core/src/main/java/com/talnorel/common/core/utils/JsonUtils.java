/*
 * Serializes any object to a JSON string through one shared Jackson mapper, and rethrows Jackson's
 * checked processing error as an unchecked IllegalArgumentException so callers need no try block.
 */
package com.talnorel.common.core.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 工具类
 */
public class JsonUtils
{
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * 对象转JSON字符串
     */
    public static String toJsonString(Object object)
    {
        try
        {
            return OBJECT_MAPPER.writeValueAsString(object);
        }
        catch (JsonProcessingException e)
        {
            throw new IllegalArgumentException(e);
        }
    }
}
