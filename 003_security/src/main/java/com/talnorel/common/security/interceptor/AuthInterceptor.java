/*
 * Runs before each Spring MVC handler and, when a check fails, writes a JSON error body instead of
 * calling the handler. A method marked @InnerAuth needs the from-source header equal to
 * RemoteLicenseService.INNER, and with isUser also non-empty user_id and username headers;
 * otherwise it gets code 403. A method marked @RequiresLogin, or one whose controller class is,
 * then needs an Authorization header made of TokenConstants.PREFIX and a token that
 * JwtUtils.parseToken accepts; otherwise it gets code 401. Both checks can apply to one method,
 * and the internal check runs first.
 */
package com.talnorel.common.security.interceptor;

import com.talnorel.common.core.constant.TokenConstants;
import com.talnorel.common.core.utils.JsonUtils;
import com.talnorel.common.core.utils.JwtUtils;
import com.talnorel.common.core.utils.ServletUtils;
import com.talnorel.common.core.utils.StringUtils;
import com.talnorel.common.core.web.domain.AjaxResult;
import com.talnorel.common.security.annotation.InnerAuth;
import com.talnorel.common.security.annotation.RequiresLogin;
import com.talnorel.system.api.RemoteLicenseService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 鉴权注解拦截器
 * <p>
 * 校验 @InnerAuth 标注的内部调用和 @RequiresLogin 标注的登录状态
 * </p>
 */
public class AuthInterceptor implements HandlerInterceptor
{
    private static final Logger log = LoggerFactory.getLogger(AuthInterceptor.class);

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception
    {
        // Handlers that are not controller methods, such as static resources, have no annotations
        // to check and pass unchanged.
        if (!(handler instanceof HandlerMethod))
        {
            return true;
        }
        HandlerMethod handlerMethod = (HandlerMethod) handler;

        // 1. 内部调用校验
        InnerAuth innerAuth = handlerMethod.getMethodAnnotation(InnerAuth.class);
        if (innerAuth != null)
        {
            // Calling equals on the constant means a missing header, which gives null, is refused
            // rather than throwing.
            if (!RemoteLicenseService.INNER.equals(request.getHeader(RemoteLicenseService.FROM_SOURCE)))
            {
                log.warn("非内部调用，拒绝访问: {}", request.getRequestURI());
                ServletUtils.renderString(response, JsonUtils.toJsonString(AjaxResult.error(403, "没有内部访问权限，不允许访问")));
                // Returning false stops the chain, so the handler never runs and the rendered
                // JSON, whose code field carries 403, becomes the response.
                return false;
            }
            // isUser only requires both headers to be present and non-empty; their values are not
            // checked against anything.
            if (innerAuth.isUser() && (StringUtils.isEmpty(request.getHeader("user_id")) || StringUtils.isEmpty(request.getHeader("username"))))
            {
                log.warn("内部调用缺少用户信息，拒绝访问: {}", request.getRequestURI());
                ServletUtils.renderString(response, JsonUtils.toJsonString(AjaxResult.error(403, "没有设置用户信息，不允许访问")));
                return false;
            }
        }

        // 2. 登录校验
        if (handlerMethod.hasMethodAnnotation(RequiresLogin.class) || handlerMethod.getBeanType().isAnnotationPresent(RequiresLogin.class))
        {
            // Either the method or its controller class carrying @RequiresLogin is enough, so a
            // class-level annotation covers every handler in that controller.
            if (!isLoggedIn(request))
            {
                log.warn("未登录或令牌无效，拒绝访问: {}", request.getRequestURI());
                ServletUtils.renderString(response, JsonUtils.toJsonString(AjaxResult.error(401, "未登录或令牌无效，请重新登录")));
                return false;
            }
        }
        return true;
    }

    /**
     * 请求头中是否带有 JwtUtils 认可的令牌
     */
    private boolean isLoggedIn(HttpServletRequest request)
    {
        String authorization = request.getHeader(TokenConstants.AUTHENTICATION);
        // A header without the prefix is refused before any parsing, so a bare token is rejected
        // even if it is valid.
        if (StringUtils.isEmpty(authorization) || !authorization.startsWith(TokenConstants.PREFIX))
        {
            return false;
        }
        try
        {
            // Only whether parsing succeeds matters: the claims are discarded, and any exception,
            // such as one for a wrong signature, counts as not logged in.
            JwtUtils.parseToken(authorization.substring(TokenConstants.PREFIX.length()));
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
