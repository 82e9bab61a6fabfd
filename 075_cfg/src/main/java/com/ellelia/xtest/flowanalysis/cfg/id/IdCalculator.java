/*
 * Hands out small sequential ids on each thread, with separate counters for UnknownValue instances
 * and for all other identifiables, until suspiciousPointAnalysisFinished resets both.
 */
package com.ellelia.xtest.flowanalysis.cfg.id;

import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Assigns per-thread sequential ids to identifiable objects, keyed by their hash codes.
 *
 */
public class IdCalculator {
  private Map<Integer, Integer> _valuesMap = new HashMap<>();
  private Map<Integer, Integer> _othersMap = new HashMap<>();

  public int getId(IIdentifiable identifiable) {
    Integer hashCode = Integer.valueOf(identifiable.hashCode());
    if (identifiable instanceof UnknownValue) {
      // The id is the map size before insertion, so ids run 0, 1, 2 in first-seen order; objects
      // with equal hash codes share one id.
      _valuesMap.putIfAbsent(hashCode, _valuesMap.size());
      return _valuesMap.get(hashCode);
    } else {
      _othersMap.putIfAbsent(hashCode, _othersMap.size());
      return _othersMap.get(hashCode);
    }
  }

  public void suspiciousPointAnalysisFinished() {
    _valuesMap.clear();
    _othersMap.clear();
  }

  public static IdCalculator get() {
    return INSTANCE.get();
  }

  /**
   * Each thread gets its own calculator, so ids handed out on different threads are independent.
   */
  protected static ThreadLocal<IdCalculator> INSTANCE = new ThreadLocal<IdCalculator>() {
    @Override
    protected IdCalculator initialValue() {
      return new IdCalculator();
    }
  };
}
