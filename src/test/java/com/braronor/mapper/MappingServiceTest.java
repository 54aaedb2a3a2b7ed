/*
 * Shared test suite for MappingService. A subclass calls start() with a holder type before its
 * tests. start() points the mapper at a fresh mapping server, builds a Spring context over
 * com.braronor, and keeps the service and the REST client in static fields for every test. The
 * tests check the shape of lookups by object, by id and by resource. They cover parent chains,
 * children, saves and map/unmap round trips, and the null returned when nothing matches. Saves to
 * the server can land later, so await() polls until a value appears.
 */
package com.braronor.mapper;

import static org.junit.jupiter.api.Assertions.*;

import com.braronor.mapper.model.MapLang;
import com.braronor.mapper.model.MapType;
import com.braronor.mapper.model.Mapping;
import com.braronor.mapper.model.ResourceMap;
import com.braronor.mapper.model.Unmapping;
import com.braronor.mapper.service.MappingRestService;
import com.braronor.mapper.service.MappingService;
import com.braronor.model.Lang;
import com.braronor.server.MappingServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.web.client.RestClientException;

/**
 * The lookups and updates of MappingService, run through a context scanning com.braronor against
 * the stand-in mapping server; each subclass picks the holder type.
 */
abstract class MappingServiceTest {

	/**
	 * Static fields, so the server, the context and any state held in it carry over from one test
	 * to the next within a subclass.
	 */
	static MappingServer server;
	static AnnotationConfigApplicationContext context;
	static MappingService service;
	static MappingRestService rest;

	/**
	 * The properties must be set before the context is built, since beans read Config while they
	 * are created; mapper.holder.type picks the holder implementation.
	 */
	static void start(String holderType) throws IOException {
		server = startServer();
		System.setProperty("mapper.url", server.getUrl());
		System.setProperty("mapper.holder.type", holderType);
		context = new AnnotationConfigApplicationContext("com.braronor");
		service = context.getBean(MappingService.class);
		rest = context.getBean(MappingRestService.class);
	}

	static MappingServer startServer() throws IOException {
		return new MappingServer(0, "stubs/mapping-data.json");
	}

