/*
 * Checks how MappingService.getResourceTripNumber builds a trip key from a segment and a resource
 * id. The key is "res:", the resource id, then the segment number, route, departure id and arrival
 * id joined by slashes. A departure date is appended when set. A trip resource id on the segment
 * replaces the whole key.
 */
package com.braronor.mapper;

import static org.junit.jupiter.api.Assertions.*;

import com.braronor.mapper.service.MappingService;
import com.braronor.model.Lang;
import com.braronor.model.Route;
import com.braronor.model.Segment;
import com.braronor.util.StringUtil;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ResourceTripNumberTest {

	@Test
	void tripNumberComposedFromTheSegment() {
		Segment segment = new Segment();
		segment.setNumber("101");
		Route route = new Route();
		route.setNumber("R1");
		segment.setRoute(route);
		segment.setDeparture(UnmappingConverterTest.locality("10", null, null));
		segment.setArrival(UnmappingConverterTest.locality("20", null, null));
		// Resource 5, number 101, route number R1, departure 10 and arrival 20 give
		// res:5/101/R1/10/20.
		assertEquals("res:5/101/R1/10/20", MappingService.getResourceTripNumber(segment, 5));

		route.setNumber(null);
		route.setName(Map.of(Lang.EN, "Ring"));
		Date departure = new Date(0);
		segment.setDepartureDate(departure);
		// Without a route number, the route name appears as EN:Ring followed by an empty slot. The
		// departure date, formatted with StringUtil.timeFormat, is added at the end.
		assertEquals("res:5/101/EN:Ring//10/20/" + StringUtil.timeFormat.format(departure), MappingService.getResourceTripNumber(segment, 5));

		// Once the segment has a trip resource id, that id is returned as it is.
		segment.setTripRresourceId("T-9");
		assertEquals("T-9", MappingService.getResourceTripNumber(segment, 5));
	}

}
