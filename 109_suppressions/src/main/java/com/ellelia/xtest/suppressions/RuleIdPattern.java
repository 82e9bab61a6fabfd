/*
 * Turns suppression pattern text into a rule or category id, an optional minimum severity and a
 * separator, then tests violation rule ids against it. parse first tries the whole text as a known
 * rule or category, then ALL, then splits a trailing '-' number off as a severity and retries the
 * lookup on the prefix. Text that resolves to none of these becomes an unknown pattern. match
 * treats the stored id as a prefix that must end at the id's end or at a separator. The rules
 * service is passed into each call rather than held.
 */
package com.ellelia.xtest.suppressions;

import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.configuration.api.rules.ICategoryDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.results.api.IRuleEquivalentViolation;
import com.ellelia.xtest.results.api.IRuleViolation;

/**
 * Rule id pattern object. 
 */
public class RuleIdPattern {

  /**
   * Matches every rule; with a severity suffix, as in ALL-3, it matches only rules of at least
   * that severity.
   */
  public static final String SUPPRESS_ALL = "ALL"; //NON-NLS-1$

  /**
   * Parse the pattern.
   * 
   * @param pattern pattern (categoryId[separator]ruleId[-severity])
   * @param ruleService rules service
   * @return new RuleIdPattern instance
   */
  public static RuleIdPattern parse(String pattern, IRulesService ruleService) {
    RuleIdPattern ruleIdPattern;

    // determine the case when pattern is defined as a rule or category
    if (ruleService != null) {
      IRuleDescription rule = ruleService.getRule(pattern);
      if (rule != null) {
        ruleIdPattern = new RuleIdPattern(
            UNKNOWN_SEVERITY, false, rule.getRuleId(), rule.getSeparator(), pattern, false);
        return ruleIdPattern;
      }
      
      ICategoryDescription category = ruleService.getCategory(pattern);
      if (category != null) {
        ruleIdPattern = new RuleIdPattern(
            UNKNOWN_SEVERITY, false, category.getCategoryId(), category.getSeparator(), pattern, false);
        return ruleIdPattern;
      }
    }
    if (pattern.equals(SUPPRESS_ALL)) {
      ruleIdPattern = new RuleIdPattern(
          UNKNOWN_SEVERITY, true, "", UNKNOWN_CATEGORY_SEPARATOR, pattern, false); //NON-NLS-1$
      return ruleIdPattern;
    }

    // The last '-' starts the severity suffix, and i > 0 keeps a pattern that starts with '-'
    // whole. For ABC.X-2 with no rules service, the result is an unknown pattern with id ABC.X and
    // severity 2.
    int i = pattern.lastIndexOf(SEVERITY_SEPARATOR);
    if (i > 0) {
      int severity = UInteger.parseInt(pattern.substring(i + 1), UNKNOWN_SEVERITY);
      if (severity != UNKNOWN_SEVERITY) {
        String categoryOrRuleId = pattern.substring(0, i);
        if (ruleService != null) {
          IRuleDescription rule = ruleService.getRule(categoryOrRuleId);
          if (rule != null) {
            // When the legacy rule patterns system property is set, a severity written after a
            // known rule id is dropped, so the rule matches at any severity.
            if (LEGACY_RULE_PATTERNS) {
              severity = UNKNOWN_SEVERITY;
            }
            ruleIdPattern = new RuleIdPattern(
                severity, false, rule.getRuleId(), rule.getSeparator(), pattern, false);
            return ruleIdPattern;
          }
          
          ICategoryDescription category = ruleService.getCategory(categoryOrRuleId);
          if (category != null) {
            ruleIdPattern = new RuleIdPattern(
                severity, false, category.getCategoryId(), category.getSeparator(), pattern, false);
            return ruleIdPattern;
          }
        }
        // ALL with a severity keeps the isAll flag, so match compares only severities.
        if (categoryOrRuleId.equals(SUPPRESS_ALL)) {
          ruleIdPattern = new RuleIdPattern(
              severity, true, "", UNKNOWN_CATEGORY_SEPARATOR, pattern, false); //NON-NLS-1$
        } else {
          ruleIdPattern = new RuleIdPattern(
              severity, false, categoryOrRuleId, UNKNOWN_CATEGORY_SEPARATOR, pattern, true);
        }
        return ruleIdPattern;
      } else if (LEGACY_RULE_PATTERNS) {
        String categoryOrRuleId = pattern.substring(0, i);
        if (ruleService != null) {
          IRuleDescription rule = ruleService.getRule(categoryOrRuleId);
          if (rule != null) {
            ruleIdPattern = new RuleIdPattern(
                UNKNOWN_SEVERITY, false, categoryOrRuleId, rule.getSeparator(), pattern, false);
            return ruleIdPattern;
          }
        }
      }
    }
    // The whole text, suffix included, becomes an unknown pattern with no severity and no
    // separator.
    ruleIdPattern = new RuleIdPattern(UNKNOWN_SEVERITY, false, pattern, UNKNOWN_CATEGORY_SEPARATOR, pattern, true);
    return ruleIdPattern;
  }

