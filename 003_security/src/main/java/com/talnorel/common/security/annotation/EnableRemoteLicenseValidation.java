package com.talnorel.common.security.annotation;

import com.talnorel.common.security.config.RemoteLicenseAutoConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 启用远程许可证验证注解
 *
 * @Description 用于标识哪些服务需要进行远程许可证验证
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(RemoteLicenseAutoConfiguration.class)
public @interface EnableRemoteLicenseValidation {
    
    /**
     * 是否启用远程许可证验证
     * @return 默认为true
     */
    boolean value() default true;
    
    /**
     * 模块代码
     * @return 模块代码字符串
     */
    String moduleCode() default "";
    
    /**
     * 排除的路径模式
     * @return 路径模式数组
     */
    String[] excludePaths() default {};
    
    /**
     * 当远程服务不可用时是否阻塞访问
     * @return true-阻塞访问, false-允许访问
     */
    boolean blockWhenUnavailable() default true;
}
