/*
 * Builds a fresh Spring web context for each case with WebApplicationContextRunner, one for each
 * setting of @EnableRemoteLicenseValidation. The RemoteLicenseService Feign client is pointed
 * either at the always-refusing RefusingLicenseServer or at a port with no listener. Requests go
 * through MockMvc, and the tests check both the responses and what the licence server recorded.
 * The server and the unreachable URL are created once and shared by all tests.
 */
package com.talnorel.common.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.talnorel.common.security.annotation.EnableRemoteLicenseValidation;
import com.talnorel.system.api.RemoteLicenseService;

import java.net.ServerSocket;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.assertj.AssertableWebApplicationContext;
import org.springframework.boot.test.context.runner.ContextConsumer;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

class RemoteLicenseTest
{
    private static RefusingLicenseServer licenseServer;

    private static String unreachableUrl;

    @EnableAutoConfiguration
    @EnableFeignClients(clients = RemoteLicenseService.class)
    @RestController
    abstract static class Service
    {
        @GetMapping({"/hello", "/open/hello"})
        String hello()
        {
            return "hello";
        }

        @GetMapping("/open/time")
        Map<String, Date> time()
        {
            return Map.of("time", new Date(0));
        }
    }

    @EnableRemoteLicenseValidation(excludePaths = "/open/**")
    static class CheckedService extends Service
    {
    }

    /**
     * blockWhenUnavailable=false lets requests through when the licence server cannot be reached.
     */
    @EnableRemoteLicenseValidation(blockWhenUnavailable = false)
    static class LenientService extends Service
    {
    }

    /**
     * A value of false turns validation off, so even the refusing server blocks nothing.
     */
    @EnableRemoteLicenseValidation(false)
    static class UncheckedService extends Service
    {
    }

    @BeforeAll
    static void startServers() throws Exception
    {
        licenseServer = new RefusingLicenseServer();
        // The socket closes when this block ends, leaving a port that was just free and now has no
        // listener, so calls to it fail to connect.
        try (ServerSocket socket = new ServerSocket(0))
        {
            unreachableUrl = "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    @AfterAll
    static void stopServers()
    {
        licenseServer.close();
    }

    private static void run(Class<?> service, String licenseUrl, ContextConsumer<AssertableWebApplicationContext> test)
    {
        new WebApplicationContextRunner().withUserConfiguration(service)
                .withPropertyValues("license.server-url=" + licenseUrl).run(test);
    }

    private static MockMvc mvc(AssertableWebApplicationContext context)
    {
        return MockMvcBuilders.webAppContextSetup(context).build();
    }

    @Test
    void refusedLicenceBlocksAllButExcludedPaths()
    {
        run(CheckedService.class, licenseServer.url(), context -> {
            // A refused licence answers with JSON code 40101 and this message instead of the
            // handler's body.
            mvc(context).perform(get("/hello"))
                    .andExpect(jsonPath("$.code").value(40101))
                    .andExpect(jsonPath("$.msg").value("系统许可证无效，请联系管理员"));
            mvc(context).perform(get("/open/hello")).andExpect(content().string("hello"));
        });
    }

    @Test
    void unreachableServerBlocksOnlyWhenAskedTo()
    {
        // CheckedService also blocks with 40101 when the server cannot be reached, while
        // LenientService lets the same request through.
        run(CheckedService.class, unreachableUrl, context ->
                mvc(context).perform(get("/hello")).andExpect(jsonPath("$.code").value(40101)));
        run(LenientService.class, unreachableUrl, context ->
                mvc(context).perform(get("/hello")).andExpect(content().string("hello")));
    }

    @Test
    void validationTurnedOffLetsRequestsThrough()
    {
        run(UncheckedService.class, licenseServer.url(), context ->
                mvc(context).perform(get("/hello")).andExpect(content().string("hello")));
    }

    @Test
    void feignCallsCarryTheServedRequestOnly()
    {
        run(CheckedService.class, licenseServer.url(), context -> {
            // The licence check triggered while serving this request must forward its user, token
            // and paging headers and parameters, plus X-Forwarded-For set to the client address.
            mvc(context).perform(get("/hello").header("user_id", "7").header("username", "alice")
                    .header("Authorization", "Bearer t").param("pageNum", "2").param("pageSize", "5").param("isAsc", "desc"));

            assertThat(licenseServer.headers.getFirst("user_id")).isEqualTo("7");
            assertThat(licenseServer.headers.getFirst("username")).isEqualTo("alice");
            assertThat(licenseServer.headers.getFirst("authorization")).isEqualTo("Bearer t");
            assertThat(licenseServer.headers.getFirst("X-Forwarded-For")).isEqualTo("127.0.0.1");
            assertThat(licenseServer.query).contains("pageNum=2", "pageSize=5", "isAsc=desc");

            // A direct Feign call made outside any served request overwrites what the server
            // recorded.
            context.getBean(RemoteLicenseService.class).validateLicense(RemoteLicenseService.INNER);

            // Outside a request, none of those headers may be sent and there must be no query
            // string. The keys are written the way JDK Headers stores names: first letter upper
            // case, the rest lower case.
            assertThat(licenseServer.headers).doesNotContainKeys("User_id", "Username", "Authorization", "X-forwarded-for");
            assertThat(licenseServer.query).isNull();
        });
    }

    @Test
    void jsonDatesUseTheDefaultTimeZone()
    {
        TimeZone original = TimeZone.getDefault();
        // Shanghai is UTC+8, so epoch 0 must serialise as 08:00 with offset +08:00, which shows
        // that dates follow the JVM default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try
        {
            run(CheckedService.class, licenseServer.url(), context ->
                    mvc(context).perform(get("/open/time")).andExpect(jsonPath("$.time").value("1970-01-01T08:00:00.000+08:00")));
        }
        finally
        {
            // The default zone is shared by the whole JVM, so it is restored even when the
            // assertion fails.
            TimeZone.setDefault(original);
        }
    }
}
