/*
 * Caches mapping data from MappingRestService in Redis: parent and children links, index sets that
 * link map types, resources and object ids, and serialized Mapping objects. Each read tries Redis
 * first. On a miss it locks on the interned key string and reads again, so that within this JVM
 * only one thread per key calls the service, and then it stores the service reply. Absent values
 * are cached as the string "null", so a cached absence returns null without a service call, while
 * a missing key signals a miss through IOCacheException. Batches larger than 1000 mappings are
 * loaded in chunks on a shared pool of five threads.
 */
package com.braronor.mapper.service;

import com.braronor.cache.IOCacheException;
import com.braronor.concurrent.BasePoolType;
import com.braronor.concurrent.ThreadPoolStore;
import com.braronor.mapper.model.MapLang;
import com.braronor.mapper.model.Mapping;
import com.braronor.mapper.model.ResourceMap;
import com.braronor.model.Lang;
import com.braronor.util.StringUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

public class RedisMappingHolder implements MappingHolder {
	
	private static BasePoolType pool = new LoadPoolType();	
	
	private MappingRestService restService;
	
	private RedisTemplate redisTemplate;

	public RedisMappingHolder(MappingRestService restService, RedisTemplate redisTemplate) {
		super();
		this.restService = restService;
		this.redisTemplate = redisTemplate;
	}
	
	/**
	 * Reads the "parent.<id>" set. A set holding only the marker returns null, and on a miss the
	 * service reply is cached, with an empty or null reply stored as the marker.
	 */
	@Override
	public Set<Long> getChildren(long parentId) {
		try {
			return getMembersFromRedisAsLong(getParentKey(parentId));
		} catch (IOCacheException e) {
			// Interned strings are one object per distinct value, so threads that miss the same
			// key block on one lock, and the reread below returns what the first thread stored
			// instead of calling the service again.
			synchronized (getParentKey(parentId).intern()) {
				try {
					return getMembersFromRedisAsLong(getParentKey(parentId));
				} catch (IOCacheException e1) {
					Set<Long> children = restService.getChildren(parentId);
					setMembersToRedisAsLong(getParentKey(parentId), children);
					return children;
				}
			}
		}
	}
	
	private String getParentKey(long parentId) {
		return "parent." + parentId;
	}
	
	private Set<Long> getMembersFromRedisAsLong(String key) throws IOCacheException {
		Set<String> members = getMembersFromRedisAsString(key);
		if (members == null
				|| members.isEmpty()) {
			return null;
		}
		return members.stream().map(Long::parseLong).collect(Collectors.toSet());
	}
	
	/**
	 * A missing key comes back as null or an empty set and is reported as a miss by throwing,
	 * while a key holding only the marker is a cached empty result and yields null. Removing the
	 * marker also handles sets that later got real members, e.g. {"null","7"} reads as {"7"}.
	 */
	public Set<String> getMembersFromRedisAsString(String key) throws IOCacheException {
		Set<String> members = redisTemplate.members(key);
		if (members == null
				|| members.isEmpty()) {
			throw new IOCacheException();
		}
		// "null" - маркер пустого множества в кэше
		members.remove("null");
		if (members.isEmpty()) {
			return null;
		}
		return members;
	}
	
	private void setMembersToRedisAsLong(String key, Set<Long> members) {
		Set<String> strMembers = null;
		if (members != null) {
			strMembers = members.stream().map(String::valueOf).collect(Collectors.toSet());
		}
		setStringMembersToRedis(key, strMembers);
	}
	
	/**
	 * redisTemplate.add adds to any set already under the key rather than replacing it. A null or
	 * empty set is stored as the single marker so the next read sees a cached empty result, not a
	 * miss. A failed write is ignored, so the next read misses and asks the service again.
	 */
	public void setStringMembersToRedis(String key, Set<String> members) {
		if (members == null
				|| members.isEmpty()) {
			members = Collections.singleton("null");
		}
		try {
			redisTemplate.add(key, members.toArray(new String[members.size()]));
		} catch (IOCacheException e) {
			
		}
	}
	
