/*
 * Keeps every mapping of every map type in memory as separate indexes keyed by mapping id, plus a
 * reverse index per type, and answers lookups from them. fillMapping loads each type's list
 * through the cache, retrying until all types arrive, and feeds each Mapping through setMapping,
 * which writes its resource links, language attributes, properties and parent link. The loaded
 * lists and Mapping objects are then cleared, so only the indexes hold the data. The single-entry
 * set and remove methods patch the same indexes, creating missing containers on demand. Several
 * lookups hand out the stored sets themselves rather than copies.
 */
package com.braronor.mapper.service;

import com.braronor.cache.CacheHandler;
import com.braronor.cache.IOCacheException;
import com.braronor.mapper.model.MapLang;
import com.braronor.mapper.model.MapType;
import com.braronor.mapper.model.Mapping;
import com.braronor.mapper.model.ResourceMap;
import com.braronor.model.Lang;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class MemoryMappingHolder extends AbstractMappingHolder implements MappingHolder {

	/**
	 * Forward index: mapping id, then resource id, then the set of that resource's object ids
	 * linked to the mapping.
	 */
	private ConcurrentMap<Long, ConcurrentMap<Long, Set<String>>> objectMapping = new ConcurrentHashMap<>();
	/**
	 * Mapping id, then language, then that language's attribute map; an entry exists only for
	 * mappings loaded with a non-null language list.
	 */
	private ConcurrentMap<Long, ConcurrentMap<Lang, ConcurrentMap<String, String>>> langMapping = new ConcurrentHashMap<>();
	/**
	 * Mapping id to a copy of its property map.
	 */
	private ConcurrentMap<Long, ConcurrentMap<String, String>> properties = new ConcurrentHashMap<>();
	/**
	 * Reverse of objectMapping, split by map type: type, then resource id, then object id, then
	 * mapping ids. For example, mapping 7 linking object "a" of resource 3 under type T gives
	 * objectMapping {7:{3:{"a"}}} and here {T:{3:{"a":{7}}}}.
	 */
	private ConcurrentMap<String, ConcurrentMap<Long, ConcurrentMap<String, Set<Long>>>> mapping = new ConcurrentHashMap<>();
	/**
	 * Filled only by the bulk fillMapping(type, list); the single-entry setters do not add ids
	 * here.
	 */
	private ConcurrentMap<String, Set<Long>> typeMappingIds = new ConcurrentHashMap<>(); // мапинг id мапинга для примерной локализации мапинга, проверки наличия в нем
	/**
	 * Child mapping id to parent id; written together with children in setChildMapping.
	 */
	private ConcurrentMap<Long, Long> parents = new ConcurrentHashMap<>();
	private ConcurrentMap<Long, Set<Long>> children = new ConcurrentHashMap<>();
	
	public MemoryMappingHolder(MappingRestService restService, CacheHandler cache) {
		super(restService, cache);
	}

	@Override
	public void fillMapping() {
		Map<String, List<Mapping>> typeMapping = getAllMapping();
		for (Map.Entry<String, List<Mapping>> entry : typeMapping.entrySet()) {
			fillMapping(entry.getKey(), entry.getValue());
			// The source lists are emptied once indexed, so the data lives only in the maps.
			if (entry.getValue() != null) {
				entry.getValue().clear();
			}
		}
		typeMapping.clear();
	}
	
	/**
	 * The type's id set and reverse index are replaced with fresh containers before filling, so
	 * refilling a type drops its earlier reverse entries; a null list leaves the type present but
	 * empty.
	 */
	public void fillMapping(String mapType, List<Mapping> mappings) {
		Set<Long> mappingIds = new HashSet<>(mappings != null ? mappings.size() : 10);
		typeMappingIds.put(mapType, mappingIds);
		ConcurrentMap<Long, ConcurrentMap<String, Set<Long>>> typedMapping = new ConcurrentHashMap<>();
		mapping.put(mapType, typedMapping);
		if (mappings != null) {
			for (Mapping map : mappings) {
				mappingIds.add(map.getId());
				setMapping(map, typedMapping);
				// The Mapping is emptied after its data is copied into the indexes, so the caller
				// must not read it afterwards.
				map.clear();
			}
		}
	}
	
	/**
	 * Type names come from the REST service, falling back to the MapType enum names when it
	 * returns null. Each pass loads only types still missing; each failed type costs a 5-second
	 * pause, and the loop repeats for as long as any load fails.
	 */
	private Map<String, List<Mapping>> getAllMapping() {
		Map<String, List<Mapping>> typeMapping = new HashMap<>();
		boolean cacheError = false;
		List<String> mapTypes = restService.getMapTypes();
		if (mapTypes == null) {
			mapTypes = Arrays.asList(MapType.values()).stream().map(v -> v.name()).collect(Collectors.toList());
		}
		do {
			cacheError = false;
			for (String mapType : mapTypes) {
				if (!typeMapping.containsKey(mapType)) {
					try {
						typeMapping.put(mapType, getCachedMapping(mapType));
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
		return typeMapping;
	}

	@SuppressWarnings("unchecked")
	private List<Mapping> getCachedMapping(String mapType) throws IOCacheException {
		// The cached value is cast to a list of Mapping without checking its element type.
		return (List<Mapping>) getCached(MappingService.getMappingKey(mapType), new MappingUpdateTask(mapType));
	}
	
	/**
	 * Bulk-load path: installs a fresh resources map for the id, replacing any earlier one,
	 * whereas createResources merges into an existing map.
	 */
	private void setMapping(Mapping mapping, ConcurrentMap<Long, ConcurrentMap<String, Set<Long>>> typedMapping) {
		ConcurrentMap<Long, Set<String>> resources = new ConcurrentHashMap<>();
		objectMapping.put(mapping.getId(), resources);
		setMapping(mapping, resources, typedMapping);
	}
	
	@Override
	public void setMapping(String mapType, Mapping mappingData) {
		// Single-update path: resource links merge into existing containers, so links already held
		// stay; language and property maps for the id are replaced when the Mapping carries them.
		setMapping(mappingData, createResources(mappingData.getId()), createTypedMapping(mapType));
	}
	
	/**
	 * Writes resources, languages, properties and parent link in turn; each step reads only the
	 * Mapping, so none depends on another.
	 */
	private void setMapping(Mapping mapping, 
			ConcurrentMap<Long, Set<String>> resources,
			ConcurrentMap<Long, ConcurrentMap<String, Set<Long>>> typedMapping) {
		setResourceMapping(mapping, resources, typedMapping);
		setLangMapping(mapping);
		setPropertiesMapping(mapping);
		setChildMapping(mapping);
	}
	
	private void setResourceMapping(Mapping mapping,
			ConcurrentMap<Long, Set<String>> resources,
			ConcurrentMap<Long, ConcurrentMap<String, Set<Long>>> typedMapping) {
		if (mapping.getResourceMaps() != null) {
			for (ResourceMap rMap : mapping.getResourceMaps()) {
				setResourceMapping(mapping.getId(), rMap, resources, typedMapping);
			}
		}
	}
	
	@Override
	public void setResourceMapping(String mapType, long mappingId,
			long resourceId, String resourceObjectId) {
			// Adds one link in both directions; repeating it changes nothing, since both ends are
			// sets.
			setResourceMapping(mappingId, 
						new ResourceMap(resourceId, resourceObjectId), 
						createResources(mappingId), 
						createTypedMapping(mapType));
	}

	private void setResourceMapping(Long mappingId, ResourceMap rMap,
			ConcurrentMap<Long, Set<String>> resources,
			ConcurrentMap<Long, ConcurrentMap<String, Set<Long>>> typedMapping) {
		setResourceIds(rMap, resources);
		setResourceMappingIds(mappingId, rMap, typedMapping);		
	}
	
	private void setResourceIds(ResourceMap rMap, ConcurrentMap<Long, Set<String>> resources) {
		// CopyOnWriteArraySet lets readers iterate a handed-out set while writers add to it.
		Set<String> ids = resources.computeIfAbsent(rMap.getResourceId(), id -> new CopyOnWriteArraySet<>());
		ids.add(rMap.getResourceMapId());
	}
	
	private void setResourceMappingIds(Long mappingId, ResourceMap rMap, ConcurrentMap<Long, ConcurrentMap<String, Set<Long>>> typedMapping) {
		ConcurrentMap<String, Set<Long>> resourceMapping = getResourceMapping(rMap, typedMapping);
		Set<Long> resourceMappingIds = resourceMapping.computeIfAbsent(rMap.getResourceMapId(), id -> new CopyOnWriteArraySet<>());
		resourceMappingIds.add(mappingId);
	}
	
	private ConcurrentMap<String, Set<Long>> getResourceMapping(ResourceMap rMap, ConcurrentMap<Long, ConcurrentMap<String, Set<Long>>> typedMapping) {
		return typedMapping.computeIfAbsent(rMap.getResourceId(), id -> new ConcurrentHashMap<>());
	}
	
	/**
	 * A non-null language list replaces the whole language map for the id; entries whose value is
	 * null are skipped, so such a language has no key.
	 */
	private void setLangMapping(Mapping mapping) {
		if (mapping.getLangs() != null) {
			ConcurrentMap<Lang, ConcurrentMap<String, String>> langs = new ConcurrentHashMap<>();
			langMapping.put(mapping.getId(), langs);
			for (MapLang lMap : mapping.getLangs()) {
				if (lMap.getValue() != null) {
					langs.put(lMap.getLang(), new ConcurrentHashMap<>(lMap.getValue()));
				}
			}
		}
	}
	
	private void setPropertiesMapping(Mapping mapping) {
		if (mapping.getProperties() != null
				&& mapping.getProperties().getValue() != null) {
			// When the Mapping has no properties, any properties already stored for the id are
			// kept.
			properties.put(mapping.getId(), new ConcurrentHashMap<>(mapping.getProperties().getValue()));
		}
	}
	
	private void setChildMapping(Mapping mapping) {
		if (mapping.getParentId() != null) {
			parents.put(mapping.getId(), mapping.getParentId());
			// The parent id gets a children set even if that parent mapping itself was never
			// loaded.
			children.computeIfAbsent(mapping.getParentId(), id -> new CopyOnWriteArraySet<>()).add(mapping.getId());
		}
	}
	
	@Override
	public void removeResourceMapping(String mapType, long mappingId, long resourceId,
			String resourceObjectId) {
		// createResources and createTypedMapping create empty containers when missing, so removing
		// from an unknown mapping or type leaves an empty entry rather than failing; emptied sets
		// also stay in place.
		ConcurrentMap<Long, Set<String>> resources = createResources(mappingId);
		Set<String> ids = resources.get(resourceId);
		if (ids != null) {
			ids.remove(resourceObjectId);
		}
		ConcurrentMap<Long, ConcurrentMap<String, Set<Long>>> typedMapping = createTypedMapping(mapType);
		ConcurrentMap<String, Set<Long>> resourceMapping = typedMapping.get(resourceId);
		if (resourceMapping != null) {
			Set<Long> resourceMappingIds = resourceMapping.get(resourceObjectId);
			if (resourceMappingIds != null) {
				resourceMappingIds.remove(mappingId);
			}
		}	
	}
	
	private ConcurrentMap<Long, Set<String>> createResources(long mapId) {
		return objectMapping.computeIfAbsent(mapId, id -> new ConcurrentHashMap<>());
	}

	/**
	 * The type's index, created if the load did not fill it.
	 */
	private ConcurrentMap<Long, ConcurrentMap<String, Set<Long>>> createTypedMapping(String mapType) {
		return mapping.computeIfAbsent(mapType, t -> new ConcurrentHashMap<>());
	}

	@Override
	public void clear() {
		// Each nested container is emptied before its field is set to null, so clear must be the
		// last call on the holder. Because lookups hand out the stored sets, this also empties
		// sets callers still hold.
		if (objectMapping != null) {
			objectMapping.values().forEach( l -> {
				l.values().forEach( s -> s.clear());
				l.clear();
			});
			objectMapping = null;
		}
		if (langMapping != null) {
			langMapping.values().forEach( l -> {
				l.values().forEach( m -> m.clear());
				l.clear();
			});
			langMapping = null;
		}
		if (properties != null) {
			properties.values().forEach( l -> {
				l.clear();
			});
			properties = null;
		}
		if (mapping != null) {
			mapping.values().forEach( l -> {
				l.values().forEach( m -> {
					m.values().forEach( s -> s.clear());
					m.clear();
				});
				l.clear();
			});
			mapping = null;
		}
		if (typeMappingIds != null) {
			typeMappingIds.values().forEach( l -> l.clear());
			typeMappingIds = null;
		}
		if (parents != null) {
			parents.clear();
			parents = null;
		}
		if (children != null) {
			children.values().forEach( l -> l.clear());
			children = null;
		}
	}
	
	@Override
	public Set<Long> getChildren(long parentId) {
		// Returns the live children set, or null when the id has no children.
		return children.get(parentId);
	}

	@Override
	public Long getParent(long childId) {
		return parents.get(childId);
	}

	@Override
	public Set<Long> getMappingIds(String mapType, long resourceId, String objectId) {
		// Returns the live set of mapping ids, or null when the type, resource or object is
		// unknown.
		ConcurrentMap<Long, ConcurrentMap<String, Set<Long>>> typeMapping = mapping.get(mapType);
		if (typeMapping != null) {
			ConcurrentMap<String, Set<Long>> resourceMapping = typeMapping.get(resourceId);
			if (resourceMapping != null) {
				return resourceMapping.get(objectId);
			}
		}
		return null;
	}

	@Override
	public Set<String> getObjectIds(long mappingId, long resourceId) {
		// Returns the live set of object ids, or null when the mapping or resource is unknown.
		ConcurrentMap<Long, Set<String>> resourceObjects = objectMapping.get(mappingId);
		if (resourceObjects != null) {
			return resourceObjects.get(resourceId);
		}
		return null;
	}
	
	@Override
	public Set<Long> getMappingIds(String mapType) {
		return typeMappingIds.get(mapType);
	}

	@Override
	public List<Mapping> getMappings(Set<Long> mappingIds, Lang lang) {
		// Builds one new Mapping per id; an id with no stored data still yields a Mapping carrying
		// just that id.
		return mappingIds.stream().map(id -> createMappingWithLang(id, lang))
				.collect(Collectors.toList());
	}

	private Mapping createMappingWithLang(Long mappingId, Lang lang) {
		Mapping mapping = new Mapping();
		mapping.setId(mappingId);
		mapping.setParentId(getParent(mapping.getId()));
		// Without a language, every language's attributes are attached; with one, only that
		// language's map, which may be null.
		if (lang == null) {
			mapping.setLangAttributes(langMapping.get(mappingId));
		} else {
			// mappings loaded without langs have no entry here
			ConcurrentMap<Lang, ConcurrentMap<String, String>> langs = langMapping.get(mappingId);
			if (langs != null) {
				mapping.setAttributes(langs.get(lang));
			}
		}
		addMappingProperties(mapping);
		return mapping;
	}
	
	private void addMappingProperties(Mapping mapping) {
		// Example: attributes {name:"A", code:"x"} and properties {code:"y"} give {name:"A",
		// code:"y"}.
		if (properties.containsKey(mapping.getId())) {
			if (mapping.getAttributes() != null) {
				// Properties overwrite attributes that have the same key, in a copy: the language
				// map is the stored one.
				ConcurrentMap<String, String> attributes = new ConcurrentHashMap<>(mapping.getAttributes());
				attributes.putAll(properties.get(mapping.getId()));
				mapping.setAttributes(attributes);
			} else {
				// With no language attributes, the stored properties map itself is attached, not a
				// copy.
				mapping.setAttributes(properties.get(mapping.getId()));
			}			
		}
	}

	@Override
	public Set<Long> getMappingIds(String mapType, long resourceId) {
		ConcurrentMap<Long, ConcurrentMap<String, Set<Long>>> typeMapping = mapping.get(mapType);
		if (typeMapping != null) {
			ConcurrentMap<String, Set<Long>> resourceMapping = typeMapping.get(resourceId);
			if (resourceMapping != null) {
				// Unions the mapping ids of all the resource's objects into a new set: {"a":{1,2},
				// "b":{2,3}} gives {1,2,3}.
				return resourceMapping.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
			}
		}
		return null;
	}
	
}
