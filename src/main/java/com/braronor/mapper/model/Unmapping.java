/*
 * Resource object that has no mapping yet. It adds a map type and a string property map to the
 * fields inherited from ResourceMap, is read from JSON with unknown fields ignored, and can be
 * reset with clear().
 */
package com.braronor.mapper.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * Модель объекта ресурса, для которого ещё нет маппинга
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Unmapping extends ResourceMap {

	private static final long serialVersionUID = -6603178520497395630L;

	private MapType type;

	private Map<String, String> properties;

	public MapType getType() {
		return type;
	}

	public void setType(MapType type) {
		this.type = type;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	/**
	 * The parent fields are reset first. The property map is then emptied in place, so a map
	 * passed to setProperties must be mutable.
	 */
	@Override
	public void clear() {
		super.clear();
		type = null;
		if (properties != null) {
			properties.clear();
			properties = null;
		}
	}

}
