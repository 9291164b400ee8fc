package com.talnorel.common.core.constant;

/**
 * Token的Key常量
 *
 **/
public class TokenConstants {
    /**
     * 令牌秘钥
     */
    public final static String SECRET = "PLACEHOLDER_JWT_SIGNING_SECRET_MUST_BE_AT_LEAST_64_BYTES_LONG_XXXX";

    /**
     * 令牌前缀
     */
    public static final String PREFIX = "Bearer ";
    /**
     * Standard HTTP header name; kept apart from PREFIX, which is the scheme text including its
     * trailing space.
     */
    public static final String AUTHENTICATION = "Authorization";
}
