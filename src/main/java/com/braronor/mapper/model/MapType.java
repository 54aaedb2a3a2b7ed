/*
 * Lists the eight mapping types as fixed enum constants.
 */
package com.braronor.mapper.model;

/**
 * Тип маппинга
 *
 */
public enum MapType {
	
	GEO, ORGANIZATION, VEHICLE, TARIFF,
	BUS, CARRIER, INSURANCE, TRIP
    
}
