/*
 * Hands out small per-thread ids in the order that objects' hash codes are first seen.
 * UnknownValue objects are numbered separately from all other objects, and
 * suspiciousPointAnalysisFinished restarts both numberings.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.internal;

import com.ellelia.xtest.flowanalysis.api.IIdentifiable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.UnknownValue;

import java.util.HashMap;
import java.util.Map;

public class IdCalculator {

  public IdCalculator() {
    _valuesMap = new HashMap<>();
    _othersMap = new HashMap<>();
  }

  public int getId(IIdentifiable obj) {
    Integer hashCode = Integer.valueOf( obj.hashCode() );
    Map<Integer, Integer> map = ( obj instanceof UnknownValue ) ? _valuesMap : _othersMap;
    // Objects with equal hash codes share an id. Three new hashes get 0, 1 and 2.
    map.putIfAbsent( hashCode, map.size() );
    return map.get( hashCode );
  }

  public void suspiciousPointAnalysisFinished() {
    _valuesMap.clear();
    _othersMap.clear();
  }

  private Map<Integer, Integer> _valuesMap;

  private Map<Integer, Integer> _othersMap;

  public static IdCalculator get() {
    return INSTANCE.get();
  }

  protected static ThreadLocal<IdCalculator> INSTANCE = new ThreadLocal<IdCalculator>() {
    @Override
    protected IdCalculator initialValue() {
      return new IdCalculator();
    }
  };
}
