/*
 * Turns on license checking for a web application when some class carries
 * @EnableRemoteLicenseValidation. After injection, init looks for that annotation, first on the
 * beans and then on the class whose main method is on the call stack, and keeps it in one field.
 * Every getter reads that field and treats null as "no annotation". The bean method builds the
 * RemoteLicenseInterceptor from those values. addInterceptors then registers it for all paths
 * except the default and annotation-supplied exclusions, or registers nothing when the annotation
 * is missing or sets value to false.
 */
package com.talnorel.common.security.config;

import com.talnorel.common.security.annotation.EnableRemoteLicenseValidation;
import com.talnorel.common.security.interceptor.RemoteLicenseInterceptor;
import com.talnorel.system.api.RemoteLicenseService;

import jakarta.annotation.PostConstruct;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.env.Environment;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 远程许可证自动配置类
 *
 * @Description 根据@EnableRemoteLicenseValidation注解自动配置远程许可证验证
 */
@Configuration
@ConditionalOnClass(RemoteLicenseService.class)
@ConditionalOnMissingBean(name = "licenseInterceptor")
public class RemoteLicenseAutoConfiguration implements WebMvcConfigurer {
    
    private static final Logger log = LoggerFactory.getLogger(RemoteLicenseAutoConfiguration.class);
    
    /**
     * Used both to scan bean definitions for the annotation and to look up RemoteLicenseService
     * when interceptors are added.
     */
    @Autowired
    private ApplicationContext applicationContext;
    
    /**
     * Only read for the spring.application.name fallback module code.
     */
    @Autowired
    private Environment environment;
    
    /**
     * Null means no annotated class was found; every getter below then returns its fallback.
     */
    private EnableRemoteLicenseValidation enableRemoteLicenseValidation;
    
    /**
     * 默认排除路径
     */
    private static final String[] DEFAULT_EXCLUDE_PATHS = {
        "/license/**",      // 许可证相关接口
        "/error",          // 错误页面
        "/actuator/**",    // 监控端点
        "/health",         // 健康检查
        "/info"            // 应用信息
    };
    
    /**
     * Runs once after field injection, so applicationContext is already set, and fills the field
     * that the getters, the bean method and addInterceptors all read.
     */
    @PostConstruct
    public void init() {
        // 查找@EnableRemoteLicenseValidation注解
        this.enableRemoteLicenseValidation = findEnableRemoteLicenseValidationAnnotation();
        
        if (this.enableRemoteLicenseValidation != null) {
            log.info("检测到@EnableRemoteLicenseValidation注解，模块代码: {}", 
                this.enableRemoteLicenseValidation.moduleCode());
        } else {
            log.info("未检测到许可证验证注解，许可证验证将被跳过");
        }
    }
    
    /**
     * 查找@EnableRemoteLicenseValidation注解
     * 从主应用类或带有@EnableRemoteLicenseValidation的配置类中查找
     */
    private EnableRemoteLicenseValidation findEnableRemoteLicenseValidationAnnotation() {
        // 首先尝试从应用上下文的所有Bean中查找
        String[] beanNames = applicationContext.getBeanDefinitionNames();
        // Bean names are scanned in definition order and the first match wins, so if two classes
        // carry the annotation, the earlier-registered bean's settings apply.
        for (String beanName : beanNames) {
            // Any failure to resolve one bean's type is swallowed, so a single unresolvable bean
            // cannot stop the scan.
            try {
                Class<?> beanClass = applicationContext.getType(beanName);
                if (beanClass != null) {
                    // Spring's findAnnotation also searches superclasses, interfaces and
                    // meta-annotations, so an inherited or composed annotation is found too.
                    EnableRemoteLicenseValidation annotation = AnnotationUtils.findAnnotation(beanClass, EnableRemoteLicenseValidation.class);
                    if (annotation != null) {
                        log.info("在Bean [{}] 上找到EnableRemoteLicenseValidation注解", beanClass.getName());
                        return annotation;
                    }
                }
            } catch (Exception e) {
                // 忽略异常，继续查找
            }
        }
        
        // 尝试从主应用类查找（通过调用栈获取）
        Class<?> mainClass = getMainApplicationClass();
        // Fallback for when no bean class carries the annotation, for example when it sits on a
        // main class that is not itself a bean.
        if (mainClass != null) {
            EnableRemoteLicenseValidation annotation = AnnotationUtils.findAnnotation(mainClass, EnableRemoteLicenseValidation.class);
            if (annotation != null) {
                log.info("在主类 [{}] 上找到EnableRemoteLicenseValidation注解", mainClass.getName());
                return annotation;
            }
        }
        
        // Returning null makes isValidationEnabled false, so no interceptor is registered.
        return null;
    }
    
    /**
     * 获取主应用程序类
     */
    private Class<?> getMainApplicationClass() {
        try {
            // 通过调用栈获取主类
            StackTraceElement[] stackTrace = new RuntimeException().getStackTrace();
            for (StackTraceElement stackTraceElement : stackTrace) {
                if ("main".equals(stackTraceElement.getMethodName())) {
                    // A ClassNotFoundException is logged at debug level and ends the search with
                    // null.
                    return Class.forName(stackTraceElement.getClassName());
                }
            }
        } catch (ClassNotFoundException ex) {
            log.debug("获取主类时发生异常", ex);
        }
        return null;
    }
    
