// Stand-in for the maker's mapping server, which can't be had: a small in-memory server on
// loopback that answers the urls MappingRestService builds, computed from the mappings and
// unmappings it stores. Whatever it doesn't hold gets an empty answer.
// Run: MappingServer <port> <dataFile>; its base url is http://localhost:<port>/mapper/
package com.braronor.server;

import com.braronor.mapper.model.Mapping;
import com.braronor.mapper.model.ResourceMap;
import com.braronor.mapper.model.Unmapping;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MappingServer {

	private static final String BASE = "/mapper/";

	static {
		// Without it each answer waits for the client's delayed ACK.
		System.setProperty("sun.net.httpserver.nodelay", "true");
	}

	private final ObjectMapper json = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);
	private final Map<Long, Mapping> mappings = new TreeMap<>();
	private final Map<String, Unmapping> unmappings = new TreeMap<>();
	private final HttpServer server;

	public MappingServer(int port, String dataFile) throws IOException {
		JsonNode data = json.readTree(new File(dataFile));
		for (Mapping mapping : json.convertValue(data.get("mappings"), new TypeReference<List<Mapping>>() {})) {
			store(mapping);
		}
		for (Unmapping unmapping : json.convertValue(data.get("unmappings"), new TypeReference<List<Unmapping>>() {})) {
			store(unmapping);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(BASE, this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Mapping server at " + new MappingServer(Integer.parseInt(args[0]), args[1]).getUrl());
	}

	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort() + BASE;
	}

	public void stop() {
		server.stop(0);
	}

	private void store(Mapping mapping) {
		if (mapping.getLangs() == null) {
			mapping.setLangs(new HashSet<>());
		}
		if (mapping.getResourceMaps() == null) {
			mapping.setResourceMaps(new HashSet<>());
		}
		mappings.put(mapping.getId(), mapping);
	}

	private void store(Unmapping unmapping) {
		unmappings.put(key(unmapping.getType().name(), unmapping.getResourceId(), unmapping.getResourceMapId()), unmapping);
	}

	private static String key(String type, long resourceId, String resourceMapId) {
		return type + ";" + resourceId + ";" + resourceMapId;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").substring(BASE.length());
		String query = exchange.getRequestURI().getRawQuery();
		String object = query == null ? null : URLDecoder.decode(query.replaceFirst("^resource_map_id=", ""), StandardCharsets.UTF_8);
		Object answer;
		try {
			answer = answer(exchange.getRequestMethod(), path.isEmpty() ? new String[0] : path.split("/"), object,
					exchange.getRequestBody().readAllBytes());
		} catch (RuntimeException | IOException e) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		if (answer == null || answer instanceof Collection && ((Collection<?>) answer).isEmpty()) {
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		byte[] body = json.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Routes by the url's shape: a number stands as #, the segment after "type" as T. An unknown url
	 * or mapping throws, which is answered with 404.
	 */
	private Object answer(String method, String[] p, String object, byte[] body) throws IOException {
		List<Long> n = new ArrayList<>();
		String t = null;
		StringBuilder shape = new StringBuilder(method).append(' ');
		for (int i = 0; i < p.length; i++) {
			shape.append(i > 0 ? "/" : "");
			if (p[i].matches("\\d+")) {
				n.add(Long.parseLong(p[i]));
				shape.append('#');
			} else if (i > 0 && p[i - 1].equals("type")) {
				t = p[i];
				shape.append('T');
			} else {
				shape.append(p[i]);
			}
		}
		String type = t;
		Predicate<Mapping> ofType = m -> m.getType().equals(type);
		Predicate<Unmapping> unmappedOfType = u -> u.getType().name().equals(type);
		switch (shape.toString()) {
		case "GET map/types":
			return Stream.concat(mappings.values().stream().map(Mapping::getType),
					unmappings.values().stream().map(u -> u.getType().name())).distinct().collect(Collectors.toList());
		case "GET map/#":
			return mappings.get(n.get(0));
		case "GET #/parent":
			return mappings.containsKey(n.get(0)) ? mappings.get(n.get(0)).getParentId() : null;
		case "GET #/children":
			return ids(m -> n.get(0).equals(m.getParentId()));
		case "GET type/T/maxid":
			return ids(ofType).stream().max(Long::compare).orElse(null);
		case "GET type/T/ids":
			return ids(ofType);
		case "GET type/T/page/#/#":
			long size = n.get(1), last = n.get(0) * size;
			return mappings.values().stream().filter(ofType.and(m -> m.getId() > last - size && m.getId() <= last))
					.collect(Collectors.toList());
		case "GET type/T/map/#/ids":
			return ids(ofType.and(m -> objectIds(m, n.get(0)).contains(object)));
		case "GET type/T/allmap/#/ids":
			return ids(ofType.and(m -> !objectIds(m, n.get(0)).isEmpty()));
		case "GET #/map/#":
			return mappings.containsKey(n.get(0)) ? objectIds(mappings.get(n.get(0)), n.get(1)) : null;
		case "GET unmapped/type/T":
			return unmapped(unmappedOfType);
		case "GET allunmapped/type/T/#":
			return unmapped(unmappedOfType.and(u -> u.getResourceId().equals(n.get(0))));
		case "GET unmapped/type/T/#":
			return unmappings.get(key(type, n.get(0), object));
		case "POST ":
			Mapping mapping = json.readValue(body, Mapping.class);
			mapping.setId(mappings.keySet().stream().max(Long::compare).orElse(0L) + 1);
			store(mapping);
			return mapping;
		case "POST maps":
			return json.readValue(body, new TypeReference<List<Long>>() {}).stream().map(mappings::get)
					.filter(Objects::nonNull).collect(Collectors.toList());
		case "POST unmapped":
			Unmapping unmapping = json.readValue(body, Unmapping.class);
			store(unmapping);
			return unmapping;
		case "POST #/map/#":
			mappings.get(n.get(0)).getResourceMaps().add(new ResourceMap(n.get(1), object));
			return mappings.get(n.get(0));
		case "DELETE #/map/#":
			mappings.get(n.get(0)).getResourceMaps().removeIf(r -> r.getResourceId().equals(n.get(1)) && r.getResourceMapId().equals(object));
			return null;
		default:
			throw new IllegalArgumentException(shape.toString());
		}
	}

	private List<Long> ids(Predicate<Mapping> filter) {
		return mappings.values().stream().filter(filter).map(Mapping::getId).collect(Collectors.toList());
	}

	private static Set<String> objectIds(Mapping mapping, long resourceId) {
		return mapping.getResourceMaps().stream().filter(r -> r.getResourceId() == resourceId)
				.map(ResourceMap::getResourceMapId).collect(Collectors.toSet());
	}

	private List<Unmapping> unmapped(Predicate<Unmapping> filter) {
		return unmappings.values().stream().filter(filter).collect(Collectors.toList());
	}

}
