/*
 * Spring MVC interceptor that lets a request reach its handler only after a remote license service
 * approves it. preHandle checks in order: the system license, then the configured module code,
 * then a LicenseRequired annotation on the handler method or, failing that, on its class, which it
 * hands to validateAnnotationLicense. Each denial writes a JSON error with code 40101 into the
 * response and returns false. The disabled and blockWhenUnavailable flags are set through the
 * setters before use. They decide whether every check is skipped, and whether a missing service or
 * a failing remote call blocks the request or lets it through.
 */
package com.talnorel.common.security.interceptor;

import com.talnorel.common.core.domain.R;
import com.talnorel.common.core.utils.JsonUtils;
import com.talnorel.common.core.utils.ServletUtils;
import com.talnorel.common.core.web.domain.AjaxResult;
import com.talnorel.common.license.LicenseRequired;
import com.talnorel.system.api.RemoteLicenseService;

import feign.codec.DecodeException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 远程许可证验证拦截器
 * <p>
 * 通过远程调用验证许可证，支持模块级授权
 * 配合 @LicenseRequired 注解使用
 * </p>
 */
public class RemoteLicenseInterceptor implements HandlerInterceptor
{
    private static final Logger log = LoggerFactory.getLogger(RemoteLicenseInterceptor.class);

    /**
     * With required=false the field stays null when no RemoteLicenseService bean exists; preHandle
     * tests for that before making any remote call.
     */
    @Autowired(required = false)
    private RemoteLicenseService remoteLicenseService;

    /**
     * 模块编码
     * <p>
     * 在配置中指定，用于标识当前服务对应的模块
     * </p>
     */
    private String moduleCode;

    /**
     * 是否禁用许可证验证
     */
    private boolean disabled = false;

    /**
     * 许可证服务不可用或验证异常时是否拦截请求
     * <p>
     * 默认为false，此时放行请求
     * </p>
     */
    private boolean blockWhenUnavailable = false;

    /**
     * A null or empty value makes preHandle skip its module step; annotation checks still run.
     */
    public void setModuleCode(String moduleCode)
    {
        this.moduleCode = moduleCode;
    }

    public String getModuleCode()
    {
        return this.moduleCode;
    }

    public void setDisabled(boolean disabled)
    {
        this.disabled = disabled;
    }

    public boolean isDisabled()
    {
        return this.disabled;
    }

    public void setBlockWhenUnavailable(boolean blockWhenUnavailable)
    {
        this.blockWhenUnavailable = blockWhenUnavailable;
    }

    public boolean isBlockWhenUnavailable()
    {
        return this.blockWhenUnavailable;
    }

