package com.ellelia.xtest.results.api.suppressions;

/**
 * Possible suppression types
 */
public enum ESuppressionType {

  /**
   * Suppresses a given rule for a specific line
   */
  RuleForLine,

  /**
   * Suppresses a given rule for an entire file
   */
  RuleForFile,

  /**
   * Suppresses all rules for an entire file
   */
  AllRulesForFile
}
