/*
 * Spring component that wraps one pooled Jedis client for Redis set and string commands. Every
 * public method passes its command as a lambda to call(). call() runs it and turns any
 * JedisException into the checked IOCacheException.
 */
package com.braronor.mapper.service;

import com.braronor.cache.IOCacheException;
import com.braronor.mapper.config.Config;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.exceptions.JedisException;

/**
 * Доступ к серверу Redis. Ошибки Redis приходят вызывающим как IOCacheException.
 *
 */
@Component
public class RedisTemplate {

	/**
	 * Host and port are read from Config once, when the component is built. Changing those
	 * properties later does not reconnect.
	 */
	private JedisPooled jedis = new JedisPooled(Config.getRedisHost(), Config.getRedisPort());

	public Set<String> members(String key) throws IOCacheException {
		return call(() -> jedis.smembers(key));
	}

	public void add(String key, String... members) throws IOCacheException {
		call(() -> jedis.sadd(key, members));
	}

	public void rem(String key, String member) throws IOCacheException {
		call(() -> jedis.srem(key, member));
	}

	public String get(String key) throws IOCacheException {
		return call(() -> jedis.get(key));
	}

	/**
	 * Values in the order of the keys, null where a key is missing.
	 */
	public List<String> get(List<String> keys) throws IOCacheException {
		// Jedis mget takes varargs, so the list is turned into an array of the same length. This
		// keeps each result at its key's position.
		return call(() -> jedis.mget(keys.toArray(new String[keys.size()])));
	}

	public void set(String key, String value) throws IOCacheException {
		call(() -> jedis.set(key, value));
	}

	/**
	 * Flattens the map into the alternating key, value array that mset expects; for example {a=1,
	 * b=2} becomes [a, 1, b, 2] in the map's iteration order.
	 */
	public void set(Map<String, String> values) throws IOCacheException {
		String[] keysValues = values.entrySet().stream()
				.flatMap(e -> Stream.of(e.getKey(), e.getValue()))
				.toArray(String[]::new);
		call(() -> jedis.mset(keysValues));
	}

	/**
	 * Only JedisException is wrapped; other runtime exceptions from the command pass through
	 * unchanged.
	 */
	private <T> T call(Supplier<T> command) throws IOCacheException {
		try {
			return command.get();
		} catch (JedisException e) {
			throw new IOCacheException(e);
		}
	}

}