    /**
     * Returning false stops the handler chain, so the client only gets the JSON body rendered
     * here; returning true lets the request continue.
     */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception
    {
        // 未启用许可证验证，直接放行
        if (disabled)
        {
            return true;
        }

        // RemoteLicenseService 不可用
        if (remoteLicenseService == null)
        {
            // 根据配置决定是拦截还是放行
            if (blockWhenUnavailable)
            {
                log.warn("许可证服务不可用，拒绝访问: {}", request.getRequestURI());
                AjaxResult result = AjaxResult.error(40101, "许可证服务不可用，请联系管理员");
                ServletUtils.renderString(response, JsonUtils.toJsonString(result));
                return false;
            }
            else
            {
                // 放行，但记录警告
                log.warn("许可证服务不可用，但允许继续访问: {}", request.getRequestURI());
                return true;
            }
        }

        // Only exceptions thrown by the call follow blockWhenUnavailable; a null or negative
        // result below denies access whatever that flag says.
        try
        {
            // 1. 验证系统许可证
            R<Boolean> licenseResult = remoteLicenseService.validateLicense("inner");

            // 处理 null 响应
            if (licenseResult == null)
            {
                log.warn("许可证服务返回空结果，拒绝访问: {}", request.getRequestURI());
                AjaxResult result = AjaxResult.error(40101, "许可证服务异常，请联系管理员");
                ServletUtils.renderString(response, JsonUtils.toJsonString(result));
                return false;
            }

            // Access needs both code 200 and data exactly TRUE; for example, code 200 with null
            // data is still denied.
            if (licenseResult.getCode() != 200 || !Boolean.TRUE.equals(licenseResult.getData()))
            {
                log.warn("系统许可证无效，拒绝访问: {}，响应码: {}，数据: {}",
                    request.getRequestURI(), licenseResult.getCode(), licenseResult.getData());
                AjaxResult result = AjaxResult.error(40101, "系统许可证无效，请联系管理员");
                ServletUtils.renderString(response, JsonUtils.toJsonString(result));
                return false;
            }
        }
        catch (DecodeException e)
        {
            // Feign 解析错误 - 远程服务返回格式不正确
            log.error("许可证服务响应解析失败: {}", e.getMessage(), e);
            // This catch must come before the general Exception catch, because Java rejects a
            // catch for a subclass placed after its superclass.
            if (blockWhenUnavailable)
            {
                AjaxResult result = AjaxResult.error(40101, "许可证服务响应格式异常，请联系管理员");
                ServletUtils.renderString(response, JsonUtils.toJsonString(result));
                return false;
            }
            else
            {
                log.warn("许可证服务响应解析失败，但允许继续访问: {}", request.getRequestURI());
                return true;
            }
        }
        catch (Exception e)
        {
            log.error("验证许可证时发生异常: {}", e.getMessage(), e);
            if (blockWhenUnavailable)
            {
                AjaxResult result = AjaxResult.error(40101, "许可证验证失败，请联系管理员");
                ServletUtils.renderString(response, JsonUtils.toJsonString(result));
                return false;
            }
            else
            {
                log.warn("许可证验证异常，但允许继续访问: {}", request.getRequestURI());
                return true;
            }
        }

        // 2. 验证模块许可
        if (moduleCode != null && !moduleCode.isEmpty())
        {
            // Unlike the system step, a null moduleResult here throws NullPointerException on the
            // next line, so that case lands in the catch and follows blockWhenUnavailable.
            try
            {
                R<Boolean> moduleResult = remoteLicenseService.checkModule(moduleCode, "inner");
                if (moduleResult.getCode() != 200 || !Boolean.TRUE.equals(moduleResult.getData()))
                {
                    log.warn("服务模块 [{}] 未被许可使用，拒绝访问: {}", moduleCode, request.getRequestURI());
                    AjaxResult result = AjaxResult.error(40101, "当前服务未被许可使用，请联系管理员");
                    ServletUtils.renderString(response, JsonUtils.toJsonString(result));
                    return false;
                }
            }
            catch (Exception e)
            {
                log.error("验证服务模块许可时发生异常: {}", e.getMessage());
                if (blockWhenUnavailable)
                {
                    AjaxResult result = AjaxResult.error(40101, "服务许可验证失败，请联系管理员");
                    ServletUtils.renderString(response, JsonUtils.toJsonString(result));
                    return false;
                }
                else
                {
                    log.warn("服务模块许可验证异常，但允许继续访问: {}", request.getRequestURI());
                    return true;
                }
            }
        }

        // 3. 验证方法级注解许可证
        if (handler instanceof HandlerMethod)
        {
            HandlerMethod handlerMethod = (HandlerMethod) handler;
            // A method-level annotation wins; when it is present the class annotation is never
            // read, so the two are not combined.
            LicenseRequired methodAnnotation = handlerMethod.getMethodAnnotation(LicenseRequired.class);

            if (methodAnnotation != null)
            {
                return validateAnnotationLicense(methodAnnotation, request, response);
            }

            // 4. 验证类级注解许可证
            LicenseRequired classAnnotation = handlerMethod.getBeanType().getAnnotation(LicenseRequired.class);
            if (classAnnotation != null)
            {
                return validateAnnotationLicense(classAnnotation, request, response);
            }
        }

        // Handlers that are not HandlerMethod instances, and methods without either annotation,
        // pass once the system and module checks succeed.
        return true;
    }