	/**
	 * Binds a free local port and closes the socket on leaving the try block, so the returned URL
	 * names a port with no listener.
	 */
	static String deadUrl() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://localhost:" + socket.getLocalPort() + "/mapper/";
		}
	}

	/**
	 * Closes the context before stopping the server, so beans shut down while the server still
	 * answers.
	 */
	@AfterAll
	static void stop() {
		context.close();
		server.stop();
	}

	/**
	 * Tries up to 100 times with 100 ms sleeps, roughly 10 s, and returns the first non-null
	 * value. fail() throws, and its generic return type only lets it stand as the return value.
	 */
	static <T> T await(Supplier<T> lookup) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			T value = lookup.get();
			if (value != null) {
				return value;
			}
			Thread.sleep(100);
		}
		return fail("nothing after 10 s");
	}

	/**
	 * Turns a collection into a set of one field, so results can be compared without regard to
	 * order or duplicates.
	 */
	static <T, R> Set<R> set(Collection<T> items, Function<T, R> field) {
		return items.stream().map(field).collect(Collectors.toSet());
	}

	/**
	 * Builds an unsaved Mapping with a single EN language whose value holds NAME, and a single
	 * resource object. Pass a null parentId for a root mapping.
	 */
	static Mapping mapping(String type, Long parentId, long resourceId, String objectId, String name) {
		MapLang en = new MapLang();
		en.setLang(Lang.EN);
		en.setValue(Map.of("NAME", name));
		Mapping mapping = new Mapping();
		mapping.setType(type);
		mapping.setParentId(parentId);
		mapping.setLangs(Set.of(en));
		mapping.setResourceMaps(Set.of(new ResourceMap(resourceId, objectId)));
		return mapping;
	}

	/**
	 * Properties go into a HashMap because Unmapping.clear() calls properties.clear(). On a Map.of
	 * map that call would throw UnsupportedOperationException.
	 */
	static Unmapping unmapping(long resourceId, String objectId, String name) {
		Unmapping unmapping = new Unmapping();
		unmapping.setType(MapType.GEO);
		unmapping.setResourceId(resourceId);
		unmapping.setResourceMapId(objectId);
		unmapping.setProperties(new HashMap<>(Map.of("NAME", name)));
		return unmapping;
	}

	/**
	 * With a language, getAttributes merges that language's values with the language-free ones
	 * (NAME plus TIMEZONE). Without a language, the language values move to getLangAttributes and
	 * getAttributes keeps only TIMEZONE. The parent chain is 3 → 2 → 1 → null.
	 */
	@Test
	void mappingsOfAnObjectWithTheirParents() {
		assertEquals(Set.of(3L), service.getMappingIds(MapType.GEO, 100, "MSK"));
		Mapping city = service.getMappings(MapType.GEO, 100, "MOW", Lang.EN).get(0);
		assertEquals(Map.of("NAME", "Moscow", "TIMEZONE", "Europe/Moscow"), city.getAttributes());
		assertEquals("Moscow Region", city.getParent().getAttributes().get("NAME"));
		assertEquals(1L, city.getParent().getParent().getId());
		assertNull(city.getParent().getParent().getParent());
		Mapping all = service.getMappings(MapType.GEO, 100, "MOW").get(0);
		assertEquals(Map.of("NAME", "Moscow"), all.getLangAttributes().get(Lang.EN));
		assertEquals("Москва", all.getLangAttributes().get(Lang.RU).get("NAME"));
		assertEquals(Map.of("TIMEZONE", "Europe/Moscow"), all.getAttributes());
		assertEquals("Россия", all.getParent().getParent().getLangAttributes().get(Lang.RU).get("NAME"));
	}

	/**
	 * Mapping 10001 in RU has four levels: 10001 → 3 → 2 → 1, with null above 1.
	 */
	@Test
	void mappingByIdWithItsAncestors() {
		Mapping district = service.getMapping(10001L, Lang.RU);
		assertEquals("Арбат", district.getAttributes().get("NAME"));
		assertEquals("Москва", district.getParent().getAttributes().get("NAME"));
		assertEquals("Россия", district.getParent().getParent().getParent().getAttributes().get("NAME"));
		assertNull(district.getParent().getParent().getParent().getParent());
	}

	/**
	 * Mapping 3 yields its own objects MOW and MSK. Mapping 2 adds ARBAT from below it. Mapping
	 * 10001 has nothing of its own in resource 200, so it gets city-15 from an ancestor. Resource
	 * 400 yields null rather than an empty set.
	 */
	@Test
	void resourceIdsAreOwnThenSubtreeThenNearestAncestor() {
		assertEquals(Set.of("MOW", "MSK"), service.getResourceIds(100, 3));
		assertEquals(Set.of("MOW", "MSK", "ARBAT"), service.getResourceIds(100, 2));
		assertEquals(Set.of("city-15"), service.getResourceIds(200, 10001));
		assertNull(service.getResourceIds(400, 3));
	}

	/**
	 * The mappings of resources 100 and 200 together are 1, 3 and 10001, and each comes with its
	 * parent chain. The second call uses the overload without a language.
	 */
	@Test
	void mappingsOfResources() {
		List<Mapping> geo = service.getMapping(MapType.GEO, Lang.EN, Set.of(100L, 200L));
		assertEquals(Set.of(1L, 3L, 10001L), set(geo, Mapping::getId));
		Mapping district = geo.stream().filter(m -> m.getId() == 10001L).findFirst().get();
		assertEquals("Moscow", district.getParent().getAttributes().get("NAME"));
		assertEquals(List.of(5L), service.getMapping(MapType.ORGANIZATION, Set.of(100L)).stream().map(Mapping::getId).toList());
	}

	@Test
	void allMappingsOfAType() {
		Map<Long, Mapping> geo = service.getMappings(MapType.GEO);
		assertTrue(geo.keySet().containsAll(Set.of(1L, 2L, 3L, 10001L)));
		assertEquals(3L, geo.get(10001L).getParentId());
	}

	/**
	 * A mapping with no children gives null, not an empty set.
	 */
	@Test
	void childrenOfAMapping() {
		assertEquals(Set.of(3L), service.getChildren(2));
		assertNull(service.getChildren(10001));
	}

	/**
	 * The first assertion fixes the starting children of 3. After saving, the id from the server
	 * shows up at once in the object lookup, among the children of 3, and as a mapping whose
	 * parent is Moscow. A CARRIER mapping with a null parent is saved the same way.
	 */
	@Test
	void savedMappingIsHeldAndServed() {
		assertEquals(Set.of(10001L), service.getChildren(3));
		Mapping saved = service.saveMapping(MapType.GEO, mapping("GEO", 3L, 500, "TVERSKAYA", "Tverskaya"));
		assertEquals(Set.of(saved.getId()), service.getMappingIds(MapType.GEO, 500, "TVERSKAYA"));
		assertEquals(Set.of(10001L, saved.getId()), service.getChildren(3));
		Mapping held = service.getMapping(saved.getId(), Lang.EN);
		assertEquals("Tverskaya", held.getAttributes().get("NAME"));
		assertEquals("Moscow", held.getParent().getAttributes().get("NAME"));
		Mapping carrier = service.saveMapping(MapType.CARRIER, mapping("CARRIER", null, 700, "AERO", "Aero"));
		assertEquals(Set.of(carrier.getId()), service.getMappingIds(MapType.CARRIER, 700, "AERO"));
	}

	/**
	 * After unmapping, the service may answer with null or an empty set, and both pass. The server
	 * must answer null.
	 */
	@Test
	void mapAndUnmapAResourceObject() {
		service.mapResourceObject(MapType.GEO, 4, 100, "ATL");
		assertEquals(Set.of(4L), service.getMappingIds(MapType.GEO, 100, "ATL"));
		assertEquals(Set.of("ATL"), rest.getObjectIds(4, 100));
		service.unmapResourceObject(MapType.GEO, 4, 100, "ATL");
		Set<Long> ids = service.getMappingIds(MapType.GEO, 100, "ATL");
		assertTrue(ids == null || ids.isEmpty());
		assertNull(rest.getObjectIds(4, 100));
	}

	/**
	 * Id 999 is expected to be unknown to the server, so the call throws and the holder must not
	 * record GHOST.
	 */
	@Test
	void mappingRefusedByTheServerLeavesTheHolderUnchanged() {
		assertThrows(RestClientException.class, () -> service.mapResourceObject(MapType.GEO, 999, 100, "GHOST"));
		assertNull(service.getMappingIds(MapType.GEO, 100, "GHOST"));
	}

	@Test
	void unmappedObjects() {
		assertEquals(Map.of("NAME", "Klin"), service.getUnmapping(MapType.GEO, 100, "KLIN").getProperties());
		assertEquals(Set.of("KLIN", "TVER"), set(service.getResourceUnmapping(MapType.GEO, 100), Unmapping::getResourceMapId));
		assertEquals(Set.of("BUS-9"), set(service.getResourceUnmapping(MapType.VEHICLE, 7), Unmapping::getResourceMapId));
	}

	/**
	 * saveUnmapping can return before the server has the object, so the server read goes through
	 * await(); the holder lookups follow.
	 */
	@Test
	void savedUnmappingIsHeldAndPosted() throws InterruptedException {
		service.saveUnmapping(unmapping(300, "ZEL", "Zelenograd"));
		assertEquals(Map.of("NAME", "Zelenograd"), await(() -> rest.getUnmapping("GEO", 300, "ZEL")).getProperties());
		assertEquals("ZEL", service.getUnmapping(MapType.GEO, 300, "ZEL").getResourceMapId());
		assertTrue(set(service.getResourceUnmapping(MapType.GEO, 300), Unmapping::getResourceMapId).contains("ZEL"));
	}

	/**
	 * KLIN is already held, so its changed copy must not reach the server. The test waits until
	 * the later MARKER save has arrived, then checks that the server still has the original name
	 * Klin.
	 */
	@Test
	void unmappingAlreadyHeldIsNotPosted() throws InterruptedException {
		service.saveUnmapping(unmapping(100, "KLIN", "Changed"));
		service.saveUnmapping(unmapping(300, "MARKER", "Marker"));
		await(() -> rest.getUnmapping("GEO", 300, "MARKER"));
		assertEquals("Klin", rest.getUnmapping("GEO", 100, "KLIN").getProperties().get("NAME"));
	}

	/**
	 * Every lookup that matches nothing returns null, never an empty collection.
	 */
	@Test
	void lookupsThatMatchNothingGiveNull() {
		assertNull(service.getMappingIds(MapType.GEO, 100, "NOWHERE"));
		assertNull(service.getMappings(MapType.GEO, 100, "NOWHERE", Lang.EN));
		assertNull(service.getMapping(MapType.GEO, Set.of(400L)));
		assertNull(service.getMappings(MapType.INSURANCE));
		assertNull(service.getUnmapping(MapType.GEO, 400, "NOWHERE"));
		assertNull(service.getResourceUnmapping(MapType.GEO, 400));
	}

}