	/**
	 * Same read, lock, reread and load sequence as getChildren, on the single value under
	 * "child.<id>".
	 */
	@Override
	public Long getParent(long childId) {
		try {
			return getParentFromRedis(childId);
		} catch (IOCacheException e) {
			synchronized (getChildKey(childId).intern()) {
				try {
					return getParentFromRedis(childId);
				} catch (IOCacheException ex) {
					Long parentId = restService.getParent(childId);
					setParentToRedis(childId, parentId);
					return parentId;
				}
			}
		}
	}
	
	private String getChildKey(long childId) {
		return "child." + childId;
	}
	
	private Long getParentFromRedis(long childId) throws IOCacheException {
		String parent = getFromRedis(getChildKey(childId));
		if (parent == null) {
			return null;
		}
		return Long.parseLong(parent);
	}
	
	/**
	 * A null or empty value counts as a miss and throws; the marker means a cached absent value
	 * and yields null.
	 */
	public String getFromRedis(String key) throws IOCacheException {
		String value = redisTemplate.get(key);
		if (value == null
				|| value.isEmpty()) {
			throw new IOCacheException();
		}
		if ("null".equals(value)) {
			return null;
		}
		return value;
	}
	
	/**
	 * String.valueOf on a null Long gives "null", so a child without a parent is stored as the
	 * marker.
	 */
	private void setParentToRedis(long childId, Long parentId) {
		setToRedis(getChildKey(childId), String.valueOf(parentId));
	}
	
	public void setToRedis(String key, String value) {
		if (value == null) {
			value = "null";
		}
		try {
			redisTemplate.set(key, value);
		} catch (IOCacheException e) {
			
		}
	}
	
	/**
	 * Key is "<mapType>_<resourceId>_<objectId>", e.g. ("T", 5, "abc") uses "T_5_abc".
	 */
	@Override
	public Set<Long> getMappingIds(String mapType, long resourceId, String objectId) {
		String key = getMembersKey(mapType, resourceId, objectId);
		try {
			return getMembersFromRedisAsLong(key);
		} catch (IOCacheException e) {
			synchronized (key.intern()) {
				try {
					return getMembersFromRedisAsLong(key);
				} catch (IOCacheException ex) {
					Set<Long> ids = restService.getMappingIds(mapType, resourceId, objectId);
					setMembersToRedisAsLong(key, ids);
					return ids;
				}
			}
		}
	}
	
	public String getMembersKey(String mapType, long resourceId, String objectId) {
		return mapType + "_" + resourceId + "_" + objectId;
	}
	
	@Override
	public Set<Long> getMappingIds(String mapType, long resourceId) {
		String key = getMembersKey(mapType, resourceId);
		try {
			return getMembersFromRedisAsLong(key);
		} catch (IOCacheException e) {
			synchronized (key.intern()) {
				try {
					return getMembersFromRedisAsLong(key);
				} catch (IOCacheException ex) {
					Set<Long> ids = restService.getMappingIds(mapType, resourceId);
					setMembersToRedisAsLong(key, ids);
					return ids;
				}
			}
		}
	}
	
	public String getMembersKey(String mapType, long resourceId) {
		return mapType + "_" + resourceId;
	}
	
	/**
	 * Object ids are kept as strings under "<mappingId>_<resourceId>", e.g. mapping 12 in resource
	 * 5 uses "12_5".
	 */
	@Override
	public Set<String> getObjectIds(long mappingId, long resourceId) {
		String key = getMembersKey(mappingId, resourceId);
		try {
			return getMembersFromRedisAsString(key);
		} catch (IOCacheException e) {
			synchronized (key.intern()) {
				try {
					return getMembersFromRedisAsString(key);
				} catch (IOCacheException ex) {
					Set<String> ids = restService.getObjectIds(mappingId, resourceId);
					setStringMembersToRedis(key, ids);
					return ids;
				}
			}
		}
	}
	
	private String getMembersKey(long mappingId, long resourceId) {
		return mappingId + "_" + resourceId;
	}

	/**
	 * The bare map type is itself the Redis key.
	 */
	@Override
	public Set<Long> getMappingIds(String mapType) {
		try {
			return getMembersFromRedisAsLong(mapType);
		} catch (IOCacheException e) {
			synchronized (mapType.intern()) {
				try {
					return getMembersFromRedisAsLong(mapType);
				} catch (IOCacheException ex) {
					Set<Long> ids = restService.getMappingIds(mapType);
					setMembersToRedisAsLong(mapType, ids);
					return ids;
				}
			}
		}
	}

