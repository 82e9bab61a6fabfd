package com.ellelia.xtest.configuration.api.rules;

/**
 * Rule Type
 * 
 */
public enum RuleType
{
  CodeDuplication,
  CodingStandards,
  FlowAnalysis,
  Metrics;

  private static final String RULE_TYPE_CODING_STANDARDS = "codingstandards";
  private static final String RULE_TYPE_CODE_DUPLICATION = "codeduplication";
  private static final String RULE_TYPE_FLOW_ANALYSIS = "flowanalysis";
  private static final String RULE_TYPE_METRICS = "metrics";

  private static final String DTP_RULE_TYPE_CODING_STANDARDS = "CS";
  private static final String DTP_RULE_TYPE_CODE_DUPLICATION = "DC";
  private static final String DTP_RULE_TYPE_FLOW_ANALYSIS = "FA";
  private static final String DTP_RULE_TYPE_METRICS = "MA";

  /**
   * Parses string containing DTP rule type.
   * @param sValue string to be parsed.
   * @return rule type as an enum value.
   */
  public static RuleType parseDtpValue( String sValue )
  {
    // A null value falls back to CodingStandards, just like an unrecognized code. Callers
    // therefore never get null back and cannot distinguish a missing code from a coding standards
    // rule.
    if( sValue == null ) {
      return CodingStandards;
    }
    // DTP codes are matched case-sensitively, unlike setting values. For example, "fa" maps to
    // CodingStandards and not FlowAnalysis.
    if( DTP_RULE_TYPE_CODING_STANDARDS.equals( sValue ) ) {
      return CodingStandards;
    }
    if( DTP_RULE_TYPE_CODE_DUPLICATION.equals( sValue ) ) {
      return CodeDuplication;
    }
    if( DTP_RULE_TYPE_FLOW_ANALYSIS.equals( sValue ) ) {
      return FlowAnalysis;
    }
    if( DTP_RULE_TYPE_METRICS.equals( sValue ) ) {
      return Metrics;
    }
    return CodingStandards;
  }

  /**
   * Parses string containing rule type.
   * @param sValue string to be parsed.
   * @return rule type as an enum value.
   */
  public static RuleType parseSettingValue( String sValue )
  {
    // A null value yields CodingStandards, the same fallback used for any unrecognized setting
    // string.
    if( sValue == null ) {
      return CodingStandards;
    }
    // Setting values are compared ignoring case, so "FlowAnalysis" and "flowanalysis" both parse
    // to FlowAnalysis.
    if( RULE_TYPE_CODING_STANDARDS.equalsIgnoreCase( sValue ) ) {
      return CodingStandards;
    }
    if( RULE_TYPE_CODE_DUPLICATION.equalsIgnoreCase( sValue ) ) {
      return CodeDuplication;
    }
    if( RULE_TYPE_FLOW_ANALYSIS.equalsIgnoreCase( sValue ) ) {
      return FlowAnalysis;
    }
    if( RULE_TYPE_METRICS.equalsIgnoreCase( sValue ) ) {
      return Metrics;
    }
    return CodingStandards;
  }

  /**
   * Returns string representation of this rule type. It may be used as a settings value.
   * @return string representation of this rule type. 
   */
  public String toSettingValue()
  {
    // Round trip rule: parseSettingValue(t.toSettingValue()) returns t for every constant. Any new
    // constant needs a string here and a matching branch in parseSettingValue.
    switch( this ) {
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

  /**
   * Returns DTP value of this rule type. 
   * @return DTP string representation of this rule type. 
   */
  public String toDtpValue()
  {
    // Round trip rule: parseDtpValue(t.toDtpValue()) returns t for every constant. A constant
    // without a code here is reported as "CS".
    switch( this ) {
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
