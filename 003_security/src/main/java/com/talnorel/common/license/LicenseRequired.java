package com.talnorel.common.license;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 模块许可注解
 *
 * @Description 标识方法或类需要指定模块的许可证才能访问
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface LicenseRequired {

    /**
     * 需要许可的模块代码
     */
    String moduleCode() default "";

    /**
     * 需要许可的多个模块代码
     */
    String[] moduleCodes() default {};

    /**
     * 多个模块时是否要求全部许可，true：全部，false：任意一个
     */
    boolean requireAll() default true;

    /**
     * 未被许可时的提示信息
     */
    String message() default "当前功能未被许可使用，请联系管理员";
}
