package com.talnorel.common.redis;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;

/**
 * 测试用服务：只依赖本模块的自动配置
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class RedisTestApplication {
}
