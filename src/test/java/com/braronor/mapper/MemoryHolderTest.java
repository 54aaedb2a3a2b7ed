/*
 * Runs the shared MappingService suite with the in-memory holder, plus tests specific to it. These
 * cover when a reload actually picks up new server data, filtering out unmapped GEO objects,
 * keeping cached data when the server is unreachable, and what the holder factory gives for an
 * unknown type. Several tests change system properties and restore them in finally, because the
 * context and its state are shared by every test in the class.
 */
package com.braronor.mapper;

import static org.junit.jupiter.api.Assertions.*;

import com.braronor.mapper.model.MapType;
import com.braronor.mapper.service.MappingHolderFactory;
import com.braronor.mapper.service.MemoryUnmappingHolder;

import java.io.IOException;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MemoryHolderTest extends MappingServiceTest {

	/**
	 * Waits up to about 10 s until TVER can be read, so the startup load has finished before any
	 * test runs.
	 */
	@BeforeAll
	static void startMemory() throws Exception {
		start("memory");
		await(() -> service.getUnmapping(MapType.GEO, 100, "TVER"));
	}

	@Test
	void loadsOnStartThenReloadsOnDemandAndOnSchedule() {
		assertEquals(Set.of(3L), service.getMappingIds(MapType.GEO, 100, "MOW"));
		long id = rest.postMapping(mapping("GEO", null, 500, "NEW", "New")).getId();
		rest.postUnmapping(unmapping(500, "NEW", "New"));
		service.updateAllMapping();
		service.updateAllUnmapping();
		assertNull(service.getMappingIds(MapType.GEO, 500, "NEW"));
		assertNull(service.getUnmapping(MapType.GEO, 500, "NEW"));
		service.updateMapping(MapType.GEO);
		service.updateUnmapping(MapType.GEO);
		assertNull(service.getMappingIds(MapType.GEO, 500, "NEW"));
		System.setProperty("mapper.disabled.auto.update", "true");
		service.autoUpdateMapping();
		service.autoUpdateUnmapping();
		assertNull(service.getMappingIds(MapType.GEO, 500, "NEW"));
		System.clearProperty("mapper.disabled.auto.update");
		service.autoUpdateMapping();
		service.autoUpdateUnmapping();
		assertEquals(Set.of(id), service.getMappingIds(MapType.GEO, 500, "NEW"));
		assertEquals("New", service.getUnmapping(MapType.GEO, 500, "NEW").getProperties().get("NAME"));
	}

	/**
	 * By default the GEO load keeps mapped objects and their parents and drops 4. With filtering
	 * off, a reload includes 4. The finally block restores the default and reloads, so the
	 * filtered state is back for later tests.
	 */
	@Test
	void filteringKeepsMappedObjectsAndTheirParentsFromEveryPage() {
		Set<Long> filtered = service.getMappings(MapType.GEO).keySet();
		assertTrue(filtered.containsAll(Set.of(1L, 2L, 3L, 10001L)));
		assertFalse(filtered.contains(4L));
		System.setProperty("mapper.filter.mapped", "false");
		try {
			service.updateAllMapping();
			assertTrue(service.getMappings(MapType.GEO).containsKey(4L));
		} finally {
			System.clearProperty("mapper.filter.mapped");
			service.updateAllMapping();
		}
		assertFalse(service.getMappings(MapType.GEO).containsKey(4L));
	}

	/**
	 * Both updates run against a port with no listener; they must return, and the previously
	 * loaded ids must remain.
	 */
	@Test
	void unansweredServerKeepsTheCachedListsAndTheLoadFinishes() throws IOException {
		System.setProperty("mapper.url", deadUrl());
		try {
			service.updateMapping(MapType.GEO);
			service.updateAllMapping();
			assertEquals(Set.of(3L), service.getMappingIds(MapType.GEO, 100, "MOW"));
		} finally {
			System.setProperty("mapper.url", server.getUrl());
		}
	}

	/**
	 * For an unknown type, the factory gives no mapping holder but still falls back to a memory
	 * unmapping holder.
	 */
	@Test
	void unknownHolderType() {
		MappingHolderFactory factory = context.getBean(MappingHolderFactory.class);
		assertNull(factory.createMappingHolder("disk"));
		assertInstanceOf(MemoryUnmappingHolder.class, factory.createUnmappingHolder("disk"));
	}

}
