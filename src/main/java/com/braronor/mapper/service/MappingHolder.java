/*
 * Declares what a mapping store must answer: parent and child mapping ids, mapping ids by type,
 * resource and resource object id, the object ids of a mapping in a resource, and mappings fetched
 * for a Lang. It also declares calls that change resource mappings, add a mapping, load everything
 * via fillMapping, and clear.
 */
package com.braronor.mapper.service;

import com.braronor.mapper.model.Mapping;
import com.braronor.model.Lang;

import java.util.List;
import java.util.Set;

/**
 * Интерфейс класса хранящего данные по маппингам
 *
 */
public interface MappingHolder {

	Set<Long> getChildren(long parentId);

	Long getParent(long childId);

	Set<Long> getMappingIds(String mapType, long resourceId, String resourceMapId);

	Set<Long> getMappingIds(String mapType, long resourceId);
	
	Set<String> getObjectIds(long mappingId, long resourceId); 

	Set<Long> getMappingIds(String mapType);

	List<Mapping> getMappings(Set<Long> mappingIds, Lang lang);

	void removeResourceMapping(String mapType, long mappingId, long resourceId, String resourceMapId);

	void setResourceMapping(String mapType, long mappingId, long resourceId, String resourceMapId);

	void setMapping(String mapType, Mapping mapping);

	void fillMapping();

	void clear();

}
