package com.talnorel.common.redis.template;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Component;

import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.params.SetParams;

/**
 * Redis模板类
 * <p>
 * 提供类似Spring传统项目的RedisTemplate的API
 * 基于Jedis实现
 * 统一的异常处理和日志记录
 * <p>
 * 对应Spring传统项目中的RedisTemplate，提供简洁易用的Redis操作
 *
 */
@Slf4j
@Component
public class RedisTemplate {

    private final JedisPooled jedisPooled;
    private final ObjectMapper objectMapper;

    /**
     * Writes and reads both go through this qualified ObjectMapper, so stored JSON must be read
     * back with the same mapper configuration to deserialize.
     */
    public RedisTemplate(JedisPooled jedisPooled, @Qualifier("redisObjectMapper") ObjectMapper objectMapper) {
        this.jedisPooled = jedisPooled;
        this.objectMapper = objectMapper;
        log.info("RedisTemplate已初始化，使用Redis专用ObjectMapper");
    }

    /**
     * 设置字符串值
     *
     * @param key   键
     * @param value 值
     * @return 是否成功
     */
    @Retryable(value = JedisConnectionException.class, maxAttempts = 3, backoff = @Backoff(delay = 100))
    public boolean set(String key, String value) {
        try {
            // Any exception, including a connection failure, is caught below and turned into
            // false, so callers of this class never see a throw.
            String result = jedisPooled.set(key, value);
            return "OK".equals(result);
        } catch (Exception e) {
            log.error("Redis SET 操作失败: key={}", key, e);
            return false;
        }
    }

    /**
     * 设置字符串值（带过期时间）
     *
     * @param key        键
     * @param value      值
     * @param expireTime 过期时间
     * @return 是否成功
     */
    @Retryable(value = JedisConnectionException.class, maxAttempts = 3, backoff = @Backoff(delay = 100))
    public boolean set(String key, String value, Duration expireTime) {
        try {
            // getSeconds truncates. For example, 1.9s becomes EX 1 and 500ms becomes EX 0. Redis
            // rejects EX 0, and that error ends up as false.
            SetParams params = new SetParams().ex(expireTime.getSeconds());
            String result = jedisPooled.set(key, value, params);
            return "OK".equals(result);
        } catch (Exception e) {
            log.error("Redis SET 操作失败: key={}, expire={}", key, expireTime, e);
            return false;
        }
    }

    /**
     * 获取字符串值
     *
     * @param key 键
     * @return 值
     */
    @Retryable(value = JedisConnectionException.class, maxAttempts = 3, backoff = @Backoff(delay = 100))
    public String get(String key) {
        try {
            return jedisPooled.get(key);
        } catch (Exception e) {
            log.error("Redis GET 操作失败: key={}", key, e);
            return null;
        }
    }

    /**
     * 设置对象值（序列化为JSON）
     *
     * @param key        键
     * @param object 对象
     * @param <T>        对象类型
     * @return 是否成功
     */
    @Retryable(value = JedisConnectionException.class, maxAttempts = 3, backoff = @Backoff(delay = 100))
    public <T> boolean setObject(String key, T object) {
        try {
            String json = objectMapper.writeValueAsString(object);
            String result = jedisPooled.set(key, json);
            return "OK".equals(result);
        } catch (Exception e) {
            log.error("Redis SET OBJECT 操作失败: key={}", key, e);
            return false;
        }
    }

    /**
     * 设置对象值（带过期时间）
     *
     * @param key        键
     * @param object 对象
     * @param expireTime 过期时间
     * @param <T>        对象类型
     * @return 是否成功
     */
    @Retryable(value = JedisConnectionException.class, maxAttempts = 3, backoff = @Backoff(delay = 100))
    public <T> boolean setObject(String key, T object, Duration expireTime) {
        try {
            String json = objectMapper.writeValueAsString(object);
            // The same truncation applies here, so a sub-second expiry makes the write fail and
            // return false.
            SetParams params = new SetParams().ex(expireTime.getSeconds());
            String result = jedisPooled.set(key, json, params);
            return "OK".equals(result);
        } catch (Exception e) {
            log.error("Redis SET OBJECT 操作失败: key={}, expire={}", key, expireTime, e);
            return false;
        }
    }

    /**
     * 获取对象值（反序列化JSON）
     *
     * @param key   键
     * @param clazz 对象类型
     * @param <T>   对象类型
     * @return 对象
     */
    @Retryable(value = JedisConnectionException.class, maxAttempts = 3, backoff = @Backoff(delay = 100))
    public <T> T getObject(String key, Class<T> clazz) {
        try {
            String json = jedisPooled.get(key);
            // A missing key returns null, and so does a read or parse failure below, so the caller
            // cannot tell these cases apart.
            if (json == null) {
                return null;
            }
            return objectMapper.readValue(json, clazz);
        } catch (Exception e) {
            log.error("Redis GET OBJECT 操作失败: key={}", key, e);
            return null;
        }
    }

