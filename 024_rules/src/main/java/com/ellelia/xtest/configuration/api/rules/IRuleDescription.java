package com.ellelia.xtest.configuration.api.rules;

import java.util.Map;

/**
 * Read-only view of one rule's identity, placement, severity, scope and documentation.
 */
public interface IRuleDescription {

  String getRuleId();

  String getCategoryId();

  String getProviderId();

  String getAnalyzerId();

  String getHeader();

  /**
   * An int severity; its range is not checked here.
   */
  int getSeverity();

  RuleScope getScope();

  boolean hasQuickfix();

  /**
   * @return separator used in this rule id and category ids, or 0 if there is no separator
   */
  char getSeparator();

  /**
   * @return additional attributes defined for the rule
   */
  Map<String, String> getAttributes();

  IRuleDescriptionBody getBody();

  Map<String, String> getDefaultParameters();

}
