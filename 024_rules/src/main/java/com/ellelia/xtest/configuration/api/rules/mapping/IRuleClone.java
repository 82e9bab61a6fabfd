package com.ellelia.xtest.configuration.api.rules.mapping;

import java.util.Map;

/**
 * A new rule copied from an existing rule under its own unique id, with its own header and
 * severity and optional overrides of default parameter values.
 */
public interface IRuleClone {
  /**
   * Returns the id of the original rule (complete rule id, useful for tool rules).
   * <p>
   * The rule id is unique. It is never <code>null</code>.
   * 
   * @return the id.
   */
  String getOriginalId();

  /**
   * Returns the id of the clone rule.
   * <p>
   * The rule id is unique. It is never <code>null</code>.
   * 
   * @return the id.
   */
  String getNewId();

  /**
   * Returns the header of the clone rule.
   * <p>
   * The header is never <code>null</code>.
   * 
   * @return the header.
   */
  String getHeader();

  /**
   * Returns the severity of the clone.
   * 
   * @return the severity (1-5).
   */
  int getSeverity();

  /**
   * Returns mapping for default rule parameters.
   * 
   * @return A map from parameter id to the override value or {@code null} if default values are not overriden.
   */
  Map<String, String> getOverridenDefaultParameters();
}
