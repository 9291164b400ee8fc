/*
 * Supplies one Jackson customizer so that every ObjectMapper built through Spring Boot's builder
 * reads and writes dates in the JVM's default time zone rather than Jackson's UTC default.
 */
package com.talnorel.common.security.config;

import java.util.TimeZone;

import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 程序注解配置
 *
 * @Description 应用程序的基础配置类
 */
@Configuration
public class ApplicationConfig {

    /**
     * 时区配置：使用系统默认时区
     */
    @Bean
    public Jackson2ObjectMapperBuilderCustomizer jacksonObjectMapperCustomization() {
        return jacksonObjectMapperBuilder -> jacksonObjectMapperBuilder.timeZone(TimeZone.getDefault());
    }
}
