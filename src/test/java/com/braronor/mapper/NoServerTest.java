/*
 * Builds a context with the memory holder whose mapper URL points at a port nothing listens on.
 * Both full loads must return, and lookups must give null. The system properties set here stay set
 * for the rest of the JVM.
 */
package com.braronor.mapper;

import static org.junit.jupiter.api.Assertions.*;

import com.braronor.mapper.model.MapType;
import com.braronor.mapper.service.MappingService;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class NoServerTest {

	@Test
	void loadFinishesWhenNoMappingServerAnswers() throws Exception {
		System.setProperty("mapper.url", MappingServiceTest.deadUrl());
		System.setProperty("mapper.holder.type", "memory");
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.braronor")) {
			MappingService service = context.getBean(MappingService.class);
			service.updateAllMapping();
			service.updateAllUnmapping();
			assertNull(service.getMappingIds(MapType.GEO, 100, "MOW"));
			assertNull(service.getUnmapping(MapType.GEO, 100, "KLIN"));
		}
	}

}
