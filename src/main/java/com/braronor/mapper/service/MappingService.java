/*
 * Serves lookups over mapping and unmapping records kept in in-memory holders, and keeps those
 * holders current. Reads go through the current MappingHolder or UnmappingHolder, and mapping
 * lookups then attach parent records by walking up the parent chain. A full reload builds and
 * fills a new holder, assigns it to the volatile field under a class-wide lock, then clears the
 * old one. Writes call the REST service first and then patch the live holder. Scheduled methods
 * and the context-refresh listener start reloads unless Config disables them.
 */
package com.braronor.mapper.service;

import com.braronor.cache.CacheHandler;
import com.braronor.concurrent.PoolType;
import com.braronor.concurrent.ThreadPoolStore;
import com.braronor.mapper.config.Config;
import com.braronor.mapper.model.MapType;
import com.braronor.mapper.model.Mapping;
import com.braronor.mapper.model.Unmapping;
import com.braronor.model.Lang;
import com.braronor.model.Segment;
import com.braronor.util.StringUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;

@Service
@EnableScheduling
public class MappingService implements ApplicationListener<ContextRefreshedEvent> {

  private static Logger LOGGER = LogManager.getLogger(MappingService.class);

  public static final String CACHE_BEAN_NAME = "RedisMemoryCache";

  private static final String CACHE_KEY = "mapping.cache.";
  
  /**
   * Suffix added to mapping cache keys when filtering is off, so filtered and unfiltered lists are
   * stored under different keys.
   */
  private static final String NOT_FILTERED = ".all";
  
  private static final String UNMAPPING_CACHE_KEY = "unmapping.cache.";
  
  @Autowired
  private MappingHolderFactory mappingHolderFactory;

  /**
   * Replaced as a whole by updateAllMapping; volatile so that other threads see the new holder
   * after the assignment.
   */
  @Autowired
  private volatile MappingHolder mappingHolder;

  @Autowired
  private volatile UnmappingHolder unmappingHolder;

  @Autowired
  private MappingRestService restService;

  @Autowired
  @Qualifier(CACHE_BEAN_NAME)
  private CacheHandler cache;

  /**
   * Asks the factory for a holder of the type set in Config; updateAllMapping also calls it
   * directly to get the holder that replaces the current one.
   */
  @Bean
  @SuppressWarnings("deprecation")
  private MappingHolder createMappingHolder() {
    return mappingHolderFactory.createMappingHolder(Config.getMappingHolderType());
  }

  @Bean
  @SuppressWarnings("deprecation")
  private UnmappingHolder createUnmappingHolder() {
    return mappingHolderFactory.createUnmappingHolder(Config.getMappingHolderType());
  }

  public Set<Long> getMappingIds(MapType mapType, long resourceId, String objectId) {
    return getMappingIds(mapType.name(), resourceId, objectId);
  }

  public Set<Long> getMappingIds(String mapType, long resourceId, String objectId) {
    return mappingHolder.getMappingIds(mapType, resourceId, objectId);
  }

  public List<Mapping> getMappings(MapType mapType, long resourceId, String objectId) {
    return getMappings(mapType.name(), resourceId, objectId, null);
  }

  public List<Mapping> getMappings(String mapType, long resourceId, String objectId) {
    return getMappings(mapType, resourceId, objectId, null);
  }

  public List<Mapping> getMappings(MapType mapType, long resourceId, String objectId, Lang lang) {
    return getMappings(mapType.name(), resourceId, objectId, lang);
  }

  /**
   * Returns null rather than an empty list when no ids or no records are found; found records have
   * their parent chains linked before they are returned.
   */
  public List<Mapping> getMappings(String mapType, long resourceId, String objectId, Lang lang) {
    Set<Long> ids = getMappingIds(mapType, resourceId, objectId);
    if (ids != null) {
      List<Mapping> mappings = mappingHolder.getMappings(ids, lang);
      if (mappings != null && !mappings.isEmpty()) {
        setMappingsParents(mappings, lang);
        return mappings;
      }
    }
    return null;
  }

  /**
   * Collects the distinct parent ids of the given records, loads those parents, and sets each
   * parent on every child that points at it. It then recurses on the loaded parents, so the whole
   * ancestor chain is linked, and stops at a level where the holder returns no parents. Example:
   * if A and B have parent P and P has parent R, the first pass sets P on A and B and the second
   * sets R on P.
   */
  private void setMappingsParents(List<Mapping> mappings, Lang lang) {
    if (mappings != null && !mappings.isEmpty()) {
      Set<Long> parentIds = mappings.stream()
          .filter(m -> m.getParentId() != null)
          .map(Mapping::getParentId)
          .collect(Collectors.toSet());
      List<Mapping> parents = mappingHolder.getMappings(parentIds, lang);
      if (parents != null && !parents.isEmpty()) {
        Map<Long, List<Mapping>> groupedByParent = mappings.stream()
            .filter(m -> m.getParentId() != null)
            .collect(Collectors.groupingBy(Mapping::getParentId, Collectors.toList()));
        for (Mapping parent : parents) {
          List<Mapping> group = groupedByParent.get(parent.getId());
          if (group != null) {
            group.forEach(m -> m.setParent(parent));
          }
        }
        setMappingsParents(parents, lang);
      }
    }
  }

