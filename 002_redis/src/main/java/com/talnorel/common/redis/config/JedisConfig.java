/*
 * Builds the Jedis client beans from the bound RedisProperties when Jedis is on the classpath. One
 * JedisPoolConfig bean is built from the pool settings and injected into every client bean, so all
 * of them share the same pool limits. The lazy JedisPool refuses to build when cluster or sentinel
 * nodes are set. JedisPooled is built from host and port whatever those settings are. The cluster
 * and sentinel beans parse comma-separated node strings and return null when their nodes are
 * unset, and each factory method yields to a user-defined bean of its type.
 */
package com.talnorel.common.redis.config;

import com.talnorel.common.redis.properties.RedisProperties;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.JedisSentinelPool;

/**
 * Jedis配置类
 *
 * 仅在引入jedis依赖时启用，提供基础的Jedis连接池配置
 *
 */
@Slf4j
@Configuration
@ConditionalOnClass(Jedis.class)
@EnableConfigurationProperties(RedisProperties.class)
@RequiredArgsConstructor
public class JedisConfig {

    /**
     * Read directly by every factory method; nothing from it is cached here.
     */
    private final RedisProperties redisProperties;

    /**
     * Jedis连接池配置
     */
    @Bean
    @ConditionalOnMissingBean
    public JedisPoolConfig jedisPoolConfig() {
        JedisPoolConfig config = new JedisPoolConfig();

        RedisProperties.Pool pool = redisProperties.getPool();
        // Limits and eviction timing are copied one to one, e.g. maxTotal 16 with minIdle 2 caps
        // borrowed plus idle connections at sixteen while eviction keeps two idle.
        config.setMaxTotal(pool.getMaxTotal());
        config.setMaxIdle(pool.getMaxIdle());
        config.setMinIdle(pool.getMinIdle());
        config.setMaxWait(pool.getMaxWait());
        config.setTestOnBorrow(pool.isTestOnBorrow());
        config.setTestWhileIdle(pool.isTestWhileIdle());
        config.setTimeBetweenEvictionRuns(pool.getTimeBetweenEvictionRuns());
        config.setMinEvictableIdleDuration(pool.getMinEvictableIdleTime());

        // 简化配置
        config.setTestOnReturn(false);
        config.setTestOnCreate(false);
        // With blocking on, a borrow from an exhausted pool waits up to maxWait and then throws,
        // instead of failing at once.
        config.setBlockWhenExhausted(true);
        config.setJmxEnabled(false);

        log.info("Jedis连接池配置完成: maxTotal={}, maxIdle={}, minIdle={}",
                pool.getMaxTotal(), pool.getMaxIdle(), pool.getMinIdle());

        return config;
    }

    /**
     * 单机模式JedisPool
     * 仅在非集群和非哨兵模式下创建
     */
    @Bean
    @Lazy
    @Primary
    @ConditionalOnMissingBean
    public JedisPool jedisPool(JedisPoolConfig jedisPoolConfig) {
        // A JedisPool is refused when cluster or sentinel nodes are set, instead of quietly
        // connecting to the single host and port; the bean is lazy, so only asking for it fails.
        // Only null nodes count as unset, so an empty string still throws.
        if (redisProperties.getCluster() != null && redisProperties.getCluster().getNodes() != null) {
            throw new IllegalStateException("集群模式请使用 JedisCluster，不支持 JedisPool");
        }

        if (redisProperties.getSentinel() != null && redisProperties.getSentinel().getNodes() != null) {
            throw new IllegalStateException("哨兵模式请使用 JedisSentinelPool，不支持 JedisPool");
        }

        String host = redisProperties.getHost();
        int port = redisProperties.getPort();
        // The Duration becomes whole milliseconds narrowed to int, e.g. a 3 s timeout becomes
        // 3000.
        int timeout = (int) redisProperties.getTimeout().toMillis();
        String password = redisProperties.getPassword();
        int database = redisProperties.getDatabase();
        boolean ssl = redisProperties.isSsl();

        JedisPool pool;
        // A blank password such as "  " is passed as null, so the pool does not authenticate; a
        // non-blank one is passed untrimmed.
        if (password != null && !password.trim().isEmpty()) {
            pool = new JedisPool(jedisPoolConfig, host, port, timeout, password, database, ssl);
        } else {
            pool = new JedisPool(jedisPoolConfig, host, port, timeout, null, database, ssl);
        }

        log.info("Jedis连接池创建成功: {}:{}[{}]", host, port, database);
        return pool;
    }

