/*
 * Caches Unmapping records in Redis through a RedisMappingHolder built on the same template, so it
 * reuses that holder's marker handling, miss detection and key scheme, with an "unmapping_"
 * prefix. Records are stored as base64-serialized strings, both as a set per type and resource and
 * as a single value per type, resource and object id. Reads follow the same steps: read, lock on
 * the interned key, read again, then load from the service.
 */
package com.braronor.mapper.service;

import com.braronor.cache.IOCacheException;
import com.braronor.mapper.model.Unmapping;
import com.braronor.util.StringUtil;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class RedisUnmappingHolder implements UnmappingHolder {
	
	private MappingRestService restService;
	
	private RedisMappingHolder mappingHolder;

	public RedisUnmappingHolder(MappingRestService restService, RedisTemplate redisTemplate) {
		super();
		this.restService = restService;
		mappingHolder = new RedisMappingHolder(restService, redisTemplate);
	}
	
	/**
	 * A cached empty set yields null. On a miss the service list is cached, with an empty or null
	 * list stored as the marker, and the service's own list is returned.
	 */
	@Override
	public List<Unmapping> getResourceUnmapping(String type, long resourceId) {
		String key = getMembersKey(type, resourceId);
		try {
			return convertToUnmapping(mappingHolder.getMembersFromRedisAsString(key));
		} catch (IOCacheException e) {
			synchronized (key.intern()) {
				try {
					return convertToUnmapping(mappingHolder.getMembersFromRedisAsString(key));
				} catch (IOCacheException ex) {
					List<Unmapping> unmappings = restService.getUnmapping(type, resourceId);
					mappingHolder.setStringMembersToRedis(key, convertToString(unmappings));
					return unmappings;
				}
			}
		}
	}
	
	private String getMembersKey(String mapType, long resourceId) {
		return "unmapping_" + mappingHolder.getMembersKey(mapType, resourceId);
	}
	
	/**
	 * Members that fail to deserialize are dropped instead of failing the whole list.
	 */
	private List<Unmapping> convertToUnmapping(Set<String> members) {
		if (members == null) {
			return null;
		}
		members.removeIf(s -> "null".equals(s));
		List<Unmapping> unmappings = members.stream().map(s -> convertToUnmapping(s)).collect(Collectors.toList());
		unmappings.removeIf(um -> um == null);
		return unmappings;
	}
	
	private Unmapping convertToUnmapping(String value) {
		if (value == null) {
			return null;
		}
		try {
			return (Unmapping) StringUtil.base64StringToObject(value);
		} catch (ClassNotFoundException | IOException e) {
			return null;
		}
	}
	
	/**
	 * Records that fail to serialize are left out; if none remain, the empty set is written as the
	 * marker.
	 */
	private Set<String> convertToString(List<Unmapping> unmappings) {
		if (unmappings == null) {
			return null;
		}
		Set<String> members = unmappings.stream().map(um -> convertToString(um)).collect(Collectors.toSet());
		members.removeIf(m -> m == null);
		return members;
	}
	
	private String convertToString(Unmapping unmapping) {
		try {
			return StringUtil.objectToBase64String(unmapping);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * A cached marker comes back from getFromRedis as null and so converts to null.
	 */
	@Override
	public Unmapping getUnmapping(String type, long resourceId, String resourceMapId) {
		String key = getMembersKey(type, resourceId, resourceMapId);
		try {
			return convertToUnmapping(mappingHolder.getFromRedis(key));
		} catch (IOCacheException e) {
			synchronized (key.intern()) {
				try {
					return convertToUnmapping(mappingHolder.getFromRedis(key));
				} catch (IOCacheException ex) {
					Unmapping unmapping = restService.getUnmapping(type, resourceId, resourceMapId);
					mappingHolder.setToRedis(key, convertToString(unmapping));
					return unmapping;
				}
			}
		}
	}
	
	private String getMembersKey(String mapType, long resourceId, String objectId) {
		return "unmapping_" + mappingHolder.getMembersKey(mapType, resourceId, objectId);
	}

	/**
	 * Writes the record to both places the readers use: as a member of the resource set and as the
	 * value under the object key.
	 */
	@Override
	public void setUnmapping(String mapType, Unmapping unmapping) {
		String value = convertToString(unmapping);
		mappingHolder.addKeyMember(getMembersKey(mapType, unmapping.getResourceId()), value);
		mappingHolder.setToRedis(getMembersKey(mapType, unmapping.getResourceId(), unmapping.getResourceMapId()), value);
	}

	@Override
	public void fillUnmapping() {
		
	}

	@Override
	public void clear() {
		
	}

}
