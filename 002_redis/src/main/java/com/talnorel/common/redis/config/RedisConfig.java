/*
 * Declares a Jackson mapper with java.time support for Redis values. defaultCandidate=false keeps
 * it out of by-type injection, so it reaches only injection points that ask for it by name or
 * qualifier.
 */
package com.talnorel.common.redis.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Redis序列化配置
 * <p>
 * 提供RedisTemplate专用的ObjectMapper，不作为默认候选，不替换应用自身的ObjectMapper
 *
 */
@Configuration
public class RedisConfig {

    @Bean(defaultCandidate = false)
    public ObjectMapper redisObjectMapper() {
        return new ObjectMapper().registerModule(new JavaTimeModule());
    }
}
