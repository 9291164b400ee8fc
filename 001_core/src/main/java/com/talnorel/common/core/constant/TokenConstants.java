/*
 * Token settings: the signing secret from system property token.secret, else environment variable
 * TOKEN_SECRET (null if neither is set), plus the header prefix and name.
 */
package com.talnorel.common.core.constant;

/**
 * Token的Key常量
 *
 **/
public class TokenConstants {
    /**
     * 令牌秘钥，取自系统属性 token.secret 或环境变量 TOKEN_SECRET
     */
    public final static String SECRET = System.getProperty("token.secret", System.getenv("TOKEN_SECRET"));

    /**
     * 令牌前缀
     */
    public static final String PREFIX = "Bearer ";
    public static final String AUTHENTICATION = "Authorization";
}
