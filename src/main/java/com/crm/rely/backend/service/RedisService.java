/*
 * Stores values in Redis as fastjson strings through StringRedisTemplate and reads them back as
 * one object or a list, giving null for a missing key. A lock is a key set only if absent, holding
 * a caller-chosen token and expiring after 30 seconds; unlock deletes it only while the stored
 * token still matches, so a lock that expired and was taken by another caller is left alone. Both
 * are Lua scripts, so Redis checks and acts in one atomic step.
 */
package com.crm.rely.backend.service;

import com.alibaba.fastjson.JSON;
import com.crm.rely.backend.exception.ServiceException;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.stereotype.Service;

/**
 * Redis values as fastjson JSON, and a lock per key that only its token can release.
 */
@Service
public class RedisService {

    /**
     * Lock lifetime; a holder that runs past 30 seconds loses the key to the next caller.
     */
    private static final long LOCK_EXPIRE_MILLIS = 30000L;

    /**
     * 20 tries with 50 ms sleeps between them give about one second of waiting.
     */
    private static final int LOCK_TRIES = 20;

    /**
     * SET NX PX gives a nil reply when the key exists; the script turns the outcome into 1 or 0 so
     * it maps to Long.
     */
    private static final DefaultRedisScript<Long> LOCK = new DefaultRedisScript<>(
            "if redis.call('set', KEYS[1], ARGV[1], 'NX', 'PX', ARGV[2]) then return 1 else return 0 end", Long.class);

    private static final DefaultRedisScript<Long> UNLOCK = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end", Long.class);

    @Autowired
    private StringRedisTemplate redisTemplate;

    public void saveObject(String key, Object value, long timeoutMillis) throws ServiceException {
        redisTemplate.opsForValue().set(key, JSON.toJSONString(value), timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void save(String key, Object value) {
        redisTemplate.opsForValue().set(key, JSON.toJSONString(value));
    }

    public <T> T getEntity(String key, Class<T> clazz) {
        String value = redisTemplate.opsForValue().get(key);
        return value == null ? null : JSON.parseObject(value, clazz);
    }

    public <T> List<T> getList(String key, Class<T> clazz) {
        String value = redisTemplate.opsForValue().get(key);
        return value == null ? null : JSON.parseArray(value, clazz);
    }

    /**
     * Tries for about a second; false when another token holds the key.
     */
    public boolean lock(String key, String token) throws InterruptedException {
        for (int i = 0; i < LOCK_TRIES; i++) {
            Long locked = redisTemplate.execute(LOCK, Collections.singletonList(key), token, String.valueOf(LOCK_EXPIRE_MILLIS));
            if (locked != null && locked == 1L) {
                return true;
            }
            Thread.sleep(50L);
        }
        return false;
    }

    public void unlock(String key, String token) {
        redisTemplate.execute(UNLOCK, Collections.singletonList(key), token);
    }
}
