/*
 * Wraps a pooled Jedis client with string and JSON-object get/set, delete, existence, expiry, TTL
 * and key-pattern calls, each of which returns a plain fallback value instead of throwing. Objects
 * are written as JSON strings with the injected ObjectMapper before SET and parsed back after GET,
 * so the object setters and getters must be used as a pair on a key. Every annotated method
 * rethrows JedisConnectionException so Spring Retry can make up to three attempts, 100 ms apart.
 * Once those attempts run out, a @Recover method chosen by return type supplies the fallback.
 * isAvailable is the only call without retry.
 */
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
import org.springframework.retry.annotation.Recover;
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

    /**
     * The only Redis handle; JedisPooled takes a connection from its pool for each command, and
     * this class keeps no other mutable state.
     */
    private final JedisPooled jedisPooled;
    /**
     * The qualifier selects the bean named redisObjectMapper, so stored JSON follows that mapper's
     * settings; any other reader of these keys must parse with compatible settings.
     */
    private final ObjectMapper objectMapper;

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
            // A connection failure is passed on to @Retryable and, once the retries run out, turned
            // into the same result by the @Recover methods below; any other exception is turned
            // into false here. Callers of this class never see a throw.
            String result = jedisPooled.set(key, value);
            // Jedis returns the status reply "OK" on success; comparing from the literal side
            // makes a null reply yield false instead of a NullPointerException.
            return "OK".equals(result);
        } catch (JedisConnectionException e) {
            throw e;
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
            // PX takes milliseconds, so a Duration of 1.5 s becomes 1500 and any sub-millisecond
            // part is dropped; a null expireTime throws here and the generic catch turns it into
            // false.
            SetParams params = new SetParams().px(expireTime.toMillis());
            String result = jedisPooled.set(key, value, params);
            return "OK".equals(result);
        } catch (JedisConnectionException e) {
            throw e;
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
            // A missing key and a non-connection failure both give null, so callers cannot tell
            // them apart from the result alone.
            return jedisPooled.get(key);
        } catch (JedisConnectionException e) {
            throw e;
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
            // Serialization runs before any Redis call, so an object the mapper cannot write
            // returns false and leaves the value already stored under the key unchanged.
            String json = objectMapper.writeValueAsString(object);
            String result = jedisPooled.set(key, json);
            return "OK".equals(result);
        } catch (JedisConnectionException e) {
            throw e;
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
            // The expiry travels in the same SET command as the value, so the key is never stored
            // without its TTL.
            SetParams params = new SetParams().px(expireTime.toMillis());
            String result = jedisPooled.set(key, json, params);
            return "OK".equals(result);
        } catch (JedisConnectionException e) {
            throw e;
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
            // A missing key returns null without touching the mapper; a stored value that does not
            // parse as clazz is logged and also returns null.
            if (json == null) {
                return null;
            }
            return objectMapper.readValue(json, clazz);
        } catch (JedisConnectionException e) {
            throw e;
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
            // The TypeReference keeps generic arguments, so a list of beans comes back as typed
            // elements rather than the maps a raw List.class would produce.
            return objectMapper.readValue(json, typeReference);
        } catch (JedisConnectionException e) {
            throw e;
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
            // DEL returns how many keys it removed, so an absent key gives 0 and maps to false,
            // the same result as a failure.
            return jedisPooled.del(key) > 0;
        } catch (JedisConnectionException e) {
            throw e;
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
            // All keys go in one DEL and the count covers only keys that existed; for example,
            // three keys of which one is absent return 2.
            return jedisPooled.del(keys);
        } catch (JedisConnectionException e) {
            throw e;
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
            return jedisPooled.exists(key);
        } catch (JedisConnectionException e) {
            throw e;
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
            // PEXPIRE returns 1 only when the key exists.
            return jedisPooled.pexpire(key, expireTime.toMillis()) > 0;
        } catch (JedisConnectionException e) {
            throw e;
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
            // TTL is in whole seconds: Redis replies -1 for a key without expiry and -2 for an
            // absent key. The catch below also returns -1, so a failure reads like a key with no
            // expiry.
            return jedisPooled.ttl(key);
        } catch (JedisConnectionException e) {
            throw e;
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
            // KEYS matches the pattern against every key on the server in a single command; the
            // pattern uses Redis glob syntax such as "user:*".
            return jedisPooled.keys(pattern);
        } catch (JedisConnectionException e) {
            throw e;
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
        // No retry here; any exception, connection failures included, is caught and reported as
        // unavailable.
        try {
            String pong = jedisPooled.ping();
            return "PONG".equals(pong);
        } catch (Exception e) {
            log.warn("Redis 连接检查失败", e);
            return false;
        }
    }

    /**
     * 连接失败重试耗尽后的兜底：set、setObject、delete、exists、expire 返回false
     */
    @Recover
    private boolean recoverBoolean(JedisConnectionException e) {
        // Serves the boolean-returning methods by return type; it takes only the exception, so the
        // log line carries no key.
        log.error("Redis 连接失败，重试后仍未成功", e);
        return false;
    }

    /**
     * 连接失败重试耗尽后的兜底：get、getObject 返回null
     */
    @Recover
    private Object recoverObject(JedisConnectionException e) {
        // Declared as Object so one null fallback can stand in for both the String and the generic
        // return types; no key is logged.
        log.error("Redis 连接失败，重试后仍未成功", e);
        return null;
    }

    /**
     * 连接失败重试耗尽后的兜底：批量删除返回0
     */
    @Recover
    private long recoverDelete(JedisConnectionException e, String[] keys) {
        // The String[] parameter matches the varargs delete, which lets the failed keys be logged,
        // and 0 matches that method's own no-deletion result.
        log.error("Redis 连接失败，重试后仍未成功: keys={}", Arrays.toString(keys), e);
        return 0;
    }

    /**
     * 连接失败重试耗尽后的兜底：getTtl 返回-1
     */
    @Recover
    private long recoverTtl(JedisConnectionException e, String key) {
        // The single String parameter separates this handler from recoverDelete, which also
        // returns long, and -1 equals getTtl's own failure value.
        log.error("Redis 连接失败，重试后仍未成功: key={}", key, e);
        return -1;
    }

    /**
     * 连接失败重试耗尽后的兜底：keys 返回空集合
     */
    @Recover
    private Set<String> recoverKeys(JedisConnectionException e) {
        // Returns a new mutable empty set, the same result keys gives for other failures.
        log.error("Redis 连接失败，重试后仍未成功", e);
        return new HashSet<>();
    }
}