  public Mapping getMapping(Long mappingId) {
    return getMapping(mappingId, null);
  }

  public Mapping getMapping(Long mappingId, Lang lang) {
    // Wraps the single id in a set so the batch lookup can be reused; only the first returned
    // record is used.
    List<Mapping> mappings = mappingHolder.getMappings(new HashSet<>(Arrays.asList(mappingId)), lang);
    if (mappings != null && !mappings.isEmpty()) {
      Mapping mapping = mappings.iterator().next();
      addMappingParent(mapping, lang);
      return mapping;
    }
    return null;
  }

  private void addMappingParent(Mapping mapping, Lang lang) {
    // Reads the parent from the holder's parent index, not from the record's parentId field;
    // getMapping recurses through this method, so each ancestor costs one lookup.
    Long parentId = mappingHolder.getParent(mapping.getId());
    if (parentId != null) {
      mapping.setParent(getMapping(parentId, lang));
    }
  }

  /**
   * Идентификаторы данного объекта из ресурса.
   * Если сам объект не найден, возвращает идентификаторы его детей или родителя.
   * Если у вышестоящих объектов так же нет связей, возвращает null.
   * Самый нижний уровень проверяется в первую очередь.
   */
  public Set<String> getResourceIds(long resourceId, long mappingId) {
    Set<String> resourceIds = new HashSet<>();
    addResourceIds(resourceIds, resourceId, mappingId);
    if (resourceIds.isEmpty()) {
      // Children are searched only when the object itself has no ids, and the whole subtree is
      // collected, not just the first level.
      addChildResourceIds(resourceIds, resourceId, mappingId);
      if (resourceIds.isEmpty()) {
        // Ancestors are tried last and only when neither the object nor any descendant has ids.
        addParentResourceIds(resourceIds, resourceId, mappingId);
      }
    }
    if (!resourceIds.isEmpty()) {
      return resourceIds;
    }
    return null;
  }

  private void addResourceIds(Set<String> resourceIds, long resourceId, long mappingId) {
    Set<String> ids = mappingHolder.getObjectIds(mappingId, resourceId);
    if (ids != null) {
      resourceIds.addAll(ids);
    }
  }

  /**
   * Walks the subtree depth first, adding each child's descendants before the child's own ids;
   * everything lands in one set, so duplicate ids collapse.
   */
  private void addChildResourceIds(Set<String> resourceIds, long resourceId, long mappingId) {
    Set<Long> childrenIds = mappingHolder.getChildren(mappingId);
    if (childrenIds != null) {
      for (Long child : childrenIds) {
        addChildResourceIds(resourceIds, resourceId, child);
        addResourceIds(resourceIds, resourceId, child);
      }
    }
  }

  /**
   * Climbs one parent at a time and stops at the first ancestor that yields any ids, or when no
   * parent is left. The emptiness check relies on the set being empty on entry, as getResourceIds
   * ensures. Example: for 5 -> 3 -> 1, where 3 has no ids and 1 has some, the set ends with 1's
   * ids.
   */
  private void addParentResourceIds(Set<String> resourceIds, long resourceId, long mappingId) {
    Long parentId = mappingHolder.getParent(mappingId);
    if (parentId != null) {
      addResourceIds(resourceIds, resourceId, parentId);
      if (resourceIds.isEmpty()) {
        addParentResourceIds(resourceIds, resourceId, parentId);
      }
    }
  }

  public List<Mapping> getMapping(MapType mapType, Lang lang, Set<Long> resourceIds) {
    return getMapping(mapType.name(), lang, resourceIds);
  }
  
  /**
   * Unions the record ids of this type across every listed resource, then loads them in one batch
   * with parents linked; resourceIds must not be null, and the method returns null when nothing
   * matches.
   */
  public List<Mapping> getMapping(String mapType, Lang lang, Set<Long> resourceIds) {
    Set<Long> mappingIds = new HashSet<>();
    for (Long resourceId : resourceIds) {
      Set<Long> resourceMappingIds = mappingHolder.getMappingIds(mapType, resourceId);
      if (resourceMappingIds != null) {
        mappingIds.addAll(resourceMappingIds);
      }
    }
    if (!mappingIds.isEmpty()) {
      List<Mapping> mappings = mappingHolder.getMappings(mappingIds, lang);
      if (mappings != null && !mappings.isEmpty()) {
        setMappingsParents(mappings, lang);
        return mappings;
      }
    }
    return null;
  }

