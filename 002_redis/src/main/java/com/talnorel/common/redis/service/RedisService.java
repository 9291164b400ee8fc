package com.talnorel.common.redis.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.talnorel.common.redis.lock.DistributedLock;
import com.talnorel.common.redis.template.RedisTemplate;

import java.time.Duration;
import java.util.Collection;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Redis服务层
 * <p>
 * 提供Redis操作的高级业务方法
 * 封装了RedisTemplate和DistributedLock
 * 为业务层提供简洁易用的API
 *
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RedisService {

    private final RedisTemplate redisTemplate;
    private final DistributedLock distributedLock;

    /**
     * 设置对象值（永不过期）
     *
     * @param key   键
     * @param value 值
     * @param <T>   值类型
     */
    public <T> void setCacheObject(String key, T value) {
        // The boolean from setObject is dropped, so a failed write shows up only in the log and
        // never reaches the caller.
        redisTemplate.setObject(key, value);
    }

    /**
     * 设置对象值（带过期时间）
     *
     * @param key   键
     * @param value 值
     * @param time  过期时间
     * @param <T>   值类型
     */
    public <T> void setCacheObject(String key, T value, Duration time) {
        redisTemplate.setObject(key, value, time);
    }

    /**
     * 获取对象值（普通类型）
     *
     * @param key   键
     * @param clazz 值类型
     * @param <T>   值类型
     * @return 值对象
     */
    public <T> T getCacheObject(String key, Class<T> clazz) {
        return redisTemplate.getObject(key, clazz);
    }

    /**
     * 获取对象值（泛型类型）
     *
     * @param key           键
     * @param typeReference 类型引用
     * @param <T>           值类型
     * @return 值对象
     */
    public <T> T getCacheObject(String key, TypeReference<T> typeReference) {
        return redisTemplate.getObject(key, typeReference);
    }

    /**
     * 删除键
     *
     * @param key 键
     * @return 是否删除成功
     */
    public boolean deleteCacheObject(String key) {
        return redisTemplate.delete(key);
    }

    /**
     * 批量删除
     *
     * @param keys 键集合
     * @return 删除的数量
     */
    public Integer deleteCacheObjects(Collection<String> keys) {
        int count = 0;
        // Each key gets its own DEL call. Only keys that actually existed are counted, so a
        // duplicate key counts once, a failed call counts as zero, and an empty collection returns
        // 0.
        for (String key : keys) {
            if (redisTemplate.delete(key)) {
                count++;
            }
        }
        return count;
    }

    /**
     * 判断键是否存在
     *
     * @param key 键
     * @return 是否存在
     */
    public boolean hasKey(String key) {
        return redisTemplate.exists(key);
    }

    /**
     * 设置过期时间
     *
     * @param key        键
     * @param expireTime 过期时间
     * @return 是否设置成功
     */
    public boolean expire(String key, Duration expireTime) {
        return redisTemplate.expire(key, expireTime);
    }

    /**
     * 获取剩余过期时间
     *
     * @param key 键
     * @return 剩余过期时间（秒），永久有效返回-1
     */
    public long getExpire(String key) {
        // A key with no expiry returns -1, and so does a failed TTL call. A missing key returns
        // -2.
        return redisTemplate.getTtl(key);
    }

    /**
     * 获取键集合
     *
     * @param pattern 模式
     * @return 键集合
     */
    public Set<String> keys(String pattern) {
        // KEYS walks the whole keyspace. An empty result can also mean the call failed.
        return redisTemplate.keys(pattern);
    }

    /**
     * 创建分布式锁
     *
     * @param lockKey 锁的key
     * @return 可重入分布式锁
     */
    public DistributedLock.ReentrantDistributedLock createReentrantLock(String lockKey) {
        return distributedLock.createReentrantLock(lockKey);
    }

}