	@Override
	public List<Mapping> getMappings(Set<Long> mappingIds, Lang lang) {
		if (mappingIds.size() <= 1000) {
			return getMappingsPart(mappingIds, lang);
		}
		return getMappingsParts(mappingIds, lang);
	}

	private List<Mapping> getMappingsPart(Set<Long> mappingIds, Lang lang) {
		// Arrays.copyOfRange pads the last chunk with nulls, e.g. 2500 ids give a third chunk of
		// 500 ids and 500 nulls, which are dropped here from the passed set itself.
		mappingIds.removeIf(id -> id == null);
		List<Mapping> result = new LinkedList<>();
		if (mappingIds.isEmpty()) {
			return result;
		}
		List<String> emptyKeys = new LinkedList<>();
		List<String> keys = mappingIds.stream().map(String::valueOf).collect(Collectors.toList());
		try {
			// The loop assumes values line up with keys by index, so a null at position i means
			// keys[i] is not cached.
			List<String> values = redisTemplate.get(keys);
			for (int i = 0; i < values.size(); i++) {
				if (values.get(i) == null) {
					emptyKeys.add(keys.get(i));
				}
			}
			values.removeIf(v -> v == null || "null".equals(v));
			if (emptyKeys.isEmpty()) {
				result.addAll(stringsToMappings(values));
			} else {
				result.addAll(stringsToMappings(values));
				List<Mapping> mappings = loadAndSave(emptyKeys);
				if (mappings != null) {
					result.addAll(mappings);
				}
			}
		} catch (IOCacheException e) {
			// If the multi-get itself fails, every id is loaded from the service.
			List<Mapping> mappings = loadAndSave(keys);
			if (mappings != null) {
				result.addAll(mappings);
			}
		}
		applyLang(result, lang);
		return result;
	}
	
	/**
	 * Copies the attributes for lang over the general attributes, overwriting shared names, then
	 * drops the language attributes, e.g. {A=1} with lang attributes {A=2, B=3} ends as {A=2,
	 * B=3}. A null lang changes nothing.
	 */
	private void applyLang(List<Mapping> result, Lang lang) {
		if (lang != null) {
			for (Mapping mapping : result) {
				if (mapping.getLangAttributes() != null
						&& mapping.getLangAttributes().containsKey(lang)) {
					if (mapping.getAttributes() != null) {
						mapping.getAttributes().putAll(mapping.getLangAttributes().get(lang));
					} else {
						mapping.setAttributes(mapping.getLangAttributes().get(lang));
					}
				}
				mapping.setLangAttributes(null);
			}
		}
	}
	
	private List<Mapping> getMappingsParts(Set<Long> mappingIds, Lang lang) {
		Long[] ids = mappingIds.toArray(new Long[mappingIds.size()]);
		List<Callable<List<Mapping>>> callables = new LinkedList<>();
		for (int i = 0; i < ids.length;) {
			// i is read as the start before i += 1000 sets the end, so with i=0 it copies [0,1000)
			// and leaves i at 1000.
			Long[] range = Arrays.copyOfRange(ids, i, i += 1000);
			callables.add(() -> {
				return getMappingsPart(new HashSet<>(Arrays.asList(range)), lang);
			});
		}
		List<List<Mapping>> mappings = ThreadPoolStore.getResult(pool, callables);
		return mappings.stream().flatMap(Collection::stream).collect(Collectors.toList());
	}
	
	/**
	 * Entries that fail to deserialize become null and are filtered out, dropping just that
	 * mapping.
	 */
	private List<Mapping> stringsToMappings(List<String> values) {
		return values.stream().map(m -> stringToMapping(m)).filter(m -> m != null).collect(Collectors.toList());
	}

	/**
	 * Loads the ids from the service, rebuilds each reply with convertFromJson and writes them all
	 * in one multi-set keyed by id. Each requested id the service did not return gets the marker,
	 * e.g. keys ["1","2"] with only mapping 1 returned stores "2" as "null". Duplicate ids in the
	 * reply make Collectors.toMap throw IllegalStateException.
	 */
	private List<Mapping> loadAndSave(List<String> keys) {
		List<Mapping> mappings = restService.getMapping(keys.stream().map(Long::parseLong).collect(Collectors.toList()));
		if (mappings != null) {
			// конвертнем по полной
			mappings = mappings.stream().map(m -> convertFromJson(m)).collect(Collectors.toList());
			Map<String, String> map = mappings.stream().collect(Collectors.toMap(m -> String.valueOf(m.getId()), m -> mappingToString(m)));
			for (String key : keys) {
				if (!map.containsKey(key)) {
					map.put(key, "null");
				}
			}
			try {
				redisTemplate.set(map);
			} catch (IOCacheException e) {
				
			}
		}
		return mappings;
	}
	