    /**
     * 获取对象值（反序列化JSON，支持泛型）
     *
     * @param key           键
     * @param typeReference 类型引用
     * @param <T>           对象类型
     * @return 对象
     */
    @Retryable(value = JedisConnectionException.class, maxAttempts = 3, backoff = @Backoff(delay = 100))
    public <T> T getObject(String key, TypeReference<T> typeReference) {
        try {
            String json = jedisPooled.get(key);
            if (json == null) {
                return null;
            }
            return objectMapper.readValue(json, typeReference);
        } catch (Exception e) {
            log.error("Redis GET OBJECT 操作失败: key={}", key, e);
            return null;
        }
    }

    /**
     * 删除键
     *
     * @param key 键
     * @return 是否删除成功
     */
    @Retryable(value = JedisConnectionException.class, maxAttempts = 3, backoff = @Backoff(delay = 100))
    public boolean delete(String key) {
        try {
            // DEL returns the number of keys removed, so false means either the key was absent or
            // the call failed.
            return jedisPooled.del(key) > 0;
        } catch (Exception e) {
            log.error("Redis DEL 操作失败: key={}", key, e);
            return false;
        }
    }

    /**
     * 批量删除键
     *
     * @param keys 键数组
     * @return 删除的数量
     */
    @Retryable(value = JedisConnectionException.class, maxAttempts = 3, backoff = @Backoff(delay = 100))
    public long delete(String... keys) {
        try {
            // Redis rejects a DEL with no keys. That error, like any other failure, comes back as
            // 0.
            return jedisPooled.del(keys);
        } catch (Exception e) {
            log.error("Redis DEL 操作失败: keys={}", Arrays.toString(keys), e);
            return 0;
        }
    }

    /**
     * 判断键是否存在
     *
     * @param key 键
     * @return 是否存在
     */
    @Retryable(value = JedisConnectionException.class, maxAttempts = 3, backoff = @Backoff(delay = 100))
    public boolean exists(String key) {
        try {
            // A failed call also returns false, which looks the same as an absent key.
            return jedisPooled.exists(key);
        } catch (Exception e) {
            log.error("Redis EXISTS 操作失败: key={}", key, e);
            return false;
        }
    }

    /**
     * 设置过期时间
     *
     * @param key        键
     * @param expireTime 过期时间
     * @return 是否设置成功
     */
    @Retryable(value = JedisConnectionException.class, maxAttempts = 3, backoff = @Backoff(delay = 100))
    public boolean expire(String key, Duration expireTime) {
        try {
            // EXPIRE returns 1 only when the key exists. A sub-second Duration truncates to 0
            // seconds, and Redis then deletes the key at once instead of setting a timeout.
            return jedisPooled.expire(key, expireTime.getSeconds()) > 0;
        } catch (Exception e) {
            log.error("Redis EXPIRE 操作失败: key={}, expire={}", key, expireTime, e);
            return false;
        }
    }

    /**
     * 获取剩余过期时间
     *
     * @param key 键
     * @return 剩余过期时间（秒），永久有效返回-1，不存在返回-2
     */
    @Retryable(value = JedisConnectionException.class, maxAttempts = 3, backoff = @Backoff(delay = 100))
    public long getTtl(String key) {
        try {
            // Redis returns -2 for a missing key and -1 for no expiry. A failure also returns -1,
            // so that value is ambiguous.
            return jedisPooled.ttl(key);
        } catch (Exception e) {
            log.error("Redis TTL 操作失败: key={}", key, e);
            return -1;
        }
    }

    /**
     * 获取键集合
     *
     * @param pattern 模式
     * @return 键集合
     */
    @Retryable(value = JedisConnectionException.class, maxAttempts = 3, backoff = @Backoff(delay = 100))
    public Set<String> keys(String pattern) {
        try {
            // KEYS scans every key and blocks the server while it runs. On failure an empty
            // mutable set is returned rather than null.
            return jedisPooled.keys(pattern);
        } catch (Exception e) {
            log.error("Redis KEYS 操作失败: pattern={}", pattern, e);
            return new HashSet<>();
        }
    }

    /**
     * 检查Redis连接是否可用
     *
     * @return 是否可用
     */
    public boolean isAvailable() {
        try {
            // Only a PONG reply counts as available. Any exception is logged at warn level and
            // reported as unavailable.
            String pong = jedisPooled.ping();
            return "PONG".equals(pong);
        } catch (Exception e) {
            log.warn("Redis 连接检查失败", e);
            return false;
        }
    }
}
