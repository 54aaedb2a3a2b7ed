package com.braronor.mapper.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Map;

/**
 * Модель объекта ресурса, для которого ещё нет маппинга
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Unmapping implements Serializable {

	private static final long serialVersionUID = -6603178520497395630L;

	@JsonProperty("resource_id")
	private Long resourceId;

	@JsonProperty("resource_map_id")
	private String resourceMapId;

	private MapType type;

	private Map<String, String> properties;

	public Long getResourceId() {
		return resourceId;
	}

	public void setResourceId(Long resourceId) {
		this.resourceId = resourceId;
	}

	public String getResourceMapId() {
		return resourceMapId;
	}

	public void setResourceMapId(String resourceMapId) {
		this.resourceMapId = resourceMapId;
	}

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

	public void clear() {
		resourceId = null;
		resourceMapId = null;
		type = null;
		if (properties != null) {
			properties.clear();
			properties = null;
		}
	}

}
