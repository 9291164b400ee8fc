/*
 * Holds Redis connection settings that Spring Boot binds from keys under spring.redis, with Lombok
 * generating accessors, equality and toString. The nested pool, sentinel and cluster groups bind
 * from matching sub-keys, such as spring.redis.pool.max-total.
 */
package com.talnorel.common.redis.properties;

import java.time.Duration;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@Component
@ConfigurationProperties(prefix = "spring.redis")
public class RedisProperties {
    
    private String host = "localhost";
    private int port = 6379;
    private String password;
    private int database = 0;
    /**
     * Spring Boot converts values such as "5s" into a Duration, and reads a bare number as
     * milliseconds.
     */
    private Duration timeout = Duration.ofSeconds(10);
    private boolean ssl = false;
    
    /**
     * Created eagerly, so the pool defaults apply even when no pool keys are set.
     */
    private Pool pool = new Pool();
    /**
     * Stays null unless sentinel keys are configured, so readers should check before using it.
     */
    private Sentinel sentinel;
    private Cluster cluster;
    
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    public static class Pool {
        private int maxTotal = 50;
        private int maxIdle = 20;
        private int minIdle = 5;
        private Duration maxWait = Duration.ofSeconds(30);
        private boolean testOnBorrow = true;
        private boolean testWhileIdle = true;
        private Duration timeBetweenEvictionRuns = Duration.ofMinutes(1);
        private Duration minEvictableIdleTime = Duration.ofMinutes(10);
    }
    
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    public static class Sentinel {
        private String master;
        private String nodes;
        private String password;
    }
    
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    public static class Cluster {
        private String nodes;
        private int maxRedirects = 3;
    }
}
