/*
 * Kinds of rule provider, each with two text forms: a lowercase setting word and a two-letter DTP
 * code. Each parse method maps text back to a type and falls back to CodingStandards on null or
 * unknown input. Each to- method gives the matching form, so parsing its result with the matching
 * parse method returns the same constant.
 */
package com.ellelia.xtest.configuration.api.rules;

public enum RuleType {

  CodeDuplication, CodingStandards, FlowAnalysis, Metrics;

  /**
   * Setting words, compared ignoring case in parseSettingValue.
   */
  private static final String RULE_TYPE_CODE_DUPLICATION = "codeduplication";
  private static final String RULE_TYPE_CODING_STANDARDS = "codingstandards";
  private static final String RULE_TYPE_FLOW_ANALYSIS = "flowanalysis";
  private static final String RULE_TYPE_METRICS = "metrics";

  /**
   * DTP codes, compared exactly in parseDtpValue.
   */
  private static final String DTP_RULE_TYPE_CODE_DUPLICATION = "DC";
  private static final String DTP_RULE_TYPE_CODING_STANDARDS = "CS";
  private static final String DTP_RULE_TYPE_FLOW_ANALYSIS = "FA";
  private static final String DTP_RULE_TYPE_METRICS = "MA";

  /**
   * Exact match against the four codes: "FA" gives FlowAnalysis, while "fa" falls through to
   * CodingStandards.
   */
  public static RuleType parseDtpValue(final String sValue) {
    if (sValue == null) {
      return RuleType.CodingStandards;
    }
    if (RuleType.DTP_RULE_TYPE_CODING_STANDARDS.equals(sValue)) {
      return RuleType.CodingStandards;
    }
    if (RuleType.DTP_RULE_TYPE_CODE_DUPLICATION.equals(sValue)) {
      return RuleType.CodeDuplication;
    }
    if (RuleType.DTP_RULE_TYPE_FLOW_ANALYSIS.equals(sValue)) {
      return RuleType.FlowAnalysis;
    }
    if (RuleType.DTP_RULE_TYPE_METRICS.equals(sValue)) {
      return RuleType.Metrics;
    }
    // Use common case as default
    return RuleType.CodingStandards;
  }

  /**
   * Same fallback, but the comparison ignores case: "FlowAnalysis" and "FLOWANALYSIS" both give
   * FlowAnalysis, while "flow analysis", with a space, gives CodingStandards.
   */
  public static RuleType parseSettingValue(final String sValue) {
    if (sValue == null) {
      return RuleType.CodingStandards;
    }
    if (RuleType.RULE_TYPE_CODING_STANDARDS.equalsIgnoreCase(sValue)) {
      return RuleType.CodingStandards;
    }
    if (RuleType.RULE_TYPE_CODE_DUPLICATION.equalsIgnoreCase(sValue)) {
      return RuleType.CodeDuplication;
    }
    if (RuleType.RULE_TYPE_FLOW_ANALYSIS.equalsIgnoreCase(sValue)) {
      return RuleType.FlowAnalysis;
    }
    if (RuleType.RULE_TYPE_METRICS.equalsIgnoreCase(sValue)) {
      return RuleType.Metrics;
    }
    // Use common case as default
    return RuleType.CodingStandards;
  }

  /**
   * The default branch is reached only by a constant that no case lists.
   */
  public String toSettingValue() {
    switch (this) {
    case CodeDuplication:
      return RULE_TYPE_CODE_DUPLICATION;
    case CodingStandards:
      return RULE_TYPE_CODING_STANDARDS;
    case FlowAnalysis:
      return RULE_TYPE_FLOW_ANALYSIS;
    case Metrics:
      return RULE_TYPE_METRICS;
    default:
      return RULE_TYPE_CODING_STANDARDS;
    }
  }

  public String toDtpValue() {
    switch (this) {
    case CodeDuplication:
      return DTP_RULE_TYPE_CODE_DUPLICATION;
    case CodingStandards:
      return DTP_RULE_TYPE_CODING_STANDARDS;
    case FlowAnalysis:
      return DTP_RULE_TYPE_FLOW_ANALYSIS;
    case Metrics:
      return DTP_RULE_TYPE_METRICS;
    default:
      return DTP_RULE_TYPE_CODING_STANDARDS;
    }
  }

}
