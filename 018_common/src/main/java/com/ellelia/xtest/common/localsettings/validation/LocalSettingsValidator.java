/*
 * Checks single setting key/value pairs against an ordered list of rules, each pairing a key
 * pattern with a value pattern. The Properties constructor turns every rule entry into a
 * SettingRule, in the order the rules enumeration yields them, and attaches any custom message
 * stored under the same name. validate walks those rules and lets the first one whose key matches
 * decide the status. Results carry key, value, status and message, and sort by status then key.
 */
package com.ellelia.xtest.common.localsettings.validation;

import com.ellelia.xtest.common.localsettings.matchers.RuleMatchersFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class LocalSettingsValidator {
  
  /**
   * Immutable outcome for one key. Ordering is by status in enum declaration order, then by key,
   * so two results with equal status and equal key compare as equal.
   */
  public static final class ValidationResult implements Comparable<ValidationResult> {
    
    private final String _sKey;
    private final String _sValue;
    private final ValidationStatus _status;
    private final String _sCustomMessage;
    
    public ValidationResult(String sKey, String sValue, ValidationStatus status, String sCustomMessage) {
      _sKey = sKey;
      _sValue = sValue;
      _status = status;
      _sCustomMessage = sCustomMessage;
    }
    
    public String getKey() {
      return _sKey;
    }
    
    public String getValue() {
      return _sValue;
    }
    
    public ValidationStatus getStatus() {
      return _status;
    }
    
    public String getCustomMessage() {
      return _sCustomMessage;
    }
      
    @Override
    public int compareTo(ValidationResult validationResult) {
      int result = _status.compareTo(validationResult.getStatus());
      if (result != 0) {
        return result;
      }
      return _sKey.compareTo(validationResult.getKey());
    }
  }
  
  /**
   * Declaration order matters: compareTo sorts OK first and ValueNeedsTrimming last.
   */
  public enum ValidationStatus {
    OK,
    UnknownKey,
    UnknownValue,
    ValueNeedsTrimming
  }
  
  private final SettingRule[] _rules;
  
  private static final String VAR_PREFIX = "${";
  private static final String VAR_POSTFIX = "}";
  
  /**
   * Builds one SettingRule per rule entry. The custom message is looked up under the same rule
   * name, and a null customMessages leaves every rule without one.
   */
  public LocalSettingsValidator(Properties rules, Properties customMessages) {
    List<SettingRule> rulesList = new ArrayList<SettingRule>();
    Enumeration<?> propertyNames = rules.propertyNames();
    while (propertyNames.hasMoreElements()) {
      String sKey = (String) propertyNames.nextElement();
      String sVal = rules.getProperty(sKey);
      String sCustomMessage = customMessages == null ? null : customMessages.getProperty(sKey);
      rulesList.add(new SettingRule(sKey, sVal, sCustomMessage));
    }
    _rules = rulesList.toArray(new SettingRule[rulesList.size()]);
  }
  
  /**
   * Keeps the given array reference as is, so its order is the match order and later changes to
   * the array affect validation.
   */
  public LocalSettingsValidator(SettingRule[] rules) {
    _rules = rules;
  }
  
  /**
   * sValue must be non-null because it is searched for a variable expression first. Only the first
   * rule whose key matcher accepts sKey is consulted; later rules are never tried, even if their
   * value pattern would match. A key that no rule accepts yields UnknownKey.
   */
  public ValidationResult validate(String sKey, String sValue) {
    boolean bVariableExpressionInValue = containsVariableExpression(sValue);
    for (SettingRule rule : _rules) {
      if (rule.keyMatches(sKey)) {
        if (bVariableExpressionInValue) {
          Logger.getLogger().debug("Allowing variable in value " + sValue + " for key " + sKey);
          return new ValidationResult(sKey, sValue, ValidationStatus.OK, null);
        } else if (rule.valueMatches(sValue)) {
          return new ValidationResult(sKey, sValue, ValidationStatus.OK, null);
        } else if (rule.valueMatches(sValue.trim())) {
          return new ValidationResult(sKey, sValue, ValidationStatus.ValueNeedsTrimming, null);
        } else {
          return new ValidationResult(sKey, sValue, ValidationStatus.UnknownValue, rule.getUnmatchedValueMessage());
        }
      }
    }
    return new ValidationResult(sKey, sValue, ValidationStatus.UnknownKey, null);
  }
  
  /**
   * Check if string contains possible variable expression.
   * @param string
   * @return True if string contains possible variable expression, false otherwise
   */
  private static boolean containsVariableExpression(String string) {
    // True only when some "${" occurs before the last "}". "a${b}" gives prefix 1 and last postfix
    // 4, so true; "}${" gives prefix 1 and last postfix 0, so false. The variable is only
    // detected, never resolved.
    int prefixIndex = string.indexOf(VAR_PREFIX);
    if (prefixIndex < 0) {
      return false;
    }
    int postfixIndex = string.lastIndexOf(VAR_POSTFIX);
    if (postfixIndex < 0) {
      return false;
    }    
    if (postfixIndex > prefixIndex) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Pairs a key pattern and a value pattern, each turned into a matcher by RuleMatchersFactory,
   * with an optional message.
   */
  public static final class SettingRule {

    private final RuleMatchersFactory.IRuleMatcher _keyMatcher;
    private final RuleMatchersFactory.IRuleMatcher _valueMatcher;
    private final String _sCustomMessage; 
    
    public SettingRule(String sKeyRule, String sValueRule, String sCustomMessage) {
      _keyMatcher = RuleMatchersFactory.assignMatcher(sKeyRule);
      _valueMatcher = RuleMatchersFactory.assignMatcher(sValueRule);
      _sCustomMessage = sCustomMessage;
    }

    public boolean keyMatches(String sKey) {
      return _keyMatcher.matches(sKey);
    }
    
    public boolean valueMatches(String sValue) {
      return _valueMatcher.matches(sValue);
    }
    
    /**
     * An empty custom message counts as absent, which covers keys seeded with "" by the providers'
     * getMessages, and falls back to the value matcher's own message.
     */
    public String getUnmatchedValueMessage() {
      if (_sCustomMessage != null && !"".equals(_sCustomMessage)) {
        return _sCustomMessage;
      }
      return _valueMatcher.getMessage();
    }
    
  }
  
}
