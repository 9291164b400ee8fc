/*
 * Resolves the client address. With no X-Forwarded-For header, or one reading "unknown", it uses
 * the socket peer, otherwise the first comma-separated entry, so "x , y" gives "x".
 */
package com.talnorel.common.core.utils.ip;

import com.talnorel.common.core.utils.StringUtils;

import jakarta.servlet.http.HttpServletRequest;

/**
 * 获取IP方法
 */
public class IpUtils
{
    /**
     * 获取客户端IP，经过代理时取 X-Forwarded-For 中的第一个地址
     *
     * @param request 请求对象
     * @return IP地址
     */
    public static String getIpAddr(HttpServletRequest request)
    {
        String ip = request.getHeader("X-Forwarded-For");
        if (StringUtils.isBlank(ip) || "unknown".equalsIgnoreCase(ip))
        {
            return request.getRemoteAddr();
        }
        return ip.split(",")[0].trim();
    }
}