  public List<Mapping> getMapping(MapType mapType, Set<Long> resourceIds) {
    return getMapping(mapType.name(), null, resourceIds);
  }
  
  public List<Mapping> getMapping(String mapType, Set<Long> resourceIds) {
    return getMapping(mapType, null, resourceIds);
  }

  public Map<Long, Mapping> getMappings(MapType mapType) {
    return getMappings(mapType.name());
  }
  
  public Map<Long, Mapping> getMappings(String mapType) {
    Set<Long> mappingIds = mappingHolder.getMappingIds(mapType);
    if (mappingIds != null) {
      List<Mapping> mappings = mappingHolder.getMappings(mappingIds, null);
      if (mappings != null && !mappings.isEmpty()) {
        // Keyed by record id; if the holder returns the same id twice, the first record is kept.
        return mappings.stream().collect(Collectors.toConcurrentMap(Mapping::getId, m -> m, (m1, m2) -> m1));
      }
    }
    return null;
  }

  public Set<Long> getChildren(long parentId) {
    return mappingHolder.getChildren(parentId);
  }

  // формирует номер рейса ресурса из данных сегмента
  public static String getResourceTripNumber(Segment segment, long resourceId) {
    // A trip id already stored on the segment is returned as is, and nothing else is built.
    if (segment.getTripRresourceId() != null && !segment.getTripRresourceId().isEmpty()) {
      return segment.getTripRresourceId();
    }
    // Otherwise the result is "res:<resourceId>" followed by whichever parts are present, each
    // after a slash: segment number, route number or else the route names, departure id, arrival
    // id and departure time. Example: resource 7, number 12, no route, stops A and B and no date
    // give res:7/12/A/B.
    StringBuilder tripNumber = new StringBuilder();
    tripNumber.append("res:").append(resourceId);
    if (isNotEmpty(segment.getNumber())) {
      tripNumber.append("/").append(segment.getNumber());
    }
    if (segment.getRoute() != null) {
      if (isNotEmpty(segment.getRoute().getNumber())) {
        tripNumber.append("/").append(segment.getRoute().getNumber());
      } else if (segment.getRoute().getName() != null) {
        // Every name entry is written as lang:name followed by a slash, so this part keeps a
        // trailing slash before the next separator.
        StringBuilder routeName = new StringBuilder();
        for (Map.Entry<Lang, String> routeEntry : segment.getRoute().getName().entrySet()) {
          routeName.append(routeEntry.getKey()).append(":").append(routeEntry.getValue()).append("/");
        }
        if (routeName.length() != 0) {
          tripNumber.append("/").append(routeName);
        }
      }
    }
    if (segment.getDeparture() != null && isNotEmpty(segment.getDeparture().getId())) {
      tripNumber.append("/").append(segment.getDeparture().getId());
    }
    if (segment.getArrival() != null && isNotEmpty(segment.getArrival().getId())) {
      tripNumber.append("/").append(segment.getArrival().getId());
    }
    if (segment.getDepartureDate() != null) {
      return tripNumber.append("/").append(StringUtil.timeFormat.format(segment.getDepartureDate())).toString();
    }
    return tripNumber.toString();
  }
  
  private static boolean isNotEmpty(String value) {
    return value != null && !value.isEmpty();
  }
  
  /**
   * First run 20 minutes after start, then 20 minutes after each run ends.
   */
  @Scheduled(initialDelay = 1200000L, fixedDelay = 1200000L)
  public void autoUpdateMapping() {
    if (!Config.isDisabledAutoUpdate()) {
      updateAllMapping();
    }
  }
  
  public void updateAllMapping() {
    // The class lock makes full reloads of mappings and of unmappings run one at a time, across
    // both kinds.
    synchronized (MappingService.class) {
      MappingHolder mappingHolder = createMappingHolder();
      // The new holder is filled before it is assigned, so the field never points at a holder that
      // is still loading.
      mappingHolder.fillMapping();
      MappingHolder prev = this.mappingHolder;
      this.mappingHolder = mappingHolder;
      // The old holder is cleared only after the field has been switched to the new one.
      prev.clear();
      LOGGER.info("All mapping loaded.");
    }
  }
  
  /**
   * Runs the per-type task on its own thread and blocks until it ends; that task writes the cache,
   * not the live holder.
   */
  public void updateMapping(MapType mapType) {
    MappingUpdateTask updateTask = new MappingUpdateTask(mapType.name());
    startAndWaitUpdateTaskSuccessful(updateTask);
  }

