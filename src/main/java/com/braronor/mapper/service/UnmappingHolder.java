/*
 * Declares the cache operations for Unmapping records: a list per type and resource, one record
 * per object id, single writes, and bulk fill and clear.
 */
package com.braronor.mapper.service;

import com.braronor.mapper.model.Unmapping;

import java.util.List;

public interface UnmappingHolder {
	
	public List<Unmapping> getResourceUnmapping(String type, long resourceId);
	
	public Unmapping getUnmapping(String type, long resourceId, String resourceMapId);
	
	public void setUnmapping(String mapType, Unmapping map);
	
	public void fillUnmapping();
	
	public void clear();

}
