package com.talnorel.common.core.utils;

import com.talnorel.common.core.constant.TokenConstants;
import com.talnorel.common.core.text.Convert;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.SecretKey;

/**
 * Jwt工具类
 * 
 */
public class JwtUtils
{
    /**
     * SIGNING_KEY is derived from this value once, at class initialisation, so assigning secret
     * later never changes the signing or verifying key. Its UTF-8 bytes must number at least 64
     * for HS512, or signing throws.
     */
    public static String secret = TokenConstants.SECRET;

    /** JJWT 推荐：保证 HMAC-SHA 密钥长度合规（HS512 至少 64 字节） */
    private static final SecretKey SIGNING_KEY = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));

    /**
     * 从数据声明生成令牌
     *
     * @param claims 数据声明
     * @return 令牌
     */
    public static String createToken(Map<String, Object> claims)
    {
        //使用HS512算法，并使用指定的密钥（SECRET）进行签名。
        // The token holds only the given claims; no expiry or issue time is added here, so any
        // such limit must be among the claims.
        return Jwts.builder().claims(claims).signWith(SIGNING_KEY, Jwts.SIG.HS512).compact();
    }

    /**
     * 从令牌中获取数据声明
     *
     * @param token 令牌
     * @return 数据声明
     */
    public static Claims parseToken(String token)
    {
        // Throws a JwtException subtype on a bad signature, malformed or unsigned input, or an exp
        // claim in the past; a null or empty token throws IllegalArgumentException.
        return Jwts.parser()
                .verifyWith(SIGNING_KEY)
                .build()
                .parseSignedClaims(token)
                .getPayload();
    }

    /**
     * 根据令牌获取用户标识
     *
     * @param token 令牌
     * @return 用户标识
     */
    public static String getUserKey(String token)
    {
        // Each String overload parses and verifies the token again; when reading several values,
        // parse once and use the Claims overloads.
        Claims claims = parseToken(token);
        return getValue(claims, "user_key");
    }

    /**
     * 根据令牌获取用户标识
     *
     * @param claims 数据声明
     * @return 用户标识
     */
    public static String getUserKey(Claims claims)
    {
        return getValue(claims, "user_key");
    }

    /**
     * 根据令牌获取用户ID
     *
     * @param token 令牌
     * @return 用户ID
     */
    public static String getUserId(String token)
    {
        Claims claims = parseToken(token);
        return getValue(claims, "user_id");
    }

    /**
     * 根据身份信息获取用户ID
     *
     * @param claims 数据声明
     * @return 用户ID
     */
    public static String getUserId(Claims claims)
    {
        return getValue(claims, "user_id");
    }

    /**
     * 根据令牌获取用户名
     *
     * @param token 令牌
     * @return 用户名
     */
    public static String getUserName(String token)
    {
        Claims claims = parseToken(token);
        return getValue(claims, "username");
    }

    /**
     * 根据身份信息获取用户名
     *
     * @param claims 数据声明
     * @return 用户名
     */
    public static String getUserName(Claims claims)
    {
        return getValue(claims, "username");
    }

    /**
     * 根据身份信息获取键值
     *
     * @param claims 数据声明
     * @param key 键
     * @return 值
     */
    public static String getValue(Claims claims, String key)
    {
        // An absent claim falls back to the empty string; non-string values are converted to their
        // string form.
        return Convert.toStr(claims.get(key), "");
    }
}
