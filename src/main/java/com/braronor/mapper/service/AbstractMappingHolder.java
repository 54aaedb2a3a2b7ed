/*
 * Base for mapping holders that share a MappingRestService and a CacheHandler.
 */
package com.braronor.mapper.service;

import com.braronor.cache.CacheHandler;
import com.braronor.cache.IOCacheException;

import java.util.HashMap;
import java.util.Map;

/**
 * Базовый хранитель данных маппинга
 *
 */
public abstract class AbstractMappingHolder {
	
	protected MappingRestService restService;
	protected CacheHandler cache;

	public AbstractMappingHolder(MappingRestService restService, CacheHandler cache) {
		super();
		this.restService = restService;
		this.cache = cache;
	}
	
	/**
	 * Reads the cached object named by key through CacheHandler.read with fixed flags and a fixed
	 * update delay, passing updateTask along; a cache failure surfaces as IOCacheException.
	 */
	public Object getCached(String key, Runnable updateTask) throws IOCacheException {
		Map<String, Object> params = new HashMap<>();
		params.put("objectName", key);
		params.put("ignoreAge", true);
		params.put("ignoreAppUniqKey", true);
		params.put("updateDelay", 1800000L);
		params.put("updateTask", updateTask);
		return cache.read(params);
	}

}
