/*
 * Holds one parsed rule as a mutable bean: the parser creates it, fills it through the setters
 * while reading a rule element's attributes, and consumers then read it through the getters. Unset
 * values stay null, severity stays -1 and the separator stays '.', and several getters derive
 * their result instead of returning the stored field.
 */
package com.ellelia.xtest.flowanalysis.rules.parser;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionBody;
import com.ellelia.xtest.configuration.api.rules.RuleScope;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FlowAnalysisRuleDescription implements IRuleDescription {
  private String _sRuleId = null;
  private String _sProviderId = null;
  private String _sAnalyzerId = null;
  private String _sHeader = null;
  /**
   * Stays -1 when the rule element has no severity attribute or its value is not an integer.
   */
  private int _severity = -1;
  private char _separator = '.';
  private String _sOriginalRuleId = null;
  /**
   * Created lazily by addAttribute, so it is null until the first attribute arrives; getAttributes
   * hides that by returning an empty map.
   */
  private Map<String, String> _attributes = null;
  private IRuleDescriptionBody _body = null;

  @Override
  public String getRuleId() {
    return _sRuleId;
  }

  public String getCategoryId() {
    // Everything before the last separator is the category: with separator '.', rule id
    // "io.leak.R1" gives "io.leak". An index of -1 (no separator) or 0 (separator first) yields
    // null.
    final int index = _sRuleId.lastIndexOf(_separator);
    if (index <= 0) {
      return null;
    }
    return _sRuleId.substring(0, index);
  }

  public String getProviderId() {
    return _sProviderId;
  }

  public String getAnalyzerId() {
    return _sAnalyzerId;
  }

  public String getHeader() {
    return _sHeader;
  }

  public int getSeverity() {
    return _severity;
  }

  @Override
  public char getSeparator() {
    return _separator;
  }

  public String getOriginalRuleId() {
    // Falls back to the rule id when no original id was set.
    if (_sOriginalRuleId != null) {
      return _sOriginalRuleId;
    }
    return getRuleId();
  }

  public Map<String, String> getAttributes() {
    if (_attributes == null) {
      return Collections.emptyMap();
    }
    return _attributes;
  }

  public IRuleDescriptionBody getBody() {
    return _body;
  }

  public void setRuleId(final String sRuleId) {
    _sRuleId = sRuleId;
  }

  public void setAnalyzerId(final String sAnalyzerId) {
    _sAnalyzerId = sAnalyzerId;
  }

  public void setProviderId(final String sProviderId) {
    _sProviderId = sProviderId;
  }

  public void setHeader(final String sHeader) {
    // Trims, then drops at most one trailing dot: "  Closes stream. " becomes "Closes stream",
    // while "a.." becomes "a.". Null is stored as null.
    String headerWoDot = sHeader;
    if (sHeader != null) {
      headerWoDot = sHeader.trim();
      if (headerWoDot.endsWith(".")) {
        headerWoDot = headerWoDot.substring(0, headerWoDot.length() - 1);
      }
    }
    _sHeader = headerWoDot;
  }

  public void setSeverity(final int severity) {
    _severity = severity;
  }

  public void setSeparator(final char separator) {
    _separator = separator;
  }

  public void addAttribute(final String sName, final String sValue) {
    if (_attributes == null) {
      _attributes = new HashMap<>();
    }
    // A repeated name replaces the earlier value.
    _attributes.put(sName, sValue);
  }

  public void setOriginalRuleId(final String sOriginalRuleId) {
    _sOriginalRuleId = sOriginalRuleId;
  }

  public void setBody(final IRuleDescriptionBody body) {
    _body = body;
  }

  @Override
  public String toString() {
    return "Rule: " + getRuleId();
  }

  public RuleScope getScope() {
    // Every rule of this class reports line scope and no quick fix, whatever its rule element
    // contained.
    return RuleScope.line;
  }

  public boolean hasQuickfix() {
    return false;
  }


  /**
   * Flow analysis rules keep their default parameters in the rule classes, so the description
   * carries none.
   */
  @Override
  public Map<String, String> getDefaultParameters() {
    return java.util.Collections.emptyMap();
  }
}
