/*
 * Holds one suppression occurrence: its suppression attributes plus the line, message, rule and
 * location it applies to. SuppressionsReferences reads all five values to build the key that
 * assigns reference numbers, so infos with equal values share a number.
 */
package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.results.api.attributes.ISuppressionAttributes;

public class SuppressionReferenceInfo {
  private final ISuppressionAttributes _attribs;
  private final int _line;
  private final String _sSuppressedMessage;
  private final String _sRule;
  private final String _sLocation;
  
  public SuppressionReferenceInfo( ISuppressionAttributes attribs, int line, String sSuppressedMessage, String sSuppressedRule, String sLocation ) {
    _attribs = attribs;
    _line = line;
    _sSuppressedMessage = sSuppressedMessage;
    _sRule = sSuppressedRule;
    _sLocation = sLocation;
  }

  public ISuppressionAttributes getSuppressionAttributes() {
    return _attribs;
  }

  public int getLine() {
    return _line;
  }

  public String getSuppressedMessage() {
    return _sSuppressedMessage;
  }

  public String getSuppressedRule() {
    return _sRule;
  }

  public String getSuppressedLocation() {
    return _sLocation;
  }

}
