/*
 * Checks that tokens from JwtUtils.createToken read back their claims through the accessor
 * methods. It also checks that a token with a swapped payload, or one signed with another key, is
 * refused with a JwtException.
 */
package com.talnorel.common.core.utils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JwtUtilsTest
{
    @Test
    void tokenReadsBackItsClaims()
    {
        String token = JwtUtils.createToken(Map.of("user_key", "k-1", "user_id", 42, "username", "alice"));

        assertThat(JwtUtils.getUserKey(token)).isEqualTo("k-1");
        // The numeric claim 42 comes back as the string "42".
        assertThat(JwtUtils.getUserId(token)).isEqualTo("42");
        assertThat(JwtUtils.getUserName(token)).isEqualTo("alice");
        // A missing claim reads as an empty string rather than null, and so does the name of a
        // token that has no username claim.
        assertThat(JwtUtils.getValue(JwtUtils.parseToken(token), "absent")).isEmpty();
        assertThat(JwtUtils.getUserName(JwtUtils.createToken(Map.of("user_id", 1)))).isEmpty();

        // This token is built outside JwtUtils with the key from the token.secret system property,
        // and it must parse. The run therefore has to set that property to the secret JwtUtils
        // signs with.
        String issuedWithConfiguredSecret = Jwts.builder().claims(Map.of("username", "bob"))
                .signWith(Keys.hmacShaKeyFor(System.getProperty("token.secret").getBytes(StandardCharsets.UTF_8)))
                .compact();
        assertThat(JwtUtils.getUserName(issuedWithConfiguredSecret)).isEqualTo("bob");
    }

    @Test
    void tamperedOrForeignTokenIsRefused()
    {
        String[] alice = JwtUtils.createToken(Map.of("username", "alice")).split("\\.");
        String[] admin = JwtUtils.createToken(Map.of("username", "admin")).split("\\.");
        // Alice's header and signature joined with admin's payload, so the signature no longer
        // matches the body.
        String spliced = alice[0] + "." + admin[1] + "." + alice[2];
        String foreign = Jwts.builder().claims(Map.of("username", "alice"))
                .signWith(Keys.hmacShaKeyFor("another-key-of-sixty-four-bytes-another-key-of-sixty-four-bytes!".getBytes(StandardCharsets.UTF_8)))
                .compact();

        assertThatThrownBy(() -> JwtUtils.parseToken(spliced)).isInstanceOf(JwtException.class);
        assertThatThrownBy(() -> JwtUtils.getUserName(foreign)).isInstanceOf(JwtException.class);
    }
}
