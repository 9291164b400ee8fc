/*
 * Starts the Redis test configuration in fresh application contexts with different spring.redis
 * properties, and checks which Jedis clients get built and with which settings. One case points at
 * an unused port and one checks that the pool size reaches JedisPooled. The last launches real
 * redis-server processes for a cluster node, a password-protected master and a sentinel.
 */
package com.talnorel.common.redis;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.talnorel.common.redis.template.RedisTemplate;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.JedisSentinelPool;

class JedisConfigTest {

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(RedisTestApplication.class);

    @Test
    void unreachableServerIsReportedUnavailable() {
        // No Redis listens on port 1, yet the context still starts and the template reports itself
        // unavailable.
        runner.withPropertyValues("spring.redis.port=1").run(context ->
                assertThat(context.getBean(RedisTemplate.class).isAvailable()).isFalse());
    }

    @Test
    void jedisPooledTakesThePoolSettings() {
        runner.withPropertyValues("spring.redis.pool.max-total=7").run(context ->
                assertThat(context.getBean(JedisPooled.class).getPool().getMaxTotal()).isEqualTo(7));
    }

    @Test
    void clusterAndSentinelNodesGiveTheirClientsWithPasswordAndPoolAndRefuseJedisPool(@TempDir Path dir) throws Exception {
        // A sentinel is started from a config file it can write to, and an empty file is enough.
        Files.writeString(dir.resolve("sentinel.conf"), "");
        try (LocalRedisServer node = new LocalRedisServer(dir, "--cluster-enabled", "yes", "--requirepass", "pw");
             LocalRedisServer master = new LocalRedisServer(dir, "--requirepass", "pw");
             LocalRedisServer sentinel = new LocalRedisServer(dir, dir.resolve("sentinel.conf").toString(), "--sentinel")) {
            try (Jedis jedis = new Jedis("127.0.0.1", node.port)) {
                jedis.auth("pw");
                // A lone node must own all 16384 hash slots before it reports cluster_state:ok,
                // and the loop polls until it does.
                jedis.clusterAddSlotsRange(0, 16383);
                while (!jedis.clusterInfo().contains("cluster_state:ok")) {
                    Thread.sleep(50);
                }
            }
            try (Jedis jedis = new Jedis("127.0.0.1", sentinel.port)) {
                // The sentinel watches the master under the name m with a quorum of 1, and is
                // given the master's password as auth-pass.
                jedis.sentinelMonitor("m", "127.0.0.1", master.port, 1);
                jedis.sentinelSet("m", Map.of("auth-pass", "pw"));
            }

            // Cluster case: the password must work for writes, and the pool size must reach every
            // node pool the JedisCluster holds.
            runner.withPropertyValues("spring.redis.cluster.nodes=127.0.0.1:" + node.port, "spring.redis.password=pw",
                    "spring.redis.pool.max-total=7").run(context -> {
                JedisCluster cluster = context.getBean(JedisCluster.class);
                assertThat(cluster.set("jedis-config-test", "v")).isEqualTo("OK");
                assertThat(cluster.getClusterNodes().values()).allSatisfy(pool -> assertThat(pool.getMaxTotal()).isEqualTo(7));
                // With cluster or sentinel nodes configured, requesting a JedisPool fails with an
                // IllegalStateException at the root.
                assertThatThrownBy(() -> context.getBean(JedisPool.class)).hasRootCauseInstanceOf(IllegalStateException.class);
            });
            // Sentinel case: connections from the pool authenticate, select database 2 and use the
            // configured pool size. The three servers close in reverse order when the block ends.
            runner.withPropertyValues("spring.redis.sentinel.nodes=127.0.0.1:" + sentinel.port, "spring.redis.sentinel.master=m",
                    "spring.redis.password=pw", "spring.redis.database=2", "spring.redis.pool.max-total=7").run(context -> {
                JedisSentinelPool pool = context.getBean(JedisSentinelPool.class);
                try (Jedis jedis = pool.getResource()) {
                    assertThat(jedis.ping()).isEqualTo("PONG");
                    assertThat(jedis.getDB()).isEqualTo(2);
                }
                assertThat(pool.getMaxTotal()).isEqualTo(7);
                assertThatThrownBy(() -> context.getBean(JedisPool.class)).hasRootCauseInstanceOf(IllegalStateException.class);
            });
        }
    }
}
