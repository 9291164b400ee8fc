/*
 * Checks RedisService and RedisTemplate against a live Redis. It covers JSON round trips of
 * records and generic lists, expiry, deleting keys and finding them by pattern, retries after
 * connection errors, and keeping the Redis ObjectMapper apart from the application's own. Every
 * key carries PREFIX, and the AfterEach hook deletes all keys matching it, so the tests can share
 * one database.
 */
package com.talnorel.common.redis;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.doThrow;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talnorel.common.redis.service.RedisService;
import com.talnorel.common.redis.template.RedisTemplate;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;

import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.exceptions.JedisConnectionException;

@SpringBootTest(classes = RedisTestApplication.class)
class RedisServiceTest {

    private static final String PREFIX = "redis-service-test:";

    record User(String name, int age, LocalDateTime createTime) {
    }

    @Autowired
    private RedisService redisService;

    @Autowired
    private RedisTemplate redisTemplate;

    @Autowired
    private ApplicationContext context;

    /**
     * The real JedisPooled bean is wrapped in a Mockito spy. Single calls can then be made to
     * throw connection errors while all other calls still reach Redis.
     */
    @MockitoSpyBean
    private JedisPooled jedisPooled;

    @AfterEach
    void cleanUp() {
        redisService.deleteCacheObjects(redisService.keys(PREFIX + "*"));
    }

    @Test
    void storesAndReadsBackObjectsWithExpiry() {
        // The timestamp has milliseconds, so the round trip also covers java.time values with
        // fractional seconds.
        User alice = new User("alice", 30, LocalDateTime.of(2026, 12, 16, 9, 30, 15, 123_000_000));
        redisService.setCacheObject(PREFIX + "user", alice, Duration.ofSeconds(100));
        redisService.setCacheObject(PREFIX + "list", List.of(Map.of("id", 1), Map.of("id", 2)));

        User user = redisService.getCacheObject(PREFIX + "user", User.class);
        // The TypeReference keeps the generic type, so the value is read back as a list of maps
        // with integer values.
        List<Map<String, Integer>> list = redisService.getCacheObject(PREFIX + "list", new TypeReference<>() {
        });

        assertThat(user).isEqualTo(alice);
        assertThat(list).extracting(m -> m.get("id")).containsExactly(1, 2);
        // Expiry is read in seconds: a 100 second TTL reads between 90 and 100, a key without
        // expiry gives -1 and a missing key gives -2.
        assertThat(redisService.getExpire(PREFIX + "user")).isBetween(90L, 100L);
        assertThat(redisService.getExpire(PREFIX + "list")).isEqualTo(-1);
        assertThat(redisService.getExpire(PREFIX + "missing")).isEqualTo(-2);
        assertThat(redisService.expire(PREFIX + "list", Duration.ofSeconds(50))).isTrue();
        assertThat(redisService.getExpire(PREFIX + "list")).isBetween(40L, 50L);

        // A 500 ms expiry is accepted, and the key still exists immediately afterwards.
        assertThat(redisService.expire(PREFIX + "list", Duration.ofMillis(500))).isTrue();
        assertThat(redisService.hasKey(PREFIX + "list")).isTrue();
    }

    @Test
    void connectionFailuresAreRetriedThenRecovered() {
        redisTemplate.set(PREFIX + "retry", "v");
        // The first get throws a reset and the second reaches Redis, so the retry in the template
        // returns the stored value.
        doThrow(new JedisConnectionException("reset")).doCallRealMethod().when(jedisPooled).get(PREFIX + "retry");
        assertThat(redisTemplate.get(PREFIX + "retry")).isEqualTo("v");

        // When exists keeps failing, hasKey reports false instead of passing the error on.
        doThrow(new JedisConnectionException("down")).when(jedisPooled).exists(PREFIX + "retry");
        assertThat(redisService.hasKey(PREFIX + "retry")).isFalse();
    }

    @Test
    void deletesOneAndManyAndFindsKeysByPattern() {
        redisTemplate.set(PREFIX + "a:1", "1");
        redisTemplate.set(PREFIX + "a:2", "2");
        redisTemplate.set(PREFIX + "b:1", "3", Duration.ofSeconds(60));

        assertThat(redisService.keys(PREFIX + "a:*")).containsExactlyInAnyOrder(PREFIX + "a:1", PREFIX + "a:2");
        assertThat(redisTemplate.get(PREFIX + "b:1")).isEqualTo("3");
        assertThat(redisService.hasKey(PREFIX + "b:1")).isTrue();
        assertThat(redisService.deleteCacheObject(PREFIX + "b:1")).isTrue();
        assertThat(redisService.hasKey(PREFIX + "b:1")).isFalse();
        // Deleting a key that is already gone reports false.
        assertThat(redisService.deleteCacheObject(PREFIX + "b:1")).isFalse();
        // Three keys are named but only two exist, so the call returns the number actually
        // removed, 2.
        assertThat(redisService.deleteCacheObjects(List.of(PREFIX + "a:1", PREFIX + "a:2", PREFIX + "a:3"))).isEqualTo(2);
        assertThat(redisService.keys(PREFIX + "*")).isEmpty();
    }

    @Test
    void serverIsAvailableAndApplicationKeepsItsOwnObjectMapper() {
        assertThat(redisTemplate.isAvailable()).isTrue();
        // Because the Redis mapper is not a default candidate, the application's by-type
        // ObjectMapper is a separate instance.
        assertThat(context.getBean(ObjectMapper.class)).isNotSameAs(context.getBean("redisObjectMapper"));
    }
}
