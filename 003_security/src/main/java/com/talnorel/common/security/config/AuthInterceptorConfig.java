/*
 * Registers AuthInterceptor for every request path. The instance is created with new rather than
 * as a Spring bean, so each handler method is checked for @InnerAuth and @RequiresLogin before it
 * runs.
 */
package com.talnorel.common.security.config;

import com.talnorel.common.security.interceptor.AuthInterceptor;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 鉴权注解拦截器配置
 *
 * @Description 注册 @InnerAuth 与 @RequiresLogin 的校验拦截器
 */
@Configuration
public class AuthInterceptorConfig implements WebMvcConfigurer {

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new AuthInterceptor()).addPathPatterns("/**");
    }
}
