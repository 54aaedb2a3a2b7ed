// Stand-in for the maker's cache library (com.braronor.cache), which no registry serves.
// Keeps values in memory by the params' "objectName", serialized so that every read hands back a
// fresh copy. An "updateTask" in the params fills a missing name on read and, after a write, runs
// again after "updateDelay" ms (one pending run per name).
package com.braronor.cache;

import com.braronor.util.StringUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

@Component("RedisMemoryCache")
public class CacheHandler {

	private final Map<String, String> values = new ConcurrentHashMap<>();
	private final Map<String, ScheduledFuture<?>> pending = new ConcurrentHashMap<>();
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "cache-update");
		thread.setDaemon(true);
		return thread;
	});

	public Object read(Map<String, Object> params) throws IOCacheException {
		String name = (String) params.get("objectName");
		Runnable updateTask = (Runnable) params.get("updateTask");
		if (!values.containsKey(name) && updateTask != null) {
			updateTask.run();
		}
		String value = values.get(name);
		if (value == null) {
			throw new IOCacheException();
		}
		try {
			return StringUtil.base64StringToObject(value);
		} catch (IOException | ClassNotFoundException e) {
			throw new IOCacheException(e);
		}
	}

	public void write(Object value, Map<String, Object> params) throws IOCacheException {
		String name = (String) params.get("objectName");
		try {
			values.put(name, StringUtil.objectToBase64String(value));
		} catch (IOException e) {
			throw new IOCacheException(e);
		}
		Runnable updateTask = (Runnable) params.get("updateTask");
		if (updateTask != null) {
			long delay = ((Number) params.get("updateDelay")).longValue();
			pending.computeIfAbsent(name, n -> scheduler.schedule(() -> {
				pending.remove(n);
				updateTask.run();
			}, delay, TimeUnit.MILLISECONDS));
		}
	}

}
