/*
 * Serializable Jackson model of one mapping record: its id and type string, a parent given both as
 * parent_id and as an object, the resource_map set tying it to object ids in each resource,
 * language entries, and plain and per-Lang attribute maps. Unknown JSON properties are ignored on
 * read. clear() tears the record down and also clears the nested ResourceMap and MapLang objects
 * it reaches.
 */
package com.braronor.mapper.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.braronor.model.Lang;

import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * Модель маппинга
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Mapping implements Serializable {
	
	private static final long serialVersionUID = -3136153433784881341L;
	
	private Long id;
	private String type;
	
	@JsonProperty("parent_id")
	private Long parentId;
	/**
	 * Held alongside parentId; the setters never sync the two, so either one may be set without
	 * the other.
	 */
	private Mapping parent;
	
	@JsonProperty("resource_map")
	private Set<ResourceMap> resourceMaps;
	private Set<MapLang> langs;
	
	private MapLang properties;
	
	private ConcurrentMap<String, String> attributes;
	private ConcurrentMap<Lang, ConcurrentMap<String, String>> langAttributes;
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public Mapping getParent() {
		return parent;
	}

	public void setParent(Mapping parent) {
		this.parent = parent;
	}

	public Set<ResourceMap> getResourceMaps() {
		return resourceMaps;
	}

	public void setResourceMaps(Set<ResourceMap> resourceMaps) {
		this.resourceMaps = resourceMaps;
	}

	public Set<MapLang> getLangs() {
		return langs;
	}

	public void setLangs(Set<MapLang> langs) {
		this.langs = langs;
	}

	public MapLang getProperties() {
		return properties;
	}

	public void setProperties(MapLang properties) {
		this.properties = properties;
	}

	public ConcurrentMap<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(ConcurrentMap<String, String> attributes) {
		this.attributes = attributes;
	}

	public ConcurrentMap<Lang, ConcurrentMap<String, String>> getLangAttributes() {
		return langAttributes;
	}

	public void setLangAttributes(ConcurrentMap<Lang, ConcurrentMap<String, String>> langAttributes) {
		this.langAttributes = langAttributes;
	}

	/**
	 * Sets id, parentId and type to null, clears and drops properties, and empties and drops the
	 * resource map set.
	 */
	public void clear() {
		id = null;
		parentId = null;
		type = null;
		if (properties != null) {
			properties.clear();
			properties = null;
		}
		if (resourceMaps != null) {
			// Each ResourceMap is cleared before the set is emptied, so any other holder of these
			// same ResourceMap objects also sees their ids as null.
			resourceMaps.forEach(r -> r.clear());
			resourceMaps.clear();
			resourceMaps = null;
		}
		if (langs != null) {
			// Each MapLang element is cleared in place.
			langs.forEach(l -> l.clear());
		}
	}

}
