/*
 * Spring component that builds mapping and unmapping holders from a type string, injecting the
 * REST service plus either the cache handler for "memory" or the RedisTemplate for "redis".
 */
package com.braronor.mapper.service;

import com.braronor.cache.CacheHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Фабрика класса хранящего данные по маппингам
 *
 */
@Component
public class MappingHolderFactory {
	
	@Autowired
	private MappingRestService restService;
	
	@Autowired
	private RedisTemplate redisTemplate;
	
	@Autowired
	@Qualifier(MappingService.CACHE_BEAN_NAME)
	private CacheHandler cache;
	
	public MappingHolder createMappingHolder(String type) {
		switch (type) {
		case "memory" : return new MemoryMappingHolder(restService, cache);
		case "redis" : return new RedisMappingHolder(restService, redisTemplate);
		}
		// Any other type gives null, so callers must check the result; a null type string makes
		// the switch throw NullPointerException.
		return null;
	}

	public UnmappingHolder createUnmappingHolder(String type) {
		switch (type) {
		case "memory" : return new MemoryUnmappingHolder(restService, cache);
		case "redis" : return new RedisUnmappingHolder(restService, redisTemplate);
		}
		// Unknown types fall back to the in-memory holder.
		return new MemoryUnmappingHolder(restService, cache);
	}

}
