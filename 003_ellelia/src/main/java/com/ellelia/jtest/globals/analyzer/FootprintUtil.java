package com.ellelia.jtest.globals.analyzer;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ellelia.jtest.database.api.IDatabaseFacade;
import com.ellelia.jtest.database.containers.FootprintContainer;
import com.ellelia.jtest.database.exceptions.DAOException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

/**
 * Maintains cache of used compilation hashes. If hash is not found in cache, value is searched for in DB.
 */
public class FootprintUtil {

  /**
   * Upper bound on cached footprints; soft values also let the collector drop entries under memory
   * pressure.
   */
  private static final int MAX_SIZE = 800;

  private static Cache<Object, Object> cache = null;

  /**
   * Volatile so the unlocked null checks in init and isCompilationCreated see the set published
   * under the lock.
   */
  private static volatile Set<String> _IDENTIFIERS_SET = null;

  private static final Object _LOCK = new Object();

  private FootprintUtil(){
  }

  /**
   * Initialize compilation hashes cache
   */
  public static void init(IDatabaseFacade databaseFacade) {
    // Double-checked initialization: the fast path skips locking once the identifier set exists.
    if(_IDENTIFIERS_SET != null) {
      return;
    }
    synchronized(_LOCK){
      if(_IDENTIFIERS_SET != null) {
        return;
      }
      try {
        cache = CacheBuilder.newBuilder()
            .maximumSize(MAX_SIZE)
            .softValues()
            .build();
        // Set is published before it is filled, so concurrent readers may briefly see an
        // incomplete identifier set.
        _IDENTIFIERS_SET = Collections.synchronizedSet(new HashSet<>());
        _IDENTIFIERS_SET.addAll(databaseFacade.getAllTypeIdentifiers());
      } catch(DAOException e) {
        Logger.getLogger().warn(e);
      }
    }
  }

  /**
   * Dispose cache.
   */
  public static void clear() {
    // Clearing under the same lock as init keeps a reset from interleaving with initialization.
    synchronized(_LOCK) {
      if(_IDENTIFIERS_SET != null) {
        _IDENTIFIERS_SET.clear();
        _IDENTIFIERS_SET = null;
      }
      if(cache != null) {
        cache.cleanUp();
        cache = null;
      }
    }
  }

  /**
   * Check if a compilation already exists in database or in memory
   * @param sCompilationId compilation ID
   * @return true if compilation with given id already exists in database or in cache
   */
  public static boolean isCompilationCreated(String sCompilationId) {
    // Before init, or after clear, every compilation is reported as not created.
    return _IDENTIFIERS_SET != null ? _IDENTIFIERS_SET.contains(sCompilationId) : false;
  }

  /**
   * Add a new compilation id to cache.
   * @param sCompilationId compilation ID
   */
  public static void addIdentifier(String sCompilationId) {
    // Requires init to have run; the set is null otherwise.
    _IDENTIFIERS_SET.add(sCompilationId);
  }

  /**
   * Gets footprints from cache. If a hash is not present in cache, searches it in DB.
   * @param identifiers collection of identifiers
   * @return a map of footprints with identifiers as keys
   */
  public static Map<String, FootprintContainer> getFootprints(IDatabaseFacade databaseFacade, Collection<String> identifiers) {
    Map<String, FootprintContainer> compilationFootprints = new HashMap<>();
    // Only identifiers known to exist are looked up, so unknown ones never reach the cache or
    // database.
    Collection<String> filteredIdentifiers = filterIdentifiers(identifiers);
    if(filteredIdentifiers.isEmpty()) {
      return compilationFootprints;
    }
    for(Iterator<String> iterator = filteredIdentifiers.iterator(); iterator.hasNext();) {
      String identifier = iterator.next();
      Object footPrint = cache.getIfPresent(identifier);
      if(footPrint != null) {
        compilationFootprints.put(identifier, (FootprintContainer)footPrint);
        // Cache hits are removed so the database query below only asks for misses.
        iterator.remove();
      }
    }
    if(filteredIdentifiers.isEmpty()) {
      return compilationFootprints;
    }
    try {
      // Database results are also stored in the cache by prepareFootprintsMap; a failure leaves
      // only the cache hits in the result.
      compilationFootprints.putAll(prepareFootprintsMap(databaseFacade.getCompilationFootprints(filteredIdentifiers)));
    } catch(DAOException e) {
      Logger.getLogger().warn(e);
    }
    return compilationFootprints;
  }

  private static Collection<String> filterIdentifiers(final Collection<String> identifiers) {
    // Collects into a mutable list because getFootprints removes cache hits from it.
    return identifiers.stream().filter(s -> isCompilationCreated(s)).collect(Collectors.toList());
  }

  /**
   * Gets footprints from cache. If a footprint is not present in cache, searches it in DB.
   * @param sCompilationId an identifier
   * @return a container with given id, null when id does not exist in database
   */
  public static FootprintContainer getCompilationFootPrint(IDatabaseFacade databaseFacade, String sCompilationId) {
    try {
      // Loads from the database on a cache miss; unknown identifiers return null without touching
      // the database.
      return isCompilationCreated(sCompilationId) ? (FootprintContainer)cache.get(sCompilationId,
          () -> databaseFacade.getCompilationFootprint(sCompilationId)) : null;
    } catch(ExecutionException e) {
      Logger.getLogger().warn(e);
    }
    return null;
  }

  private static Map<String, FootprintContainer> prepareFootprintsMap(Collection<FootprintContainer> footprints){
    Map<String, FootprintContainer> result = new HashMap<>();
    for(FootprintContainer footprint: footprints){
      result.put(footprint.identifier, footprint);
      cache.put(footprint.identifier, footprint);
    }
    return result;
  }

  /**
   * Add a footprint to cache
   * @param footprintContainer container
   */
  public static void addFootprint(FootprintContainer footprintContainer) {
    // Keeps cache and identifier set consistent so the new compilation is reported as created.
    cache.put(footprintContainer.identifier, footprintContainer);
    _IDENTIFIERS_SET.add(footprintContainer.identifier);
  }

  /**
   * Invalidate footprint in cache
   * @param footprint container
   */
  public static void invalidate(FootprintContainer footprint) {
    // Drops only the cached footprint; the identifier stays known, so the next lookup reloads it
    // from the database.
    cache.invalidate(footprint.identifier);
    _IDENTIFIERS_SET.add(footprint.identifier);
  }

}
