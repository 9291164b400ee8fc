/*
 * Helpers around the servlet request that Spring binds to the current thread: reading a parameter,
 * copying headers into a case-insensitive map, and writing a JSON string to a response. getRequest
 * is the shared entry point, and getParameter relies on it, so both yield null when no request is
 * bound, as on a background thread.
 */
package com.talnorel.common.core.utils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedCaseInsensitiveMap;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 客户端工具类
 */
public class ServletUtils
{
    /**
     * 获取当前请求，不在请求中时返回null
     */
    public static HttpServletRequest getRequest()
    {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // Only servlet-backed attributes carry an HttpServletRequest, so absent or other
        // attributes fall through to null.
        if (attributes instanceof ServletRequestAttributes)
        {
            return ((ServletRequestAttributes) attributes).getRequest();
        }
        return null;
    }

    /**
     * 获取当前请求的参数
     */
    public static String getParameter(String name)
    {
        HttpServletRequest request = getRequest();
        return request == null ? null : request.getParameter(name);
    }

    /**
     * 获取请求头，键不区分大小写
     */
    public static Map<String, String> getHeaders(HttpServletRequest request)
    {
        // The map keeps insertion order and finds "content-type" and "Content-Type" alike, and
        // getHeader stores only the first value of a repeated header.
        Map<String, String> map = new LinkedCaseInsensitiveMap<>();
        Enumeration<String> enumeration = request.getHeaderNames();
        if (enumeration != null)
        {
            while (enumeration.hasMoreElements())
            {
                String key = enumeration.nextElement();
                map.put(key, request.getHeader(key));
            }
        }
        return map;
    }

    /**
     * 将字符串渲染到客户端
     *
     * @param response 渲染对象
     * @param string 待渲染的字符串
     */
    public static void renderString(HttpServletResponse response, String string) throws IOException
    {
        // Type and charset are set before getWriter, because the writer's encoding is fixed once
        // it has been obtained.
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().print(string);
    }
}
