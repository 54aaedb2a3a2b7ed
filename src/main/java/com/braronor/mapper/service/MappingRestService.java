/*
 * Client for the mapping server's REST API: each public method builds a URL by appending path
 * pieces to Config.getUrl(), optionally adds a resource_map_id query parameter, and sends the
 * request through one pooled RestTemplate. Every call goes through exchange, which logs and
 * rethrows any RestClientException and accepts only 200 or 202 replies. GET-based readers swallow
 * these errors and return null, while the POST and DELETE calls let them reach the caller.
 */
package com.braronor.mapper.service;

import com.braronor.mapper.config.Config;
import com.braronor.mapper.model.Mapping;
import com.braronor.mapper.model.Unmapping;
import com.braronor.util.RestTemplateUtil;

import java.net.URI;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Сервис для общения с сервером маппинга
 *
 */
@Service
public class MappingRestService {
	
	private static Logger LOGGER = LogManager.getLogger(MappingRestService.class);
	
	private static final String UNMAPPED = "unmapped/";
	private static final String ALLUNMAPPED = "allunmapped/";
	private static final String MAP = "/map/";
	private static final String MAPS = "maps";
	private static final String ALLMAP = "/allmap/";
	private static final String MAP_TYPES = "map/types";
	private static final String TYPE = "type/";
	private static final String MAX_ID = "/maxid";
	private static final String PAGE = "/page/";
	private static final String IDS = "/ids";
	private static final String PARENT = "/parent";
	private static final String CHILDREN = "/children";
	
	private static final String RESOURCE_MAP_ID = "resource_map_id";
	
	/**
	 * One shared template serves all calls; its pooling factory is built from the configured URL
	 * and request timeout.
	 */
	private RestTemplate template = new RestTemplate(RestTemplateUtil.createPoolingFactory(
			Config.getUrl(),
			10,
			Config.getRequestTimeout(),
			true,
			true));

	public Long getMaxId(String mapType) {
		return getResult(
				Config.getUrl() + TYPE + mapType + MAX_ID,
				new ParameterizedTypeReference<Long>() {});
	}
	
	public List<String> getMapTypes() {
		return getResult(
				Config.getUrl() + MAP_TYPES,
				new ParameterizedTypeReference<List<String>>() {});
	}

	/**
	 * Path pieces are joined with no extra separator, so mapping 42 is read from Config.getUrl()
	 * followed by /map/42.
	 */
	public Mapping getMapping(long mappingId) {
		return getResult(
				Config.getUrl() + MAP + mappingId,
				new ParameterizedTypeReference<Mapping>() {});
	}
	
	/**
	 * The bulk read is a POST of the id list to maps, returning the server's Mapping list.
	 */
	public List<Mapping> getMapping(List<Long> mappingIds) {
		return post(
				Config.getUrl() + MAPS,
				mappingIds,
				new ParameterizedTypeReference<List<Mapping>>() {});
	}
	
	/**
	 * Returns the ids of all mappings of one type, read from type/{mapType}/ids.
	 */
	public Set<Long> getMappingIds(String mapType) {
		return getResult(
				Config.getUrl() + TYPE + mapType + IDS,
				new ParameterizedTypeReference<Set<Long>>() {});
	}
	
	/**
	 * Example: type GEO, resource 5 and object id abc request
	 * type/GEO/map/5/ids?resource_map_id=abc under the base URL.
	 */
	public Set<Long> getMappingIds(String mapType, long resourceId, String resourceMapId) {
		MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
		params.add(RESOURCE_MAP_ID, resourceMapId);
		return getResult(
				Config.getUrl() + TYPE + mapType + MAP + resourceId + IDS,
				params,
				new ParameterizedTypeReference<Set<Long>>() {});
	}
	
	/**
	 * Unlike the method above, this uses the allmap path and sends no query parameter.
	 */
	public Set<Long> getMappingIds(String mapType, long resourceId) {
		return getResult(
				Config.getUrl() + TYPE + mapType + ALLMAP + resourceId + IDS,
				new ParameterizedTypeReference<Set<Long>>() {});
	}
	
	/**
	 * Mapping 12 in resource 7 reads Config.getUrl() followed by 12/map/7.
	 */
	public Set<String> getObjectIds(long mappingId, long resourceId) {
		return getResult(
				Config.getUrl() + mappingId + MAP + resourceId,
				new ParameterizedTypeReference<Set<String>>() {});
	}
	
	public Set<Long> getChildren(long parentId) {
		return getResult(
				Config.getUrl() + parentId + CHILDREN,
				new ParameterizedTypeReference<Set<Long>>() {});
	}
	
	public Long getParent(long childId) {
		return getResult(
				Config.getUrl() + childId + PARENT,
				new ParameterizedTypeReference<Long>() {});
	}
		
	/**
	 * Paged read: page 0 of size 50 for GEO requests type/GEO/page/0/50.
	 */
	public List<Mapping> getMapping(String mapType, long page, int size) {
		return getResult(
				Config.getUrl() + TYPE + mapType + PAGE + page + "/" + size,
				new ParameterizedTypeReference<List<Mapping>>() {});
	}
	
