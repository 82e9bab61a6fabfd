package com.ellelia.xtest.flowanalysis.violation;

import com.ellelia.xtest.results.api.IModifiableViolation;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IRuleViolation;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Flow analysis violation reported without a path (found on one element).
 */
public class RuleViolation implements IRuleViolation, IModifiableViolation {

  private final String _sRuleId;
  private final String _sAnalyzerId;
  private final String _sLanguageId;
  private final String _sNamespace;
  private final IResultLocation _resultLocation;
  private final Map<String, String> _attributes;
  private String _sMessage;

  public RuleViolation( String sRuleId, String sAnalyzerId, String sLanguageId, String sNamespace,
                        IResultLocation resultLocation, Map<String, String> attributes, String sMessage ) {
    _sRuleId = sRuleId;
    _sAnalyzerId = sAnalyzerId;
    _sLanguageId = sLanguageId;
    _sNamespace = sNamespace;
    _resultLocation = resultLocation;
    // The caller's map is copied, so later changes to it do not show here; a null map gives an
    // empty one, so addAttribute and getAttribute never work on null.
    _attributes = attributes != null ? new HashMap<String, String>( attributes ) : new HashMap<String, String>();
    _sMessage = sMessage;
  }

  @Override
  public String getRuleId() {
    return _sRuleId;
  }

  @Override
  public String getAnalyzerId() {
    return _sAnalyzerId;
  }

  @Override
  public String getLanguageId() {
    return _sLanguageId;
  }

  @Override
  public String getNamespace() {
    return _sNamespace;
  }

  @Override
  public IResultLocation getResultLocation() {
    return _resultLocation;
  }

  @Override
  public String getMessage() {
    return _sMessage;
  }

  @Override
  public void setMessage( String sMessage ) {
    _sMessage = sMessage;
  }

  @Override
  public void addAttribute( String sName, String sValue ) {
    _attributes.put( sName, sValue );
  }

  @Override
  public Set<String> getAttributeNames() {
    // Returns a copy of the names, so changing the returned set leaves the attributes untouched;
    // the order is the HashMap's, not insertion order.
    return new LinkedHashSet<String>( _attributes.keySet() );
  }

  @Override
  public String getAttribute( String sName ) {
    return _attributes.get( sName );
  }

  @Override
  public String toString() {
    // A null message or location prints as "null" instead of throwing.
    return _sRuleId + ": " + _sMessage + " (" + _resultLocation + ')'; //$NON-NLS-1$ //$NON-NLS-2$
  }
}