    /**
     * 获取模块代码
     */
    private String getModuleCode() {
        // The annotation's default empty moduleCode falls through to spring.application.name, for
        // example "order-service", and to "unknown" if that property is unset.
        if (enableRemoteLicenseValidation != null && !enableRemoteLicenseValidation.moduleCode().isEmpty()) {
            return enableRemoteLicenseValidation.moduleCode();
        }
        
        // 从配置中获取
        return environment.getProperty("spring.application.name", "unknown");
    }
    
    /**
     * 获取注解中指定的排除路径
     */
    private String[] getExcludePaths() {
        // Annotation paths are only ever added to DEFAULT_EXCLUDE_PATHS, never in place of them;
        // the empty result here means only the defaults apply.
        if (enableRemoteLicenseValidation != null && enableRemoteLicenseValidation.excludePaths().length > 0) {
            return enableRemoteLicenseValidation.excludePaths();
        }
        
        // 注解未指定时返回空数组
        return new String[0];
    }
    
    /**
     * 是否启用许可证验证
     */
    private boolean isValidationEnabled() {
        // The annotation's value defaults to true, so merely adding the annotation enables
        // checking; with no annotation, checking is off.
        if (enableRemoteLicenseValidation != null) {
            return enableRemoteLicenseValidation.value();
        }
        
        // 注解未标注时默认不启用
        return false;
    }
    
    /**
     * 是否在远程服务不可用时阻塞访问
     */
    private boolean getBlockWhenUnavailable() {
        // Falls back to false with no annotation, whereas the annotation itself defaults to true.
        if (enableRemoteLicenseValidation != null) {
            return enableRemoteLicenseValidation.blockWhenUnavailable();
        }
        return false;
    }
    
    /**
     * 创建远程许可证拦截器
     */
    @Bean
    @ConditionalOnMissingBean
    public RemoteLicenseInterceptor remoteLicenseInterceptor() {
        RemoteLicenseInterceptor interceptor = new RemoteLicenseInterceptor();
        
        // 设置是否禁用许可证验证
        if (!isValidationEnabled()) {
            // A disabled interceptor gets no module code or blocking policy.
            interceptor.setDisabled(true);
            log.info("许可证验证已禁用");
        } else {
            interceptor.setModuleCode(getModuleCode());
            interceptor.setBlockWhenUnavailable(getBlockWhenUnavailable());
            
            // The getters read the same cached annotation again, so the logged values match the
            // ones just set.
            log.info("远程许可证拦截器已配置，模块代码: {}, 容错策略: {}", 
                getModuleCode(), 
                getBlockWhenUnavailable() ? "阻止访问" : "允许访问");
        }
        
        return interceptor;
    }
    
    /**
     * Runs with the registry while MVC interceptors are being assembled, after init has filled the
     * annotation field.
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // 检查是否找到许可证验证注解
        if (enableRemoteLicenseValidation == null) {
            log.info("未找到许可证验证注解，跳过许可证拦截器配置");
            return;
        }
        
        // 检查是否启用了验证
        if (!isValidationEnabled()) {
            log.info("通过注解显式禁用了许可证验证");
            return;
        }
        
        // 组合默认排除路径和注解中指定的排除路径
        String[] allExcludePaths = DEFAULT_EXCLUDE_PATHS;
        String[] annotationExcludePaths = getExcludePaths();
        if (annotationExcludePaths.length > 0) {
            allExcludePaths = new String[DEFAULT_EXCLUDE_PATHS.length + annotationExcludePaths.length];
            System.arraycopy(DEFAULT_EXCLUDE_PATHS, 0, allExcludePaths, 0, DEFAULT_EXCLUDE_PATHS.length);
            System.arraycopy(annotationExcludePaths, 0, allExcludePaths, DEFAULT_EXCLUDE_PATHS.length, annotationExcludePaths.length);
        }
        
        // 检查远程服务可用性
        try {
            // getBean throws when no RemoteLicenseService bean exists, and that case lands in the
            // catch below. The outcome is only logged, and the interceptor is registered either
            // way.
            var remoteLicenseService = applicationContext.getBean(RemoteLicenseService.class);
            if (remoteLicenseService != null) {
                log.info("RemoteLicenseService已准备就绪");
            } else {
                log.warn("RemoteLicenseService不可用，许可证验证将被跳过");
            }
        } catch (Exception e) {
            log.warn("RemoteLicenseService不可用，许可证验证将被跳过。请确保：1) 添加了system-api依赖 2) 启用了FeignClient");
        }
        
        // 注册拦截器
        registry.addInterceptor(remoteLicenseInterceptor())
                .addPathPatterns("/**")
                .excludePathPatterns(allExcludePaths)
                .order(-10); // 高优先级，在其他拦截器之前执行
        
        // The registration above matches every path except allExcludePaths and uses order -10, so
        // it runs before interceptors that keep the default order of 0.
        log.info("远程许可证拦截器已注册，排除路径: {}", Arrays.toString(allExcludePaths));
    }
}
