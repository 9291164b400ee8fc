package com.talnorel.common.redis.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.retry.annotation.EnableRetry;

/**
 * Redis重试配置
 * <p>
 * 启用Spring Retry功能，配合@Retryable注解使用
 *
 */
@Configuration
@EnableRetry
public class RedisRetryConfig {

}
