/*
 * Refreshes the cached unmapping list for one map type whenever the config is not read-only. It
 * fetches the list through MappingRestService, substitutes the cached copy when that result is
 * null or empty, and writes the outcome back to the cache. Cache exceptions are silently ignored.
 */
package com.braronor.mapper.service;

import com.braronor.cache.CacheHandler;
import com.braronor.cache.IOCacheException;
import com.braronor.mapper.config.Config;
import com.braronor.mapper.model.Unmapping;
import com.braronor.util.ContextProvider;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnmappingUpdateTask implements Runnable, Serializable {
	
	private static final long serialVersionUID = 3358337476555284475L;
	
	private String mapType;
	
	public UnmappingUpdateTask(String mapType) {
		this.mapType = mapType;
	}

	@Override
	public void run() {
    	if (!Config.isOnlyRead()) {
	    	Map<String, Object> params = new HashMap<>();
	    	params.put("objectName", MappingService.getUnmappingKey(mapType));
	    	params.put("ignoreAge", true);
	    	params.put("ignoreAppUniqKey", true);
	    	// One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
	    	params.put("updateDelay", 60 * 60 * 1000L);
	    	MappingRestService service = (MappingRestService) ContextProvider.getBean(MappingRestService.class);
	    	CacheHandler cache = (CacheHandler) ContextProvider.getBean(MappingService.CACHE_BEAN_NAME);
	    	try {
	    		List<Unmapping> unmappings = service.getUnmapping(mapType);
	    		// keep the previously cached list when the service returns nothing
	    		if (unmappings == null
	    				|| unmappings.isEmpty()) {
	    			try {
	    				// If this read throws, the null or empty service result is still written
	    				// below.
	    				unmappings = (List<Unmapping>) cache.read(params);
	    			} catch (IOCacheException e) {}
	    		}
	    		// Added only after the read, so the read sees params without the task, and the
	    		// write receives this task instance.
	    		params.put("updateTask", this);
	    		cache.write(unmappings, params);
	    	} catch (IOCacheException e) {}
    	}
	}

}
