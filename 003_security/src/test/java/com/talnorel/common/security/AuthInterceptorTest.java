/*
 * Boots a Spring context from the two nested controllers and sends requests to them through
 * MockMvc to check how AuthInterceptor answers. Endpoints covers @InnerAuth with and without
 * isUser, plus a method-level @RequiresLogin; LoginEndpoints puts @RequiresLogin on the class
 * instead. Refusals are asserted on the JSON code field, and successes on the handler's plain body
 * "ok".
 */
package com.talnorel.common.security;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.talnorel.common.core.utils.JwtUtils;
import com.talnorel.common.security.annotation.InnerAuth;
import com.talnorel.common.security.annotation.RequiresLogin;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@SpringBootTest(classes = {AuthInterceptorTest.Endpoints.class, AuthInterceptorTest.LoginEndpoints.class})
@AutoConfigureMockMvc
class AuthInterceptorTest
{
    @Autowired
    private MockMvc mvc;

    @EnableAutoConfiguration
    @RestController
    static class Endpoints
    {
        @InnerAuth
        @GetMapping("/inner")
        String inner()
        {
            return "ok";
        }

        @InnerAuth(isUser = true)
        @GetMapping("/inner/user")
        String innerUser()
        {
            return "ok";
        }

        @RequiresLogin
        @GetMapping("/login")
        String login()
        {
            return "ok";
        }
    }

    @RequiresLogin
    @RestController
    static class LoginEndpoints
    {
        @GetMapping("/login/class")
        String login()
        {
            return "ok";
        }
    }

    @Test
    void innerAuthLetsOnlyInternalCallsThrough() throws Exception
    {
        // A missing header and a wrong value are both refused; only the exact value inner passes.
        mvc.perform(get("/inner")).andExpect(jsonPath("$.code").value(403));
        mvc.perform(get("/inner").header("from-source", "outer")).andExpect(jsonPath("$.code").value(403));
        mvc.perform(get("/inner").header("from-source", "inner")).andExpect(content().string("ok"));
    }

    @Test
    void innerAuthWithUserNeedsUserHeaders() throws Exception
    {
        // username is missing here, so the request is refused with 403 even though the source
        // header is internal.
        mvc.perform(get("/inner/user").header("from-source", "inner").header("user_id", "7"))
                .andExpect(jsonPath("$.code").value(403));
        mvc.perform(get("/inner/user").header("from-source", "inner").header("user_id", "7").header("username", "alice"))
                .andExpect(content().string("ok"));
    }

    @Test
    void requiresLoginNeedsATokenJwtUtilsAccepts() throws Exception
    {
        // token is signed by JwtUtils itself, while foreign carries the same claims but is signed
        // with a different HMAC key, so the signature is the only difference between them.
        String token = JwtUtils.createToken(Map.of("user_id", 7));
        String foreign = Jwts.builder().claims(Map.of("user_id", 7))
                .signWith(Keys.hmacShaKeyFor("another-key-of-sixty-four-bytes-another-key-of-sixty-four-bytes!".getBytes(StandardCharsets.UTF_8)))
                .compact();

        mvc.perform(get("/login")).andExpect(jsonPath("$.code").value(401));
        // The valid token without the Bearer prefix is refused, and so is a correctly prefixed
        // token signed with the wrong key.
        mvc.perform(get("/login").header("Authorization", token)).andExpect(jsonPath("$.code").value(401));
        mvc.perform(get("/login").header("Authorization", "Bearer " + foreign)).andExpect(jsonPath("$.code").value(401));
        mvc.perform(get("/login").header("Authorization", "Bearer " + token)).andExpect(content().string("ok"));
        // LoginEndpoints has no method-level annotation, so these two requests exercise the
        // class-level check on its own.
        mvc.perform(get("/login/class")).andExpect(jsonPath("$.code").value(401));
        mvc.perform(get("/login/class").header("Authorization", "Bearer " + token)).andExpect(content().string("ok"));
    }
}