  private RuleIdPattern(int severity, boolean isAll, String categoryOrRuleId, char separator, String pattern, boolean isUnknown) {
    _severity = severity;
    _isAll = isAll;
    _categoryOrRuleId = categoryOrRuleId;
    _separator = separator;
    _pattern = pattern;
    _isUnknown = isUnknown;
  }

  /**
   * Check if the violation matches the pattern.
   * 
   * @param violation violation
   * @param ruleService rules service
   * @return {@code true} if violation matches the pattern, {@code false} otherwise
   */
  public boolean match(IRuleViolation violation, IRulesService ruleService) {
    String sRuleId = violation.getRuleId();
    String sOriginalRuleId;
    if (violation instanceof IRuleEquivalentViolation) {
      sOriginalRuleId = ((IRuleEquivalentViolation)violation).getOriginalViolation().getRuleId();
    } else {
      sOriginalRuleId = sRuleId;
    }
    return match(sRuleId, sOriginalRuleId, ruleService);
  }

  /**
   * Check if the violation matches the pattern.
   * 
   * @param ruleId rule ID of violation
   * @param sOriginalRuleId rule ID of original violation if equivalent violation
   * @param ruleService rules service
   * @return {@code true} if violation matches the pattern, {@code false} otherwise
   */
  public boolean match(String ruleId, String sOriginalRuleId, IRulesService ruleService) {
    // ALL without a severity matches every violation and needs no lookup.
    if (_isAll && _severity == UNKNOWN_SEVERITY) {
      return true;
    }
    IRuleDescription rule = null;
    IRuleDescription originalRule = null;
    if (ruleService != null) {
      rule = ruleService.getRule(ruleId);
      originalRule = ruleService.getRule(sOriginalRuleId);
    }
    // Severity comes from the original rule, so an equivalent violation is judged by the rule it
    // came from. An unresolved rule gives -1 and therefore fails any severity threshold.
    int severity = originalRule != null ? originalRule.getSeverity() : UNKNOWN_SEVERITY;
    if (_isAll) {
      if (severity >= _severity) {
        return true;
      }
      return false;
    }
    char separator;
    // The separator comes from the violation's rule first, then from the pattern, then from the
    // original rule. Zero means none, and then only an exact id match succeeds.
    if (rule != null) {
      separator = rule.getSeparator();
    } else if (_separator != UNKNOWN_CATEGORY_SEPARATOR) {
      separator = _separator;
    } else if (originalRule != null) {
      separator = originalRule.getSeparator();
    } else {
      separator = UNKNOWN_CATEGORY_SEPARATOR;
    }
    // Unknown patterns first try the full text, severity suffix included. A prefix that ends
    // neither at the id's end nor at a separator returns false at once.
    if (_isUnknown && ruleId.startsWith(_pattern)) {
      if (ruleId.length() == _pattern.length()) {
        return true;
      }
      if (separator != UNKNOWN_CATEGORY_SEPARATOR && ruleId.charAt(_pattern.length()) == separator) {
        return true;
      }
      return false;
    }
    if (severity < _severity) {
      return false;
    }
    String pattern = _categoryOrRuleId;
    // With separator '.', pattern A.B matches A.B and A.B.C but not A.BC.
    if (ruleId.startsWith(pattern)) {
      if (ruleId.length() == pattern.length()) {
        return true;
      }
      if (separator != UNKNOWN_CATEGORY_SEPARATOR && ruleId.charAt(pattern.length()) == separator) {
        return true;
      }
    }
    // A pattern parsed with a different separator is rewritten and retried, so A.B stored with '.'
    // matches A_B_C when the rule uses '_'.
    if (_separator != UNKNOWN_CATEGORY_SEPARATOR && _separator != separator) {
      pattern = pattern.replace(_separator, separator);
      if (ruleId.startsWith(pattern)) {
        if (ruleId.length() == pattern.length()) {
          return true;
        }
        if (ruleId.charAt(pattern.length()) == separator) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Gets pattern.
   * 
   * @return pattern
   */
  public String getPattern() {
    return _pattern;
  }
  
  @Override
  public boolean equals(Object obj) {
    // Equality and the hash both use only the raw text, which keeps them consistent with each
    // other.
    if (!(obj instanceof RuleIdPattern)) {
      return false;
    }
    return _pattern.equals(((RuleIdPattern)obj)._pattern);
  }
  
  @Override
  public int hashCode() {
    return _pattern.hashCode();
  }

  private int _severity;
  private boolean _isAll;
  /**
   * Holds the resolved rule or category id, or the text before a severity suffix, or an empty
   * string for ALL.
   */
  private String _categoryOrRuleId;
  /**
   * Separator the rules service gave for the resolved id, or zero when none is known.
   */
  private char _separator;
  private String _pattern;
  /**
   * Set when no rule, category or ALL was recognised, so matching falls back to the raw text.
   */
  private boolean _isUnknown;

  private final static char SEVERITY_SEPARATOR = '-';
  private final static char UNKNOWN_CATEGORY_SEPARATOR = 0;
  private static final int UNKNOWN_SEVERITY = -1;

  /**
   * Read once when the class loads; it is true only when the system property equals true, ignoring
   * case.
   */
  private final static boolean LEGACY_RULE_PATTERNS = Boolean.getBoolean("parasoft.legacy.rule.patterns");
}
