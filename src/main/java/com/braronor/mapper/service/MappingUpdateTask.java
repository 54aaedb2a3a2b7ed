/*
 * Rebuilds the cached list of mapping records for one type and writes it to the shared cache. run
 * fetches every page from the REST service in parallel and falls back to the list already in the
 * cache when the fetch yields nothing. It then trims the list with filterMapping when filtering is
 * on and writes it under the key from MappingService.getMappingKey. Nothing is done in read-only
 * mode.
 */
package com.braronor.mapper.service;

import com.braronor.cache.CacheHandler;
import com.braronor.cache.IOCacheException;
import com.braronor.mapper.config.Config;
import com.braronor.mapper.model.Mapping;
import com.braronor.util.ContextProvider;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class MappingUpdateTask implements Runnable, Serializable {
  
  private static final long serialVersionUID = 6337242195239362537L;
  
  private String mapType;
  
  public MappingUpdateTask(String mapType) {
    this.mapType = mapType;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void run() {
    if (!Config.isOnlyRead()) {
      Map<String, Object> params = new HashMap<>();
      params.put("objectName", MappingService.getMappingKey(mapType));
      params.put("ignoreAge", true);
      params.put("ignoreAppUniqKey", true);
      // One hour in milliseconds.
      params.put("updateDelay", 3600000L);
      CacheHandler cache = (CacheHandler) ContextProvider.getBean(MappingService.CACHE_BEAN_NAME);
      try {
        List<Mapping> mappings = getMapping();
        if (mappings == null || mappings.isEmpty()) {
          try {
            mappings = (List<Mapping>) cache.read(params); // в любом случае читаем их иначе перезапишем файл
          } catch (IOCacheException e) {
          }
        }
        // Accepts null, which it leaves as is.
        filterMapping(mappings);
        params.put("updateTask", this);
        cache.write(mappings, params);
      } catch (IOCacheException e) {
      }
    }
  }
  
  // оставляет только маппинги со связями ресурсов и их родителей
  private void filterMapping(List<Mapping> mappings) {
    if (!Config.isFilterMapped() || mappings == null) {
      return;
    }
    // Index by id that keeps the first record of any duplicate id. Records are removed from it as
    // they are output, so each record is added at most once even when several children reach it.
    Map<Long, Mapping> mapped = mappings.stream().collect(Collectors.toMap(m -> m.getId(), m -> m, (m1, m2) -> m1));
    List<Mapping> resources = mappings.stream()
        .filter(m -> m.getResourceMaps() != null && !m.getResourceMaps().isEmpty())
        .collect(Collectors.toList());
    // The input list is refilled in place: each record with resource links, then its ancestors
    // upward until one is missing or already output. Example: if C has links, its parent is B and
    // B's parent is A, the output is C, B, A; a later linked child D of B adds only D.
    mappings.clear();
    for (Mapping mapping : resources) {
      if (mapped.containsKey(mapping.getId())) {
        mappings.add(mapped.remove(mapping.getId()));
        while (mapping.getParentId() != null && mapped.containsKey(mapping.getParentId())) {
          mapping = mapped.remove(mapping.getParentId());
          mappings.add(mapping);
        }
      }
    }
  }
  
  private List<Mapping> getMapping() {
    MappingRestService service = (MappingRestService) ContextProvider.getBean(MappingRestService.class);
    // A null maximum id means nothing is fetched, and run falls back to the cached list.
    Long maxId = service.getMaxId(mapType);
    if (maxId == null) {
      return null;
    }
    ExecutorService executor = Executors.newFixedThreadPool(4);
    // Page count is the ceiling of maxId / 10000: for example, 25000 gives 3 pages and 20000 gives
    // 2.
    int pages = (int) (maxId / 10000 + ((maxId % 10000 == 0) ? 0 : 1));
    // A thread-safe list is used because the four workers append concurrently; its order follows
    // completion, not page number.
    List<Mapping> mapping = new CopyOnWriteArrayList<>();
    for (int i = 1; i <= pages; i++) {
      int page = i;
      executor.execute(() -> {
        List<Mapping> curr = service.getMapping(mapType, page, 10000);
        if (curr != null) {
          mapping.addAll(curr);
        }
      });
    }
    executor.shutdown();
    try {
      // Waits at most 1000 seconds. If the pages have not all loaded by then, or the wait is
      // interrupted, null is returned, so run() keeps the cached list.
      if (!executor.awaitTermination(1000, TimeUnit.SECONDS)) {
        return null;
      }
    } catch (InterruptedException e) {
      return null;
    }
    return mapping;
  }
}
