/*
 * Starts a local mapping server from the bundled data file, points the mapper at it through system
 * properties, and opens a Spring context over com.braronor to get the MappingService. Because
 * automatic loading is switched off, main loads mappings and unmappings itself before any lookup.
 * It then prints one GEO mapping with its chain of parents and the object ids of mapping 2.
 * Finally it saves an unmapping built from a locality and polls until it can be read back.
 */
package com.braronor.mapper.example;

import com.braronor.mapper.model.MapType;
import com.braronor.mapper.model.Mapping;
import com.braronor.mapper.model.Unmapping;
import com.braronor.mapper.service.MappingService;
import com.braronor.mapper.service.UnmappingConverter;
import com.braronor.model.Lang;
import com.braronor.model.Locality;
import com.braronor.server.MappingServer;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The host's part: a mapping server to talk to, the settings, a context scanning com.braronor, and
 * a few lookups. Run with mvn -q test-compile exec:java [-Dmapper.holder.type=redis].
 */
public class MapperExample {

	public static void main(String[] args) throws Exception {
		MappingServer server = new MappingServer(0, "stubs/mapping-data.json");
		// Config reads system properties on every call, so the context created below sees this
		// server's URL instead of the value from mapper.properties.
		System.setProperty("mapper.url", server.getUrl());
		// With auto load off, nothing is in the holders until the two update calls below run.
		System.setProperty("mapper.disabled.auto.load", "true");
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.braronor")) {
			MappingService service = context.getBean(MappingService.class);
			service.updateAllMapping();
			service.updateAllUnmapping();

			System.out.println("GEO object MOW of resource 100, in EN, with its parents:");
			// Walks from the object's mapping up through getParent() until it reaches the root,
			// whose parent is null.
			for (Mapping mapping = service.getMappings(MapType.GEO, 100, "MOW", Lang.EN).get(0); mapping != null; mapping = mapping.getParent()) {
				// The attributes are copied into a TreeMap so they print sorted by key.
				System.out.println("  " + mapping.getId() + " " + new TreeMap<>(mapping.getAttributes()));
			}
			System.out.println("Object ids of mapping 2 in resource 100: " + new TreeSet<>(service.getResourceIds(100, 2)));

			Locality locality = new Locality();
			locality.setId("ZEL");
			locality.setName(Map.of(Lang.EN, "Zelenograd"));
			locality.setTimezone("Europe/Moscow");
			// The converter fills in the type and the object id from the locality, but not the
			// resource id, so that is set on the next line.
			Unmapping unmapping = UnmappingConverter.createUnmappingLocality(locality);
			unmapping.setResourceId(100L);
			service.saveUnmapping(unmapping);
			Unmapping saved = null;
			// Polls up to 50 times, 100 ms apart, giving the saved unmapping about 5 s to become
			// readable.
			for (int i = 0; i < 50 && saved == null; i++) {
				Thread.sleep(100);
				saved = service.getUnmapping(MapType.GEO, 100, "ZEL");
			}
			System.out.println("Unmapping saved and read back: " + saved.getType() + " " + saved.getResourceId() + " "
					+ saved.getResourceMapId() + " " + new TreeMap<>(saved.getProperties()));
		} finally {
			// The server is stopped in finally, so it also stops when a lookup throws.
			server.stop();
		}
	}

}
