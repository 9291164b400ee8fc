package com.talnorel.system.api;

import com.talnorel.common.core.domain.R;

import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;

/**
 * 许可证服务
 *
 * @Description 远程调用许可证服务器，地址取自配置 license.server-url
 */
@FeignClient(contextId = "remoteLicenseService", value = "license", url = "${license.server-url}")
public interface RemoteLicenseService
{
    /**
     * 内部调用来源请求头
     */
    String FROM_SOURCE = "from-source";

    /**
     * 内部调用标识
     */
    String INNER = "inner";

    /**
     * 验证系统许可证
     *
     * @param source 请求来源
     * @return 许可证是否有效
     */
    @GetMapping("/license/validate")
    R<Boolean> validateLicense(@RequestHeader(FROM_SOURCE) String source);

    /**
     * 验证模块许可
     *
     * @param moduleCode 模块代码
     * @param source 请求来源
     * @return 模块是否被许可
     */
    @GetMapping("/license/module/{moduleCode}")
    R<Boolean> checkModule(@PathVariable("moduleCode") String moduleCode, @RequestHeader(FROM_SOURCE) String source);

    /**
     * 批量验证模块许可
     *
     * @param moduleCodes 模块代码
     * @param source 请求来源
     * @return 各模块是否被许可
     */
    @PostMapping("/license/module/batch")
    R<Map<String, Boolean>> batchCheckModules(@RequestBody String[] moduleCodes, @RequestHeader(FROM_SOURCE) String source);
}
