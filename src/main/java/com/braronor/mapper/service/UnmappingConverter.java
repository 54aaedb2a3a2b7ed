/*
 * Flattens vehicles, organisations, localities and segments into Unmapping records, each holding
 * the object's id, a MapType and string properties with English names and addresses. Segment
 * conversions from a search or order response first deep-copy the segment. They then swap its
 * departure, arrival and carrier for full copies found by id in the response's lookup maps, and
 * flatten the enriched copy. Properties go into a plain HashMap, so a value the source lacks, such
 * as a null model, stays as an entry with a null value unless the code checks for null first.
 */
package com.braronor.mapper.service;

import com.braronor.mapper.model.MapType;
import com.braronor.mapper.model.Unmapping;
import com.braronor.model.Lang;
import com.braronor.model.Locality;
import com.braronor.model.Organisation;
import com.braronor.model.Segment;
import com.braronor.model.Vehicle;
import com.braronor.model.response.OrderResponse;
import com.braronor.model.response.TripSearchResponse;
import com.braronor.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.springframework.util.SerializationUtils;

public class UnmappingConverter {
	
	public static Unmapping createUnmappingVehicle(Vehicle original) {
		Unmapping unmapping = new Unmapping();
		unmapping.setResourceMapId(original.getId());
		unmapping.setType(MapType.VEHICLE);
		unmapping.setProperties(new HashMap<>());
		unmapping.getProperties().put("MODEL", original.getModel());
		if (original.getCapacity() != null) {
			unmapping.getProperties().put("CAPACITY", String.valueOf(original.getCapacity()));
		}
		return unmapping;
	}
	
	/**
	 * Phones and emails are joined with "; ", e.g. ["1", "2"] becomes "1; 2".
	 */
	public static Unmapping createUnmappingOrganisation(Organisation original) {
		Unmapping unmapping = new Unmapping();
		unmapping.setResourceMapId(original.getId());
		unmapping.setType(MapType.ORGANIZATION);
		unmapping.setProperties(new HashMap<>());
		unmapping.getProperties().put("NAME", original.getName(Lang.EN));
		unmapping.getProperties().put("ADDRESS", original.getAddress(Lang.EN));
		unmapping.getProperties().put("TRADEMARK", original.getTradeMark());
		if (original.getPhones() != null) {
			unmapping.getProperties().put("PHONE", String.join("; ", original.getPhones()));
		}
		if (original.getEmails() != null) {
			unmapping.getProperties().put("EMAIL", String.join("; ", original.getEmails()));
		}
		return unmapping;
	}
	
	public static Unmapping createUnmappingLocality(Locality original) {
		Unmapping unmapping = new Unmapping();
		unmapping.setResourceMapId(original.getId());
		unmapping.setType(MapType.GEO);
		unmapping.setProperties(new HashMap<>());
		setUnmappingLocalityProperties(original, "",  unmapping.getProperties());
		return unmapping;
	}
	
	/**
	 * Adds the locality's fields under the prefix, then recurses into the parent with "PARENT_"
	 * appended. A town in a region in a country thus yields NAME, PARENT_NAME and
	 * PARENT_PARENT_NAME, and a null latitude or longitude is left out.
	 */
	private static void setUnmappingLocalityProperties(Locality original, String prefix, Map<String, String> properties) {
		properties.put(prefix + "NAME", original.getName(Lang.EN));
		properties.put(prefix + "ADDRESS", original.getAddress(Lang.EN));
		properties.put(prefix + "DETAILS", original.getDetails());
		properties.put(prefix + "TIMEZONE", original.getTimezone());
		if (original.getLatitude() != null) {
			properties.put(prefix + "LATITUDE", String.valueOf(original.getLatitude()));
		}
		if (original.getLongitude() != null) {
			properties.put(prefix + "LONGITUDE", String.valueOf(original.getLongitude()));
		}
		if (original.getParent() != null) {
			setUnmappingLocalityProperties(original.getParent(), prefix + "PARENT_", properties);
		}
	}
	
	public static Unmapping createUnmappingSegment(TripSearchResponse searchResponse, Segment original) {
		return createUnmappingSegment(
				createSegmentWithFields(
						searchResponse.getLocalities(),
						searchResponse.getOrganisations(),
						original));
	}
	
