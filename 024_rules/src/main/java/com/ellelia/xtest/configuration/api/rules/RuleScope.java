/*
 * Scope levels a rule can apply to, each with optional extra spellings that adapt also accepts.
 */
package com.ellelia.xtest.configuration.api.rules;

public enum RuleScope {

  line,

  method,

  clazz("class"),

  file,

  namespace("package"),

  project;

  private final String[] _valueVariants;

  private RuleScope(final String... valueVariants) {
    _valueVariants = valueVariants;
  }

  public String[] variants() {
    return _valueVariants;
  }

  /**
   * Lowercases the input, then tests each constant's name before its variants, so "CLASS" gives
   * clazz and "Package" gives namespace; null or unknown text gives null.
   */
  public static RuleScope adapt(String sValue) {
    if (sValue == null) {
      return null;
    }
    sValue = sValue.toLowerCase();
    for (final RuleScope scope : RuleScope.values()) {
      if (sValue.equals(scope.name())) {
        return scope;
      }
      for (final String sVariant : scope.variants()) {
        if (sValue.equals(sVariant)) {
          return scope;
        }
      }
    }
    return null;
  }
}
