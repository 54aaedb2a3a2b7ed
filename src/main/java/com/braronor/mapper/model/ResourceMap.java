/*
 * Serializable pair linking a resource id to the identifier an object has in that resource, bound
 * from JSON as resource_id and resource_map_id.
 */
package com.braronor.mapper.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Модель идентификатора ресурса
 *
 */
public class ResourceMap implements Serializable {

	private static final long serialVersionUID = 656795293265521336L;

	@JsonProperty("resource_id")
	private Long resourceId;

	@JsonProperty("resource_map_id")
	private String resourceMapId;

	/**
	 * Lets Jackson create the object before it fills the annotated fields.
	 */
	public ResourceMap() {

	}

	public ResourceMap(Long resourceId, String resourceMapId) {
		super();
		this.resourceId = resourceId;
		this.resourceMapId = resourceMapId;
	}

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

	/**
	 * Nulls both ids; Mapping.clear calls this on each element of its set.
	 */
	public void clear() {
		resourceId = null;
		resourceMapId = null;
	}

}
