package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data;

import com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.lang.ICompactMethod;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The compact methods met while compact data was built, by unique key.
 */
public final class CompactLanguageElementsCache {

  /**
   * This is a shared instance, and its entries stay until clear() is called.
   */
  public static final CompactLanguageElementsCache INSTANCE = new CompactLanguageElementsCache();

  /**
   * This map rejects null keys and values, so putMethod needs a non-null unique id.
   */
  private final Map<String, ICompactMethod> _methods = new ConcurrentHashMap<String, ICompactMethod>();

  private CompactLanguageElementsCache() {}

  /**
   * Returns the method with the unique key, or null.
   */
  public ICompactMethod getMethod( String sUniqueId ) {
    // The null guard is needed because a get with a null key would throw here.
    return sUniqueId == null ? null : _methods.get( sUniqueId );
  }

  void putMethod( ICompactMethod method ) {
    _methods.put( method.getUniqueId(), method );
  }

  public void clear() {
    _methods.clear();
  }
}