	private static Segment createSegmentWithFields(Map<String, Locality> localities,
			Map<String, Organisation> organisations,
			Segment segment) {
		// Serializing and deserializing with Spring SerializationUtils makes a deep copy, so the
		// setters below change only the copy and never the caller's segment.
		segment = (Segment) SerializationUtils.deserialize(SerializationUtils.serialize(segment));
		if (localities != null) {
			if (segment.getDeparture() != null) {
				segment.setDeparture(createLocalityWithFields(localities, segment.getDeparture()));
			}
			if (segment.getArrival() != null) {
				segment.setArrival(createLocalityWithFields(localities, segment.getArrival()));
			}
		}
		if (organisations != null
				&& segment.getCarrier() != null) {
			segment.setCarrier(createOrganisationWithFields(organisations, segment.getCarrier()));
		}
		return segment;
	}
	
	/**
	 * When the id is in the lookup map, swaps the locality for a deep copy of the full entry,
	 * keeps the original id and resolves the copy's parent the same way up the chain. An unknown
	 * id leaves the locality as given.
	 */
	private static Locality createLocalityWithFields(Map<String, Locality> localities, Locality locality) {
		String id = locality.getId();
		if (localities.containsKey(id)) {
			locality = (Locality) SerializationUtils.deserialize(SerializationUtils.serialize(localities.get(id)));
			locality.setId(id);
			if (locality.getParent() != null) {
				locality.setParent(createLocalityWithFields(localities, locality.getParent()));
			}
		}
		return locality;
	}
	
	/**
	 * Same id lookup and deep copy for the carrier, without parents.
	 */
	private static Organisation createOrganisationWithFields(Map<String, Organisation> organisations, Organisation organisation) {
		String id = organisation.getId();
		if (organisations.containsKey(id)) {
			organisation = (Organisation) SerializationUtils.deserialize(SerializationUtils.serialize(organisations.get(id)));
			organisation.setId(id);
		}
		return organisation;
	}
	
	public static Unmapping createUnmappingSegment(OrderResponse orderResponse, Segment original) {
		return createUnmappingSegment(
				createSegmentWithFields(
						orderResponse.getLocalities(),
						orderResponse.getOrganisations(),
						original));
	}
	
	/**
	 * Dates and names are added only when present, while NUMBER and the carrier id are put
	 * whenever their object exists, even if null. Times use StringUtil.timeFormat.
	 */
	public static Unmapping createUnmappingSegment(Segment original) {
		Unmapping unmapping = new Unmapping();
		unmapping.setResourceMapId(original.getId());
		unmapping.setType(MapType.TRIP);
		unmapping.setProperties(new HashMap<>());
		unmapping.getProperties().put("NUMBER", original.getNumber());
		if (original.getDepartureDate() != null) {
			unmapping.getProperties().put("DEPARTURE_TIME", StringUtil.timeFormat.format(original.getDepartureDate()));
		}
		if (original.getArrivalDate() != null) {
			unmapping.getProperties().put("ARRIVAL_TIME", StringUtil.timeFormat.format(original.getArrivalDate()));
		}
		addLocalityProperties(unmapping, "DEPARTURE", original.getDeparture());
		addLocalityProperties(unmapping, "ARRIVAL", original.getArrival());
		if (original.getCarrier() != null) {
			unmapping.getProperties().put("CARRIER_ID", original.getCarrier().getId());
			String carrierName = original.getCarrier().getName(Lang.EN);
			if (carrierName != null) {
				unmapping.getProperties().put("CARRIER_NAME", carrierName);
			}
		}
		return unmapping;
	}
	
	/**
	 * Only one parent level is flattened here, e.g. DEPARTURE_PARENT_ID, unlike the full chain in
	 * setUnmappingLocalityProperties.
	 */
	private static void addLocalityProperties(Unmapping unmapping, String propertyPrefix, Locality locality) {
		if (locality != null) {
			unmapping.getProperties().put(propertyPrefix + "_ID", locality.getId());
			String name = locality.getName(Lang.EN);
			if (name != null) {
				unmapping.getProperties().put(propertyPrefix + "_NAME", name);
			}
			if (locality.getParent() != null) {
				unmapping.getProperties().put(propertyPrefix + "_PARENT_ID", locality.getParent().getId());
				String parentName = locality.getParent().getName(Lang.EN);
				if (parentName != null) {
					unmapping.getProperties().put(propertyPrefix + "_PARENT_NAME", parentName);
				}
			}
		}
	}

}
