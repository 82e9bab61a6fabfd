package com.ellelia.xtest.configuration.api.rules.mapping;

import java.util.Map;

/**
 * Maps an existing rule onto a new id. Header and severity may equal the original's, and parameter
 * overrides are null when none are set.
 */
public interface IRuleMapping {
  /**
   * Returns the id of the mapped rule.
   * <p>
   * The rule id is unique. It is never <code>null</code>.
   * 
   * @return the id.
   */
  String getOriginalId();

  /**
   * Returns the id of the new rule (complete rule id, useful for tool rules).
   * <p>
   * The rule id is unique. It is never <code>null</code>.
   * 
   * @return the id.
   */
  String getNewId();

  /**
   * Returns the header of the rule.
   * <p>
   * The header is never <code>null</code>. It can be same as original header.
   * 
   * @return the header.
   */
  String getHeader();

  /**
   * Returns the severity of the rule.
   * 
   * @return the severity (1-5). It can be same as original severity.
   */
  int getSeverity();

  /**
   * Returns mapping for default rule parameters.
   * 
   * @return A map from parameter id to the override value or {@code null} if default values are not overriden.
   */
  Map<String, String> getOverridenDefaultParameters();
}
