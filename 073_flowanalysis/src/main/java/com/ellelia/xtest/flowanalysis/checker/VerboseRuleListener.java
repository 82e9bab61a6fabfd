package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;

import java.util.Map;

/**
 * Holds the contract of objects that add diagnostic details to found violations.
 */
public final class VerboseRuleListener {

  /**
   * Holder of the nested contract only; it is never instantiated.
   */
  private VerboseRuleListener() {}

  /**
   * Adds diagnostic details of a found violation as attributes.
   */
  public interface IViolationEnhancer {
    /**
     * Details are written into the given map.
     */
    void enhance( IViolation violation, Map<String, String> attributes );
  }
}
