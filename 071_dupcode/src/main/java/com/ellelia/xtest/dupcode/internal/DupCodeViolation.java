/*
 * Describes one code-duplication finding for the results layer. Rule, analyzer, location, language
 * and path elements are fixed at construction, while the message can be replaced later through
 * setMessage. Extra name/value attributes sit in a synchronized map that callers fill with
 * addAttribute and read back by name or as a snapshot of names.
 */
package com.ellelia.xtest.dupcode.internal;

import com.ellelia.xtest.results.api.IDupCodeViolation;
import com.ellelia.xtest.results.api.IModifiableViolation;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IRuleViolation;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DupCodeViolation implements IDupCodeViolation, IRuleViolation, IModifiableViolation {

  private final Map<String, String> _attributes = Collections.synchronizedMap(new HashMap<>());

  private final String _sLanguageId;
  private IResultLocation _location = null;
  private final String _sAnalyzerId;
  private final String _sRuleId;
  private final IPathElement[] _aElementDescriptors;
  private String _sMessage;//message can be changed after creation

  public DupCodeViolation(
    String sRuleId,
    String sAnalyzerId,
    IResultLocation resultLocation,
    String sMessage,
    String sLang,
    IPathElement[] aPathElements) {

    _sAnalyzerId = sAnalyzerId;
    _location = resultLocation;
    _sMessage = sMessage;
    _sLanguageId = sLang;
    _aElementDescriptors = aPathElements;
    _sRuleId = sRuleId;

  }

  public String getRuleId() {
    return _sRuleId;
  }

  public IPathElement[] getPathElements() {
    // Hands out the same array given to the constructor, so changes made through it show up here.
    return _aElementDescriptors;
  }

  public String getAnalyzerId() {
    return _sAnalyzerId;
  }

  public String getMessage() {
    return _sMessage;
  }

  /**
   * No namespace is kept for these violations, so this is always null.
   */
  public String getNamespace() {
    return null;
  }

  public String getLanguageId() {
    return _sLanguageId;
  }

  public IResultLocation getResultLocation() {
    return _location;
  }

  public void addAttribute(String sName, String sValue) {
    // Null values are never stored, so getAttribute returns null both for unknown names and for
    // names added with null.
    if (sValue != null) {
      _attributes.put(sName, sValue);
    }
  }

  public Set<String> getAttributeNames() {
    // Copying the key set iterates the map, which the synchronized wrapper requires to be locked
    // manually; the copy lets callers iterate without holding the lock.
    synchronized (_attributes) {
      return new HashSet<>(_attributes.keySet());
    }
  }

  public String getAttribute(String sName) {
    return _attributes.get(sName);
  }

  public void setMessage(String sNewMessage) {
    _sMessage = sNewMessage;
  }
}
