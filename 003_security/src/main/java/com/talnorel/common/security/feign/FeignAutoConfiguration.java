/*
 * Registers FeignRequestInterceptor as a Feign RequestInterceptor bean, so outgoing Feign calls
 * carry data from the current servlet request.
 */
package com.talnorel.common.security.feign;

import feign.RequestInterceptor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * feign 配置，注册请求拦截器以传递请求信息
 *
 * @Description Feign客户端自动配置类
 */
@Configuration
public class FeignAutoConfiguration {

    @Bean
    public RequestInterceptor requestInterceptor() {
        return new FeignRequestInterceptor();
    }
}