	private String mappingToString(Mapping mapping) {
		try {
			return StringUtil.objectToBase64String(mapping);
		} catch (IOException e) {
			return "null";
		}
	}
	
	private Mapping stringToMapping(String mapping) {
		try {
			return (Mapping) StringUtil.base64StringToObject(mapping);
		} catch (IOException | ClassNotFoundException e) {
			return null;
		}
	}
	
	/**
	 * Carries over only the id, parent id, per-language attributes and properties, copied into
	 * concurrent maps; languages whose value map is null are skipped.
	 */
	private Mapping convertFromJson(Mapping mapping) {
		Mapping converted = new Mapping();
		converted.setId(mapping.getId());
		converted.setParentId(mapping.getParentId());
		ConcurrentMap<Lang, ConcurrentMap<String, String>> langs = new ConcurrentHashMap<>();
		for (MapLang lMap : mapping.getLangs()) {
			if (lMap.getValue() != null) {
				langs.put(lMap.getLang(), new ConcurrentHashMap<>(lMap.getValue()));
			}
		}
		converted.setLangAttributes(langs);
		if (mapping.getProperties() != null
				&& mapping.getProperties().getValue() != null) {
			converted.setAttributes(new ConcurrentHashMap<>(mapping.getProperties().getValue()));
		}
		return converted;
	}

	@Override
	public void removeResourceMapping(String mapType, long mappingId, long resourceId, String resourceObjectId) {
		removeKeyMember(getMembersKey(mapType, resourceId), String.valueOf(mappingId));
		removeKeyMember(getMembersKey(mappingId, resourceId), resourceObjectId);
		removeKeyMember(getMembersKey(mapType, resourceId, resourceObjectId), String.valueOf(mappingId));
	}
	
	public void removeKeyMember(String key, String member) {
		try {
			redisTemplate.rem(key, member);
		} catch (IOCacheException e) {
			
		}
	}

	/**
	 * Adds the link to the three index sets that the getMappingIds and getObjectIds lookups read;
	 * sets cached as empty keep their marker, which is removed on read.
	 */
	@Override
	public void setResourceMapping(String mapType, long mappingId, long resourceId, String resourceObjectId) {
		addKeyMember(getMembersKey(mapType, resourceId), String.valueOf(mappingId));
		addKeyMember(getMembersKey(mappingId, resourceId), resourceObjectId);
		addKeyMember(getMembersKey(mapType, resourceId, resourceObjectId), String.valueOf(mappingId));
	}
	
	public void addKeyMember(String key, String member) {
		try {
			redisTemplate.add(key, member);
		} catch (IOCacheException e) {
			
		}
	}

	/**
	 * Writes only index keys: the parent value, membership in the parent's children set, and the
	 * resource links; the serialized mapping itself is written only by loadAndSave.
	 */
	@Override
	public void setMapping(String mapType, Mapping mapping) {     
		setParentToRedis(mapping.getId(), mapping.getParentId());
		if (mapping.getParentId() != null) {
			addKeyMember(getParentKey(mapping.getParentId()), String.valueOf(mapping.getId()));
		}
		if (mapping.getResourceMaps() != null) {
			for (ResourceMap resourceMap : mapping.getResourceMaps()) {
				setResourceMapping(mapType, mapping.getId(), resourceMap.getResourceId(), resourceMap.getResourceMapId());
			}
		}
	}

	@Override
	public void fillMapping() {
		
	}

	@Override
	public void clear() {
		
	}
	
	/**
	 * Pool settings used for chunked loads: the name "MAPPER" and a size of five.
	 */
	private static class LoadPoolType implements BasePoolType {
		
		private String name = "MAPPER";
		private int size = 5;
		
		@Override
		public int getSize() {
			return size;
		}
		
		@Override
		public String name() {
			return name;
		}
		
	}

}
