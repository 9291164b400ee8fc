/*
 * Provides a Redis-backed mutual-exclusion lock over the shared JedisPooled client, storing each
 * lock under "lock:" plus the key, with the caller's owner value. Acquiring is one SET NX PX.
 * Release and refresh run Lua scripts that act only while the stored value equals the caller's, so
 * the same value must be passed to tryLock, unlock and refreshLock. Redis errors are logged and
 * returned as false, or as -2 for the TTL query. The nested ReentrantDistributedLock counts nested
 * holds per thread and touches Redis only on the first acquire and the last release.
 */
package com.talnorel.common.redis.lock;

import java.time.Duration;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.params.SetParams;

/**
 * 分布式锁管理器
 *
 * 提供分布式锁的获取、释放和管理功能
 * 支持可重入锁、锁超时、锁续期等功能
 *
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class DistributedLock {

    private final JedisPooled jedisPooled;

    private static final String LOCK_PREFIX = "lock:";
    /**
     * Get and delete run atomically, so a holder whose lock expired and was retaken cannot delete
     * the new owner's key; the script returns 1 on delete, 0 otherwise.
     */
    private static final String UNLOCK_SCRIPT =
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";
    /**
     * ARGV[2] is the new lifetime in milliseconds; the script returns 1 when PEXPIRE applied it
     * for the current owner, 0 otherwise.
     */
    private static final String REFRESH_SCRIPT =
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('pexpire', KEYS[1], ARGV[2]) else return 0 end";

    /**
     * 尝试获取分布式锁
     *
     * @param lockKey 锁键名
     * @param lockValue 锁值（用于标识锁的持有者）
     * @param expireTime 锁过期时间
     * @return 是否成功获取锁
     */
    public boolean tryLock(String lockKey, String lockValue, Duration expireTime) {
        try {
            String fullKey = LOCK_PREFIX + lockKey;
            // SET NX PX succeeds only if the key is absent; the expiry is sent in milliseconds.
            SetParams params = new SetParams().nx().px(expireTime.toMillis());

            String result = jedisPooled.set(fullKey, lockValue, params);
            // Jedis returns "OK" when the SET applied and null when NX blocked it.
            boolean success = "OK".equals(result);

            if (success) {
                log.debug("成功获取分布式锁: key={}, value={}, expire={}", lockKey, lockValue, expireTime);
            } else {
                log.debug("获取分布式锁失败: key={}, value={}", lockKey, lockValue);
            }

            return success;

        } catch (Exception e) {
            log.error("获取分布式锁异常: key={}, value={}", lockKey, lockValue, e);
            // Errors read as "not acquired", so contention and outages look alike except in the
            // log.
            return false;
        }
    }

    /**
     * 尝试获取分布式锁（带等待时间）
     *
     * @param lockKey 锁键名
     * @param lockValue 锁值
     * @param expireTime 锁过期时间
     * @param waitTime 等待时间
     * @return 是否成功获取锁
     */
    public boolean tryLock(String lockKey, String lockValue, Duration expireTime, Duration waitTime) {
        long startTime = System.currentTimeMillis();
        long waitMillis = waitTime.toMillis();

        // A zero or negative wait makes no attempt. The check follows each sleep, so with a 100 ms
        // wait, one attempt and a 150 ms sleep end the loop.
        while (System.currentTimeMillis() - startTime < waitMillis) {
            if (tryLock(lockKey, lockValue, expireTime)) {
                return true;
            }

            try {
                // 随机延迟，避免所有线程同时重试
                long sleepTime = ThreadLocalRandom.current().nextLong(50, 200);
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag lets callers further up still see the interruption.
                Thread.currentThread().interrupt();
                log.warn("获取分布式锁被中断: key={}", lockKey);
                return false;
            }
        }

        log.warn("获取分布式锁超时: key={}, waitTime={}", lockKey, waitTime);
        return false;
    }

    /**
     * 释放分布式锁
     *
     * @param lockKey 锁键名
     * @param lockValue 锁值
     * @return 是否成功释放锁
     */
    public boolean unlock(String lockKey, String lockValue) {
        try {
            String fullKey = LOCK_PREFIX + lockKey;

            Object result = jedisPooled.eval(
                    UNLOCK_SCRIPT,
                    1,
                    fullKey,
                    lockValue
            );

            // EVAL yields the script's integer as a Long, so its string form equals "1" only when
            // the key was deleted.
            boolean success = "1".equals(String.valueOf(result));

            if (success) {
                log.debug("成功释放分布式锁: key={}, value={}", lockKey, lockValue);
            } else {
                log.warn("释放分布式锁失败，可能已过期或被其他线程持有: key={}, value={}", lockKey, lockValue);
            }

            return success;

        } catch (Exception e) {
            log.error("释放分布式锁异常: key={}, value={}", lockKey, lockValue, e);
            return false;
        }
    }

    /**
     * 刷新锁过期时间
     *
     * @param lockKey 锁键名
     * @param lockValue 锁值
     * @param expireTime 新的过期时间
     * @return 是否成功刷新
     */
    public boolean refreshLock(String lockKey, String lockValue, Duration expireTime) {
        try {
            String fullKey = LOCK_PREFIX + lockKey;

            Object result = jedisPooled.eval(
                    REFRESH_SCRIPT,
                    1,
                    fullKey,
                    lockValue,
                    String.valueOf(expireTime.toMillis())
            );

            // As in unlock, only a script result of 1 counts; a missing key or another owner's
            // value yields 0.
            boolean success = "1".equals(String.valueOf(result));

            if (success) {
                log.debug("成功刷新分布式锁: key={}, value={}, expire={}", lockKey, lockValue, expireTime);
            } else {
                log.warn("刷新分布式锁失败，可能已过期或被其他线程持有: key={}, value={}", lockKey, lockValue);
            }

            return success;

        } catch (Exception e) {
            log.error("刷新分布式锁异常: key={}, value={}", lockKey, lockValue, e);
            return false;
        }
    }

    /**
     * 检查锁是否存在
     *
     * @param lockKey 锁键名
     * @return 锁是否存在
     */
    public boolean isLocked(String lockKey) {
        try {
            String fullKey = LOCK_PREFIX + lockKey;
            return jedisPooled.exists(fullKey);

        } catch (Exception e) {
            log.error("检查分布式锁状态异常: key={}", lockKey, e);
            return false;
        }
    }

    /**
     * 获取锁剩余过期时间
     *
     * @param lockKey 锁键名
     * @return 剩余时间（秒），-1表示永不过期，-2表示不存在
     */
    public long getLockTtl(String lockKey) {
        try {
            String fullKey = LOCK_PREFIX + lockKey;
            // TTL reports whole seconds; -2 is also returned on error, the same value as for a
            // missing key.
            return jedisPooled.ttl(fullKey);

        } catch (Exception e) {
            log.error("获取分布式锁TTL异常: key={}", lockKey, e);
            return -2;
        }
    }

    /**
     * 创建可重入锁
     *
     * @param lockKey 锁键名
     * @return 可重入锁
     */
    public ReentrantDistributedLock createReentrantLock(String lockKey) {
        // Each instance gets its own owner value, so two instances for one key exclude each other
        // even on the same thread.
        return new ReentrantDistributedLock(this, lockKey);
    }

    /**
     * 可重入分布式锁实现
     */
    @Slf4j
    public static class ReentrantDistributedLock implements Lock {

        private final DistributedLock distributedLock;
        private final String lockKey;
        private final String lockValue;
        /**
         * Nesting depth for the current thread; null means that thread holds nothing through this
         * instance.
         */
        private final ThreadLocal<Integer> lockCount = new ThreadLocal<>();

        public ReentrantDistributedLock(DistributedLock distributedLock, String lockKey) {
            this.distributedLock = distributedLock;
            this.lockKey = lockKey;
            // Built once from the constructing thread's name, the current millis and a random
            // 0–999, and shared by every thread using this instance: Redis tells instances apart,
            // the ThreadLocal tells threads apart.
            this.lockValue = Thread.currentThread().getName() + ":" +
                           System.currentTimeMillis() + ":" +
                           ThreadLocalRandom.current().nextInt(1000);
        }

        @Override
        public void lock() {
            // Makes one attempt with no waiting and throws when the key is held elsewhere.
            if (!tryLock()) {
                throw new RuntimeException("无法获取分布式锁: " + lockKey);
            }
        }

        @Override
        public void lockInterruptibly() throws InterruptedException {
            // Thread.interrupted clears the flag as it checks it, so a pending interrupt is
            // consumed by the thrown exception.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            lock();
        }

        @Override
        public boolean tryLock() {
            Integer count = lockCount.get();
            if (count != null && count > 0) {
                // 可重入
                lockCount.set(count + 1);
                log.debug("可重入分布式锁: key={}, count={}", lockKey, count + 1);
                return true;
            }

            // 首次获取锁
            boolean success = distributedLock.tryLock(lockKey, lockValue, Duration.ofMinutes(5));
            if (success) {
                lockCount.set(1);
            }
            return success;
        }

        @Override
        public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
            Integer count = lockCount.get();
            if (count != null && count > 0) {
                // 可重入
                lockCount.set(count + 1);
                log.debug("可重入分布式锁: key={}, count={}", lockKey, count + 1);
                return true;
            }

            // 首次获取锁
            Duration waitTime = Duration.ofMillis(unit.toMillis(time));
            boolean success = distributedLock.tryLock(lockKey, lockValue, Duration.ofMinutes(5), waitTime);
            if (success) {
                lockCount.set(1);
            }
            return success;
        }

        @Override
        public void unlock() {
            Integer count = lockCount.get();
            if (count != null && count > 0) {
                if (count > 1) {
                    // 仍有重入
                    lockCount.set(count - 1);
                    log.debug("可重入分布式锁计数减1: key={}, count={}", lockKey, count - 1);
                } else {
                    // 完全释放
                    distributedLock.unlock(lockKey, lockValue);
                    lockCount.remove();
                    log.debug("完全释放可重入分布式锁: key={}", lockKey);
                }
            } else {
                // Unlocking without a hold only logs; Redis is not touched.
                log.warn("尝试释放未持有的分布式锁: key={}", lockKey);
            }
        }

        @Override
        public Condition newCondition() {
            throw new UnsupportedOperationException("分布式锁不支持 Condition");
        }

        /**
         * 刷新锁过期时间
         */
        public boolean refresh(Duration expireTime) {
            // Only a thread that holds this instance reaches Redis, and the script still checks
            // the owner value there.
            Integer count = lockCount.get();
            if (count != null && count > 0) {
                return distributedLock.refreshLock(lockKey, lockValue, expireTime);
            }
            return false;
        }
    }
}