	public List<Unmapping> getUnmapping(String mapType) {
		return getResult(
				Config.getUrl() + UNMAPPED + TYPE + mapType,
				new ParameterizedTypeReference<List<Unmapping>>() {});
	}

	/**
	 * Same shape as the single-type read, but under allunmapped/ and with the resource id
	 * appended.
	 */
	public List<Unmapping> getUnmapping(String mapType, long resourceId) {
		return getResult(
				Config.getUrl() + ALLUNMAPPED + TYPE + mapType + "/" + resourceId,
				new ParameterizedTypeReference<List<Unmapping>>() {});
	}
	
	/**
	 * Returns a single unmapping for one resource object, selected by the resource_map_id query
	 * parameter on unmapped/type/{mapType}/{resourceId}.
	 */
	public Unmapping getUnmapping(String mapType, long resourceId, String resourceMapId) {
		MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
		params.add(RESOURCE_MAP_ID, resourceMapId);
		return getResult(
				Config.getUrl() + UNMAPPED + TYPE + mapType + "/" + resourceId,
				params,
				new ParameterizedTypeReference<Unmapping>() {});
	}
	
	public Unmapping postUnmapping(Unmapping unmapping) {
		return post(Config.getUrl() + UNMAPPED, unmapping, new ParameterizedTypeReference<Unmapping>() {});
	}
	
	public Mapping postMapping(Mapping mapping) {
		// Posts the mapping as the body to the base URL itself.
		return post(Config.getUrl(), mapping, new ParameterizedTypeReference<Mapping>() {});
	}

	/**
	 * Sends no body; the object id travels as the resource_map_id query parameter, and a failure
	 * throws instead of returning null.
	 */
	public Mapping mapResourceObject(long mappingId, long resourceId, String resourceObjectId) {
		MultiValueMap<String, String> params = createResourceObjectIdParam(resourceObjectId);
		return post(Config.getUrl() + mappingId + MAP + resourceId, null, params, new ParameterizedTypeReference<Mapping>() {});
	}

	public void unmapResourceObject(long mappingId, long resourceId, String resourceObjectId) {
		MultiValueMap<String, String> params = createResourceObjectIdParam(resourceObjectId);
		// Uses the same path as mapResourceObject but with DELETE; the reply body is read as
		// Mapping and discarded.
		exchange(HttpMethod.DELETE, Config.getUrl() + mappingId + MAP + resourceId, null, params, new ParameterizedTypeReference<Mapping>() {});
	}
	
	private MultiValueMap<String, String> createResourceObjectIdParam(String resourceObjectId) {
		MultiValueMap<String, String> params = new LinkedMultiValueMap<>(1);
		params.add(RESOURCE_MAP_ID, resourceObjectId);
		return params;
	}

	private <T> T post(String method, Object requestObject, ParameterizedTypeReference<T> type) {
		return exchange(HttpMethod.POST, method, requestObject, null, type);
	}
	
	private <T> T post(String method, Object requestObject, MultiValueMap<String, String> params, ParameterizedTypeReference<T> type) {
		return exchange(HttpMethod.POST, method, requestObject, params, type);
	}
	
	/**
	 * Turns any RestClientException, including a rejected status, into a null result, so reads
	 * never throw it.
	 */
	private <T> T getResult(String method, ParameterizedTypeReference<T> type) {
		try {
			return exchange(HttpMethod.GET, method, null, null, type);
		} catch (RestClientException e) {
			return null;
		}
	}
	
	private <T> T getResult(String method, MultiValueMap<String, String> params, ParameterizedTypeReference<T> type) {
		try {
			return exchange(HttpMethod.GET, method, null, params, type);
		} catch (RestClientException e) {
			return null;
		}
	}

	/**
	 * Builds the URI from the path plus optional query parameters, sends requestObject as the body
	 * with the given HTTP method, and converts the reply to T via the type reference; errors are
	 * logged with the path and rethrown.
	 */
	private <T> T exchange(HttpMethod httpMethod, String method, Object requestObject, MultiValueMap<String, String> params, ParameterizedTypeReference<T> type) throws RestClientException {
		UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(method);
		if (params != null) {
			uriBuilder.queryParams(params);
		}
		URI uri = uriBuilder.build().toUri();
		try {
			RequestEntity<Object> request = new RequestEntity<Object>(requestObject, httpMethod, uri);
			ResponseEntity<T> response = template.exchange(request, type);
			if (!checkResponse(response, method)) {
				return null;
			}
			return response.getBody();
		} catch (RestClientException e) {
			LOGGER.error("REST execute error. Method: " + method, e);
			throw e;
		}
	}
	
	/**
	 * RestTemplate's default handler already throws for 4xx and 5xx; this check also rejects other
	 * codes, such as 201 or 204, by throwing RestClientException.
	 */
	private boolean checkResponse(ResponseEntity<?> response, String method) {
		if (!((response.getStatusCode() == HttpStatus.ACCEPTED)
				|| (response.getStatusCode() == HttpStatus.OK))) {
			throw new RestClientException("Invalid status code " + response.getStatusCode().value());
		}
		return true;
	}

}
