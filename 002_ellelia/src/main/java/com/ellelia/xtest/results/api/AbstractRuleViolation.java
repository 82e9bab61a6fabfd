/*
 * Holds the rule id, message and location of one violation, fixed at construction, plus a mutable
 * map of named string attributes that subclasses inherit. getAttributeNames returns a fresh copy
 * of the key set, so callers can change the returned set without touching the stored attributes.
 */
package com.ellelia.xtest.results.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractRuleViolation implements IRuleViolation {

  private final String          _sRuleId;
  private final String          _sMessage;
  private final IResultLocation _locationData;
  private final Map<String, String>   _attributes = new HashMap<String, String>();

  protected AbstractRuleViolation( String sRuleId, String sMessage, IResultLocation location ) {
    _sRuleId = sRuleId;
    _sMessage = sMessage;
    _locationData = location;
  }

  public String getRuleId() {
    return _sRuleId;
  }

  public String getMessage() {
    return _sMessage;
  }

  public IResultLocation getResultLocation() {
    return _locationData;
  }
  
  public void addAttribute( String sName, String sValue ) {
    // A null name is rejected, but a null value is stored; getAttribute then returns null for it,
    // just as it does for an absent name.
    if (sName == null) {
      throw new IllegalArgumentException("Illegal attribute set: " +sName+ " : " + sValue);
    }
    _attributes.put( sName, sValue );
  }
  
  public Set<String> getAttributeNames() {
    Set<String> names = new HashSet<String>();
    for(String sKey : _attributes.keySet()) {
      names.add( sKey );
    }
    return names;
  }
  
  public String getAttribute( String sName ) {
    return _attributes.get( sName );
  }

}
