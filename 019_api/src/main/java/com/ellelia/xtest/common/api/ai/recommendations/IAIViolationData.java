package com.ellelia.xtest.common.api.ai.recommendations;

import com.ellelia.xtest.common.api.ISourceRange;

import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Interface to get access to violation data.
 */
public interface IAIViolationData
{
  String getViolationMessage();

  String getRuleId();

  /**
   * Annotations keyed by an integer, with each set keeping insertion order.
   */
  Map<Integer, LinkedHashSet<String>> getAnnotations();

  /**
   * @return source range around the violation
   */
  ISourceRange getCtxSourceRange();

}
