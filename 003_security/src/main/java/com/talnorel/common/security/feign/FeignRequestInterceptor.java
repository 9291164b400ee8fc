/*
 * Copies context from the incoming servlet request onto each outgoing Feign request: the user_id,
 * username and authorization headers, the pageNum, pageSize and isAsc query parameters, and an
 * X-Forwarded-For header with the caller's IP. Nothing is added when ServletUtils.getRequest()
 * yields null.
 */
package com.talnorel.common.security.feign;

import com.talnorel.common.core.utils.ServletUtils;
import com.talnorel.common.core.utils.StringUtils;
import com.talnorel.common.core.utils.ip.IpUtils;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Feign请求拦截器
 *
 * @Description 在Feign客户端发起请求时，拦截请求并添加必要的请求头信息
 */
@Component
public class FeignRequestInterceptor implements RequestInterceptor {
    @Override
    public void apply(RequestTemplate requestTemplate) {
        HttpServletRequest httpServletRequest = ServletUtils.getRequest();
        if (StringUtils.isNotNull(httpServletRequest)) {
            Map<String, String> headers = ServletUtils.getHeaders(httpServletRequest);

            // 传递用户信息请求头，防止丢失
            String userId = headers.get("user_id");
            // Missing or empty header values are skipped, so no blank header is forwarded.
            if (StringUtils.isNotEmpty(userId)) {
                requestTemplate.header("user_id", userId);
            }

            String userName = headers.get("username");
            if (StringUtils.isNotEmpty(userName)) {
                requestTemplate.header("username", userName);
            }

            // 传递认证信息
            String authentication = headers.get("authorization");
            if (StringUtils.isNotEmpty(authentication)) {
                requestTemplate.header("authorization", authentication);
            }
            // 分页参数传递：pageNum/pageSize/isAsc
            String pageNum = ServletUtils.getParameter("pageNum");
            if (StringUtils.isNotEmpty(pageNum)) {
                requestTemplate.query("pageNum", pageNum);
            }
            String pageSize = ServletUtils.getParameter("pageSize");
            if (StringUtils.isNotEmpty(pageSize)) {
                requestTemplate.query("pageSize", pageSize);
            }
            String isAsc = ServletUtils.getParameter("isAsc");
            if (StringUtils.isNotEmpty(isAsc)) {
                requestTemplate.query("isAsc", isAsc);
            }

            // 配置客户端IP，添加标准的X-Forwarded-For头
            requestTemplate.header("X-Forwarded-For", IpUtils.getIpAddr(ServletUtils.getRequest()));
        }
    }
}