    /**
     * JedisPooled（单机模式）
     */
    @Bean
    @ConditionalOnMissingBean
    public JedisPooled jedisPooled(JedisPoolConfig jedisPoolConfig) {
        String host = redisProperties.getHost();
        int port = redisProperties.getPort();
        int timeout = (int) redisProperties.getTimeout().toMillis();
        String password = redisProperties.getPassword();
        int database = redisProperties.getDatabase();
        boolean ssl = redisProperties.isSsl();

        JedisPooled jedisPooled;
        // Same blank-password rule as jedisPool. The one timeout is used for both connect and
        // socket read. The pool settings apply as they are to the Connection pool behind it.
        if (password != null && !password.trim().isEmpty()) {
            HostAndPort hostAndPort = new HostAndPort(host, port);
            DefaultJedisClientConfig.Builder configBuilder = DefaultJedisClientConfig.builder()
                    .connectionTimeoutMillis(timeout)
                    .socketTimeoutMillis(timeout)
                    .password(password)
                    .database(database);

            if (ssl) {
                configBuilder.ssl(true);
            }

            // The raw cast lets the JedisPoolConfig, typed for Jedis, go where this constructor
            // expects a pool config for its connections; JedisPool uses the same settings object.
            jedisPooled = new JedisPooled(hostAndPort, configBuilder.build(), (GenericObjectPoolConfig) jedisPoolConfig);
        } else {
            HostAndPort hostAndPort = new HostAndPort(host, port);
            DefaultJedisClientConfig.Builder configBuilder = DefaultJedisClientConfig.builder()
                    .connectionTimeoutMillis(timeout)
                    .socketTimeoutMillis(timeout)
                    .database(database);

            if (ssl) {
                configBuilder.ssl(true);
            }

            jedisPooled = new JedisPooled(hostAndPort, configBuilder.build(), (GenericObjectPoolConfig) jedisPoolConfig);
        }

        log.info("JedisPooled创建成功: {}:{}[{}]", host, port, database);
        return jedisPooled;
    }

    /**
     * 集群模式JedisCluster（只创建集群模式的）
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnClass(JedisCluster.class)
    public JedisCluster jedisCluster(JedisPoolConfig jedisPoolConfig) {
        RedisProperties.Cluster cluster = redisProperties.getCluster();

        // Without cluster nodes the method returns null instead of a client.
        if (cluster == null || cluster.getNodes() == null) {
            return null;
        }

        Set<HostAndPort> nodes = new HashSet<>();
        // A string like "r1:7000, r2:7001" is split on commas, and each entry is trimmed and split
        // on ':'. Entries without exactly one colon, such as "r3", are skipped. A non-numeric port
        // makes parseInt throw and fails bean creation, and duplicates collapse in the set.
        String[] nodeArray = cluster.getNodes().split(",");

        for (String node : nodeArray) {
            String[] parts = node.trim().split(":");
            if (parts.length == 2) {
                nodes.add(new HostAndPort(parts[0], Integer.parseInt(parts[1])));
            }
        }

        int maxRedirects = cluster.getMaxRedirects();
        int timeout = (int) redisProperties.getTimeout().toMillis();

        // One timeout serves as both connect and socket timeout. The password is passed as it
        // stands, without the blank-to-null step used for the single-host beans.
        JedisCluster jedisCluster = new JedisCluster(nodes, timeout, timeout, maxRedirects, redisProperties.getPassword(),
                (GenericObjectPoolConfig) jedisPoolConfig);

        log.info("JedisCluster创建成功: 节点数={}, 最大重定向={}", nodes.size(), maxRedirects);
        return jedisCluster;
    }

    /**
     * 哨兵模式JedisSentinelPool（只创建哨兵模式的）
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnClass(JedisSentinelPool.class)
    public JedisSentinelPool jedisSentinelPool(JedisPoolConfig jedisPoolConfig) {
        RedisProperties.Sentinel sentinel = redisProperties.getSentinel();

        if (sentinel == null || sentinel.getNodes() == null) {
            return null;
        }

        // Entries are split on commas but not trimmed, so "s1:26379, s2:26379" gives a second
        // entry with a leading space; duplicates collapse in the set.
        Set<String> sentinels = new HashSet<>(Arrays.asList(sentinel.getNodes().split(",")));
        String masterName = sentinel.getMaster();

        int timeout = (int) redisProperties.getTimeout().toMillis();

        // The pool asks the sentinels for the named master's address and applies the timeout,
        // password and database to its connections, reusing the shared pool settings.
        JedisSentinelPool sentinelPool = new JedisSentinelPool(masterName, sentinels, jedisPoolConfig, timeout,
                redisProperties.getPassword(), redisProperties.getDatabase());

        log.info("JedisSentinelPool创建成功: master={}, 哨兵数={}", masterName, sentinels.size());
        return sentinelPool;
    }
}
