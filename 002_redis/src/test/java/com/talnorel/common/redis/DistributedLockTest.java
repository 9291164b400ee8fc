/*
 * Exercises DistributedLock and the reentrant lock from RedisService against a live Redis brought
 * up through RedisTestApplication. All tests share one key, stored under the "lock:" prefix, and
 * the AfterEach hook deletes it so a lock left behind by a failed test cannot block the next one.
 */
package com.talnorel.common.redis;

import static org.assertj.core.api.Assertions.assertThat;

import com.talnorel.common.redis.lock.DistributedLock;
import com.talnorel.common.redis.service.RedisService;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = RedisTestApplication.class)
class DistributedLockTest {

    private static final String KEY = "distributed-lock-test";

    @Autowired
    private DistributedLock distributedLock;

    @Autowired
    private RedisService redisService;

    @AfterEach
    void cleanUp() {
        redisService.deleteCacheObject("lock:" + KEY);
    }

    @Test
    void onlyTheHolderUnlocksOrRefreshes() {
        assertThat(distributedLock.tryLock(KEY, "owner", Duration.ofSeconds(5))).isTrue();
        // A second owner cannot take a held key, and its unlock and refresh attempts leave the
        // lock in place.
        assertThat(distributedLock.tryLock(KEY, "other", Duration.ofSeconds(5))).isFalse();

        assertThat(distributedLock.unlock(KEY, "other")).isFalse();
        assertThat(distributedLock.refreshLock(KEY, "other", Duration.ofSeconds(100))).isFalse();
        assertThat(distributedLock.isLocked(KEY)).isTrue();

        assertThat(distributedLock.refreshLock(KEY, "owner", Duration.ofSeconds(100))).isTrue();
        // Refreshing to 100 seconds lifts the remaining TTL above the original 5.
        assertThat(distributedLock.getLockTtl(KEY)).isGreaterThan(5);
        // Shortening the TTL to 500 ms is accepted as well, and the key is still present right
        // after.
        assertThat(distributedLock.refreshLock(KEY, "owner", Duration.ofMillis(500))).isTrue();
        assertThat(distributedLock.isLocked(KEY)).isTrue();

        assertThat(distributedLock.unlock(KEY, "owner")).isTrue();
        assertThat(distributedLock.isLocked(KEY)).isFalse();
        // -2 matches Redis's TTL reply for a key that does not exist.
        assertThat(distributedLock.getLockTtl(KEY)).isEqualTo(-2);
    }

    @Test
    void waitingTryLockGivesUpWhileHeld() {
        distributedLock.tryLock(KEY, "owner", Duration.ofSeconds(5));

        long start = System.currentTimeMillis();
        // This overload waits up to 400 ms for the lock. Because the owner holds it for 5 seconds,
        // the call can only give up after the full wait.
        boolean taken = distributedLock.tryLock(KEY, "other", Duration.ofSeconds(5), Duration.ofMillis(400));

        assertThat(taken).isFalse();
        assertThat(System.currentTimeMillis() - start).isGreaterThanOrEqualTo(400);
    }

    @Test
    void reentrantLockCountsPerThread() throws Exception {
        // The reentrant lock counts acquisitions per thread. Two tryLock calls need two unlock
        // calls before the key is released, and a thread from the common pool is refused while the
        // count is above zero.
        DistributedLock.ReentrantDistributedLock lock = redisService.createReentrantLock(KEY);

        assertThat(lock.tryLock()).isTrue();
        assertThat(lock.tryLock()).isTrue();
        lock.unlock();
        assertThat(CompletableFuture.supplyAsync(lock::tryLock).get()).isFalse();
        assertThat(distributedLock.isLocked(KEY)).isTrue();

        lock.unlock();
        assertThat(distributedLock.isLocked(KEY)).isFalse();
        assertThat(CompletableFuture.supplyAsync(lock::tryLock).get()).isTrue();
    }
}