  public Mapping saveMapping(MapType mapType, Mapping mappingData) {
    // If the REST call throws, the holder is left unchanged; on success the holder stores the
    // record the service returned, not the argument.
    Mapping created = restService.postMapping(mappingData);
    mappingHolder.setMapping(mapType.name(), created);
    return created;
  }

  public void mapResourceObject(MapType mapType, long mappingId, long resourceId, String resourceObjectId) {
    // The holder is updated only if the REST call returns without throwing, and the same order
    // applies to unmapping below.
    restService.mapResourceObject(mappingId, resourceId, resourceObjectId);
    mappingHolder.setResourceMapping(mapType.name(), mappingId, resourceId, resourceObjectId);
  }

  public void unmapResourceObject(MapType mapType, long mappingId, long resourceId, String resourceObjectId) {
    restService.unmapResourceObject(mappingId, resourceId, resourceObjectId);
    mappingHolder.removeResourceMapping(mapType.name(), mappingId, resourceId, resourceObjectId);
  }
  
  /**
   * First run 20 seconds after start, then 20 minutes after each run ends.
   */
  @Scheduled(initialDelay = 20000L, fixedDelay = 1200000L)
  public void autoUpdateUnmapping() {
    if (!Config.isDisabledAutoUpdate()) {
      updateAllUnmapping();
    }
  }

  public void updateAllUnmapping() {
    synchronized (MappingService.class) {
      UnmappingHolder unmappingHolder = createUnmappingHolder();
      unmappingHolder.fillUnmapping();
      UnmappingHolder prev = this.unmappingHolder;
      this.unmappingHolder = unmappingHolder;
      prev.clear();
      LOGGER.info("All unmapping loaded.");
    }
  }
  
  public void updateUnmapping(MapType mapType) {
    UnmappingUpdateTask updateTask = new UnmappingUpdateTask(mapType.name());
    startAndWaitUpdateTaskSuccessful(updateTask);
  }
  
  /**
   * Starts a new thread for each call and joins it, so the caller waits. If the wait is
   * interrupted, the error is logged and the method returns without waiting further.
   */
  private void startAndWaitUpdateTaskSuccessful(Runnable updateTask) {
    Thread updateThread = new Thread(updateTask);
    updateThread.start();
    try {
      updateThread.join();
    } catch (InterruptedException e) {
      LOGGER.error("Wait update " + MapType.GEO + " " + updateTask.getClass().getName() + " error", e);
    }
  }

  public Unmapping getUnmapping(String type, long resourceId, String resourceMapId) {
    return unmappingHolder.getUnmapping(type, resourceId, resourceMapId);
  }
  
  public Unmapping getUnmapping(MapType type, long resourceId, String resourceMapId) {
    return getUnmapping(type.name(), resourceId, resourceMapId);
  }
  
  public void saveUnmapping(Unmapping unmapping) {
    // Runs asynchronously on the LOCALITY pool. An unmapping is stored and posted only if none
    // with the same type, resource and resource map id is held. A RestClientException from the
    // post is dropped, and the entry stays in the holder.
    ThreadPoolStore.execute(PoolType.LOCALITY, () -> {
      if (unmappingHolder.getUnmapping(unmapping.getType().name(),
              unmapping.getResourceId(), unmapping.getResourceMapId()) == null) {
        unmappingHolder.setUnmapping(unmapping.getType().name(), unmapping);
        try {
          restService.postUnmapping(unmapping);
        } catch (RestClientException e) {
        }
      }
    });
  }
  
  public List<Unmapping> getResourceUnmapping(MapType type, long resourceId) {
    return unmappingHolder.getResourceUnmapping(type.name(), resourceId);
  }
  
  public CacheHandler getCache() {
    return cache;
  }
  
  public static String getMappingKey(String mapType) {
    // Example: type GEO gives mapping.cache.GEO when filtering is on and mapping.cache.GEO.all
    // when it is off.
    return CACHE_KEY + mapType + (Config.isFilterMapped() ? "" : NOT_FILTERED);
  }
  
  public static String getUnmappingKey(String mapType) {
    return UNMAPPING_CACHE_KEY + mapType;
  }

  @Override
  public void onApplicationEvent(ContextRefreshedEvent event) {
    if (!Config.isDisabledAutoLoad()) {
      // The initial load runs on a separate thread so the refresh event handler returns at once;
      // mappings load before unmappings.
      Thread thread = new Thread(() -> {
        updateAllMapping();
        updateAllUnmapping();
      });
      thread.start();
    }
  }
}