    /**
     * 验证注解标注的模块许可证
     */
    private boolean validateAnnotationLicense(LicenseRequired licenseRequired,
                                              HttpServletRequest request,
                                              HttpServletResponse response) throws Exception
    {
        // Runs only after the system and configured module checks have passed. A non-empty single
        // moduleCode is checked first. If moduleCodes is also set, both checks must pass. An
        // annotation with neither set allows the request.
        try
        {
            // 验证单个模块
            if (!licenseRequired.moduleCode().isEmpty())
            {
                R<Boolean> result = remoteLicenseService.checkModule(licenseRequired.moduleCode(), "inner");
                if (result.getCode() != 200 || !Boolean.TRUE.equals(result.getData()))
                {
                    log.warn("注解指定的模块 [{}] 未被许可使用，拒绝访问: {}",
                        licenseRequired.moduleCode(), request.getRequestURI());
                    // Denials for unlicensed modules use the annotation's own message; failures of
                    // the batch call use fixed text instead.
                    AjaxResult ajaxResult = AjaxResult.error(40101, licenseRequired.message());
                    ServletUtils.renderString(response, JsonUtils.toJsonString(ajaxResult));
                    return false;
                }
            }

            // 验证多个模块
            if (licenseRequired.moduleCodes().length > 0)
            {
                // The returned map is looked up by each requested code; a missing key counts as
                // unlicensed, because Boolean.TRUE.equals(null) is false.
                R<Map<String, Boolean>> batchResult = remoteLicenseService.batchCheckModules(
                    licenseRequired.moduleCodes(), "inner");

                // A non-200 code or a null map denies access regardless of blockWhenUnavailable;
                // only thrown exceptions consult that flag.
                if (batchResult.getCode() == 200 && batchResult.getData() != null)
                {
                    Map<String, Boolean> results = batchResult.getData();

                    // Example: moduleCodes {"a","b"} with results {a=true}; with requireAll true
                    // the loop denies at "b", and with requireAll false it allows at "a" and
                    // stops.
                    if (licenseRequired.requireAll())
                    {
                        // 要求所有模块都被授权
                        for (String moduleCode : licenseRequired.moduleCodes())
                        {
                            if (!Boolean.TRUE.equals(results.get(moduleCode)))
                            {
                                log.warn("注解指定的模块 [{}] 未被许可使用（requireAll=true），拒绝访问: {}",
                                    moduleCode, request.getRequestURI());
                                AjaxResult ajaxResult = AjaxResult.error(40101, licenseRequired.message());
                                ServletUtils.renderString(response, JsonUtils.toJsonString(ajaxResult));
                                return false;
                            }
                        }
                    }
                    else
                    {
                        // 只要有一个模块被授权即可
                        boolean anyAllowed = false;
                        for (String moduleCode : licenseRequired.moduleCodes())
                        {
                            if (Boolean.TRUE.equals(results.get(moduleCode)))
                            {
                                anyAllowed = true;
                                break;
                            }
                        }
                        if (!anyAllowed)
                        {
                            log.warn("注解指定的所有模块都未被许可使用（requireAll=false），拒绝访问: {}",
                                request.getRequestURI());
                            AjaxResult ajaxResult = AjaxResult.error(40101, licenseRequired.message());
                            ServletUtils.renderString(response, JsonUtils.toJsonString(ajaxResult));
                            return false;
                        }
                    }
                }
                else
                {
                    log.warn("批量验证模块许可失败，拒绝访问: {}", request.getRequestURI());
                    AjaxResult ajaxResult = AjaxResult.error(40101, "许可验证失败，请联系管理员");
                    ServletUtils.renderString(response, JsonUtils.toJsonString(ajaxResult));
                    return false;
                }
            }

            // Reached when every configured check passed, including when the annotation names no
            // modules at all.
            return true;
        }
        catch (Exception e)
        {
            // remoteLicenseService is non-null here because preHandle returned early otherwise, so
            // exceptions come from the remote calls or from null results they returned.
            log.error("验证注解模块许可时发生异常: {}", e.getMessage());
            if (blockWhenUnavailable)
            {
                AjaxResult ajaxResult = AjaxResult.error(40101, "许可验证失败，请联系管理员");
                ServletUtils.renderString(response, JsonUtils.toJsonString(ajaxResult));
                return false;
            }
            else
            {
                log.warn("注解模块许可验证异常，但允许继续访问: {}", request.getRequestURI());
                return true;
            }
        }
    }
}
