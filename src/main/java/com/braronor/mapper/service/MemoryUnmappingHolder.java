/*
 * Keeps the unmappings of every map type in memory under two indexes holding the same objects: a
 * flat map keyed by "type;resourceId;resourceMapId" and a nested map of type, then resource id,
 * then resource map id. fillUnmapping loads each type's list through the cache, retrying until
 * every type arrives, writes each entry into both indexes and clears the loaded lists.
 * setUnmapping adds or replaces one entry in both indexes the same way. Each lookup reads one
 * index, and clear empties the Unmapping objects and both indexes before setting the fields to
 * null.
 */
package com.braronor.mapper.service;

import com.braronor.cache.CacheHandler;
import com.braronor.cache.IOCacheException;
import com.braronor.mapper.model.MapType;
import com.braronor.mapper.model.Unmapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class MemoryUnmappingHolder extends AbstractMappingHolder implements UnmappingHolder {
	
	/**
	 * Key example: type "T", resource 5, map id "x" gives "T;5;x"; a later entry with the same key
	 * replaces the earlier one.
	 */
	private ConcurrentMap<String, Unmapping> unmappings = new ConcurrentHashMap<>();
	private ConcurrentMap<String, ConcurrentMap<Long, ConcurrentMap<String, Unmapping>>> typeUnmapping = new ConcurrentHashMap<>();
	
	public MemoryUnmappingHolder(MappingRestService restService, CacheHandler cache) {
		super(restService, cache);
	}
	
	/**
	 * Hands out the live map, not a copy.
	 */
	public ConcurrentMap<String, Unmapping> getUnmappings() {
		return unmappings;
	}
	
	public ConcurrentMap<String, ConcurrentMap<Long, ConcurrentMap<String, Unmapping>>> getTypeUnmapping() {
		return typeUnmapping;
	}
	
	@Override
	public void fillUnmapping() {
		Map<String, List<Unmapping>> allUnmapping = getUnmapping();
		for (Map.Entry<String, List<Unmapping>> entry : allUnmapping.entrySet()) {
			// Each type gets a fresh nested map, replacing whatever it held before.
			ConcurrentMap<Long, ConcurrentMap<String, Unmapping>> resourceUnmappings = new ConcurrentHashMap<>();
			typeUnmapping.put(entry.getKey(), resourceUnmappings);
			if (entry.getValue() != null) {
				for (Unmapping unmapping : entry.getValue()) {
					setResourceUnmapping(resourceUnmappings, unmapping);
					// The key must be built exactly as in getUnmapping and setUnmapping, or
					// lookups miss.
					unmappings.put(String.join(";", entry.getKey(),
							String.valueOf(unmapping.getResourceId()),
							unmapping.getResourceMapId()), unmapping);
				}
				// The loaded list is emptied once indexed.
				entry.getValue().clear();
			}
		}
		allUnmapping.clear();
	}
	
	/**
	 * Types come from the REST service or, when it returns null, the MapType enum names. Each pass
	 * loads only missing types, pauses 5 seconds per failure, and repeats for as long as any load
	 * fails.
	 */
	private Map<String, List<Unmapping>> getUnmapping() {
		Map<String, List<Unmapping>> typeUnmapping = new HashMap<>();
		boolean cacheError = false;
		List<String> mapTypes = restService.getMapTypes();
		if (mapTypes == null) {
			mapTypes = Arrays.asList(MapType.values()).stream().map(v -> v.name()).collect(Collectors.toList());
		}
		do {
			cacheError = false;
			for (String mapType : mapTypes) {
				if (!typeUnmapping.containsKey(mapType)) {
					try {
						typeUnmapping.put(mapType, getCachedUnmapping(mapType));
					} catch (IOCacheException e) {
						cacheError = true;
						try {
							TimeUnit.MILLISECONDS.sleep(5000);
						} catch (InterruptedException e1) {
						}
					}
				}
			}
		} while (cacheError);
		return typeUnmapping;
	}
	
	@SuppressWarnings("unchecked")
	private List<Unmapping> getCachedUnmapping(String mapType) throws IOCacheException {
		// The cached value is cast to a list of Unmapping without checking its element type.
		return (List<Unmapping>) getCached(MappingService.getUnmappingKey(mapType), new UnmappingUpdateTask(mapType));
	}
	
	private void setResourceUnmapping(ConcurrentMap<Long, ConcurrentMap<String, Unmapping>> resourceUnmappings, Unmapping unmapping) {
		ConcurrentMap<String, Unmapping> resourceUnmapping = resourceUnmappings.computeIfAbsent(unmapping.getResourceId(), id -> new ConcurrentHashMap<>());
		// A later unmapping with the same resource map id replaces the earlier one.
		resourceUnmapping.put(unmapping.getResourceMapId(), unmapping);
	}
	
	@Override
	public void clear() {
		if (unmappings != null) {
			// The Unmapping objects themselves are cleared, so references held elsewhere are
			// emptied as well.
			unmappings.values().forEach( u -> u.clear());
			unmappings.clear();
			unmappings = null;
		}
		if (typeUnmapping != null) {
			typeUnmapping.values().forEach( l -> {
				l.values().forEach(ul -> {
					ul.values().forEach(u -> u.clear());
					ul.clear();
				});
				l.clear();
			});
			typeUnmapping = null;
		}
	}

	@Override
	public List<Unmapping> getResourceUnmapping(String type, long resourceId) {
		ConcurrentMap<Long, ConcurrentMap<String, Unmapping>> resourcesUnmapping = typeUnmapping.get(type);
		if (resourcesUnmapping != null) {
			ConcurrentMap<String, Unmapping> resourceUnmapping = resourcesUnmapping.get(resourceId);
			if (resourceUnmapping != null) {
				// Returns a new list of the resource's unmappings in no fixed order, or null when
				// the type or resource is unknown.
				return new ArrayList<>(resourceUnmapping.values());
			}
		}
		return null;
	}
	
	@Override
	public Unmapping getUnmapping(String type, long resourceId, String resourceMapId) {
		return unmappings.get(String.join(";", type, String.valueOf(resourceId), resourceMapId));
	}

	@Override
	public void setUnmapping(String mapType, Unmapping unmapping) {
		String id = String.join(";", mapType, String.valueOf(unmapping.getResourceId()), unmapping.getResourceMapId());
		unmappings.put(id, unmapping);
		// Creates the type's nested map if missing, instead of replacing it as fillUnmapping does.
		setResourceUnmapping(typeUnmapping.computeIfAbsent(mapType, t -> new ConcurrentHashMap<>()), unmapping);
	}
	
}
