/*
 * Starts a Spring Boot service with remote licence validation turned on and the
 * RemoteLicenseService Feign client registered, so license.server-url must be set in its
 * configuration.
 */
package com.talnorel.example;

import com.talnorel.common.security.annotation.EnableRemoteLicenseValidation;
import com.talnorel.system.api.RemoteLicenseService;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;

/**
 * 示例服务：启用三个公共模块
 */
@SpringBootApplication
@EnableRemoteLicenseValidation
@EnableFeignClients(clients = RemoteLicenseService.class)
public class ExampleApplication
{
    public static void main(String[] args)
    {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
