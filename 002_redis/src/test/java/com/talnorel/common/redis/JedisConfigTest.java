package com.talnorel.common.redis;

import static org.assertj.core.api.Assertions.assertThat;

import com.talnorel.common.redis.template.RedisTemplate;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class JedisConfigTest {

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(RedisTestApplication.class);

    @Test
    void unreachableServerIsReportedUnavailable() {
        runner.withPropertyValues("spring.redis.port=1").run(context ->
                assertThat(context.getBean(RedisTemplate.class).isAvailable()).isFalse());
    }

    @Test
    void jedisPoolRefusesClusterAndSentinelNodes() {
        runner.withPropertyValues("spring.redis.cluster.nodes=127.0.0.1:1").run(context ->
                assertThat(context).getFailure().rootCause().isInstanceOf(IllegalStateException.class).hasMessageContaining("JedisCluster"));
        runner.withPropertyValues("spring.redis.sentinel.nodes=127.0.0.1:1", "spring.redis.sentinel.master=m").run(context ->
                assertThat(context).getFailure().rootCause().isInstanceOf(IllegalStateException.class).hasMessageContaining("JedisSentinelPool"));
    }
}
