/*
 * Checks how UnmappingConverter turns a vehicle, an organisation, a locality and a trip segment
 * into Unmapping objects. Each gets its map type and the source's id as the object id. Present
 * fields become string properties, and absent fields leave no key. For a segment, localities and
 * carrier are looked up by id in the search or order response. An order response gives the same
 * properties as a search response. Two helpers build localities and organisations with an optional
 * EN name.
 */
package com.braronor.mapper;

import static org.junit.jupiter.api.Assertions.*;

import com.braronor.mapper.model.MapType;
import com.braronor.mapper.model.Unmapping;
import com.braronor.mapper.service.UnmappingConverter;
import com.braronor.model.Lang;
import com.braronor.model.Locality;
import com.braronor.model.Organisation;
import com.braronor.model.Segment;
import com.braronor.model.Vehicle;
import com.braronor.model.response.OrderResponse;
import com.braronor.model.response.TripSearchResponse;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UnmappingConverterTest {

	/**
	 * A null name leaves the locality with a null name map rather than an empty one.
	 */
	static Locality locality(String id, String name, Locality parent) {
		Locality locality = new Locality();
		locality.setId(id);
		locality.setName(name == null ? null : Map.of(Lang.EN, name));
		locality.setParent(parent);
		return locality;
	}

	static Organisation organisation(String id, String name) {
		Organisation organisation = new Organisation();
		organisation.setId(id);
		organisation.setName(Map.of(Lang.EN, name));
		return organisation;
	}

	@Test
	void unmappingsOfVehicleOrganisationAndLocality() {
		Vehicle vehicle = new Vehicle();
		vehicle.setId("BUS-7");
		vehicle.setModel("Ikarus");
		vehicle.setCapacity(40);
		Unmapping bus = UnmappingConverter.createUnmappingVehicle(vehicle);
		assertEquals(MapType.VEHICLE, bus.getType());
		assertEquals("BUS-7", bus.getResourceMapId());
		assertEquals(Map.of("MODEL", "Ikarus", "CAPACITY", "40"), bus.getProperties());

		Organisation carrier = organisation("C1", "Mosgortrans");
		carrier.setPhones(List.of("101", "102"));
		Unmapping organisation = UnmappingConverter.createUnmappingOrganisation(carrier);
		assertEquals(MapType.ORGANIZATION, organisation.getType());
		assertEquals("Mosgortrans", organisation.getProperties().get("NAME"));
		assertEquals("101; 102", organisation.getProperties().get("PHONE"));
		assertFalse(organisation.getProperties().containsKey("EMAIL"));

		Locality city = locality("MOW", "Moscow", locality("RU", "Russia", null));
		city.setLatitude(55.75);
		Unmapping locality = UnmappingConverter.createUnmappingLocality(city);
		assertEquals(MapType.GEO, locality.getType());
		assertEquals("55.75", locality.getProperties().get("LATITUDE"));
		assertEquals("Russia", locality.getProperties().get("PARENT_NAME"));
		assertFalse(locality.getProperties().containsKey("LONGITUDE"));
	}

	@Test
	void segmentTakesItsLocalitiesAndCarrierFromTheResponse() {
		Segment segment = new Segment();
		segment.setId("S1");
		segment.setNumber("101");
		segment.setDeparture(locality("L1", null, null));
		segment.setArrival(locality("L9", null, null));
		segment.setCarrier(organisation("C1", "unknown"));
		Map<String, Locality> localities = Map.of(
				"L1", locality("ignored", "Moscow", locality("P1", null, null)),
				"P1", locality("P1", "Russia", null));
		Map<String, Organisation> organisations = Map.of("C1", organisation("C1", "Mosgortrans"));
		TripSearchResponse search = new TripSearchResponse();
		search.setLocalities(localities);
		search.setOrganisations(organisations);

		// DEPARTURE_ID stays L1 while the name Moscow comes from the response entry. The parent's
		// name Russia comes from the response entry for P1. L9 is not in the response, so only
		// ARRIVAL_ID is set. The carrier's name comes from the response, not the segment's own
		// "unknown".
		Unmapping trip = UnmappingConverter.createUnmappingSegment(search, segment);
		assertEquals(MapType.TRIP, trip.getType());
		assertEquals("S1", trip.getResourceMapId());
		assertEquals(Map.of("NUMBER", "101", "DEPARTURE_ID", "L1", "DEPARTURE_NAME", "Moscow", "DEPARTURE_PARENT_ID", "P1",
				"DEPARTURE_PARENT_NAME", "Russia", "ARRIVAL_ID", "L9", "CARRIER_ID", "C1", "CARRIER_NAME", "Mosgortrans"),
				trip.getProperties());
		// The lookups leave the segment's own departure without a name.
		assertNull(segment.getDeparture().getName(Lang.EN));

		OrderResponse order = new OrderResponse();
		order.setLocalities(localities);
		order.setOrganisations(organisations);
		assertEquals(trip.getProperties(), UnmappingConverter.createUnmappingSegment(order, segment).getProperties());
	}

}
