/*
 * Runs the shared MappingService suite with the Redis holder, using the Redis host and port from
 * Config. Before each test, Redis is flushed so every lookup starts from the server. The extra
 * tests check that answers are stored in Redis, and that a missing result is stored as a marker.
 * They also check that languages are applied when reading, that an undecodable stored value is
 * skipped, and that more than a thousand mappings are all returned.
 */
package com.braronor.mapper;

import static org.junit.jupiter.api.Assertions.*;

import com.braronor.mapper.config.Config;
import com.braronor.mapper.model.MapType;
import com.braronor.mapper.model.Mapping;
import com.braronor.model.Lang;
import com.braronor.server.MappingServer;

import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class RedisHolderTest extends MappingServiceTest {

	@BeforeAll
	static void startRedis() throws Exception {
		start("redis");
	}

	/**
	 * Flushing before each test means the first lookup in a test always goes to the mapping
	 * server.
	 */
	@BeforeEach
	void emptyRedis() {
		try (Jedis jedis = new Jedis(Config.getRedisHost(), Config.getRedisPort())) {
			jedis.flushDB();
		}
	}

	/**
	 * The first lookups go to a second server and are stored in Redis. Once that server stops, the
	 * same object and its parent still come from Redis. The empty children set of 10001 is stored
	 * as the single member "null". MSK was never fetched, so it yields null.
	 */
	@Test
	void answersFromRedisOnceStoredAndAnEmptyAnswerAsTheNullMarker() throws Exception {
		MappingServer second = startServer();
		System.setProperty("mapper.url", second.getUrl());
		try {
			assertEquals("Moscow", service.getMappings(MapType.GEO, 100, "MOW", Lang.EN).get(0).getAttributes().get("NAME"));
			assertNull(service.getChildren(10001));
			second.stop();
			assertEquals("Moscow Region", service.getMappings(MapType.GEO, 100, "MOW", Lang.EN).get(0).getParent().getAttributes().get("NAME"));
			assertNull(service.getChildren(10001));
			try (Jedis jedis = new Jedis(Config.getRedisHost(), Config.getRedisPort())) {
				assertEquals(Set.of("null"), jedis.smembers("parent.10001"));
			}
			assertNull(service.getMappingIds(MapType.GEO, 100, "MSK"));
		} finally {
			System.setProperty("mapper.url", server.getUrl());
		}
	}

	/**
	 * One stored mapping serves both views. With EN, attributes merge NAME and TIMEZONE and
	 * langAttributes is null; without a language, TIMEZONE stays in attributes and EN and RU move
	 * to langAttributes.
	 */
	@Test
	void languagesAreAppliedToTheStoredMapping() {
		Mapping en = service.getMapping(3L, Lang.EN);
		assertEquals(Map.of("NAME", "Moscow", "TIMEZONE", "Europe/Moscow"), en.getAttributes());
		assertNull(en.getLangAttributes());
		Mapping all = service.getMapping(3L);
		assertEquals(Map.of("TIMEZONE", "Europe/Moscow"), all.getAttributes());
		assertEquals(Set.of(Lang.EN, Lang.RU), all.getLangAttributes().keySet());
	}

	/**
	 * Key 3 holds base64 of plain text that is not a serialized mapping, so the lookup returns
	 * null instead of throwing.
	 */
	@Test
	void undecodableStoredMappingIsSkipped() {
		try (Jedis jedis = new Jedis(Config.getRedisHost(), Config.getRedisPort())) {
			jedis.set("3", Base64.getEncoder().encodeToString("not a mapping".getBytes()));
		}
		assertNull(service.getMapping(3L, Lang.EN));
	}

	/**
	 * Posts 1001 TARIFF mappings, one more than a thousand, and expects every id back with its EN
	 * NAME.
	 */
	@Test
	void moreThanAThousandMappingsAreLoadedInParts() {
		Set<Long> ids = new HashSet<>();
		for (int i = 0; i < 1001; i++) {
			ids.add(rest.postMapping(mapping("TARIFF", null, 600, "T" + i, "Tariff " + i)).getId());
		}
		Map<Long, Mapping> tariffs = service.getMappings(MapType.TARIFF);
		assertEquals(ids, tariffs.keySet());
		assertTrue(tariffs.values().stream().allMatch(m -> m.getLangAttributes().get(Lang.EN).get("NAME").startsWith("Tariff ")));
	}

}
