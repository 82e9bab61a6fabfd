package com.ellelia.xtest.configuration.rules.mapping;

import com.ellelia.xtest.configuration.api.rules.mapping.IRuleClone;

import java.util.Collections;
import java.util.Map;

/**
 * Clone entry of a rule map: a copy of the rule with the original id is added under a new id, with
 * its own header, severity and default parameters (-1 and <code>null</code> keep the original ones).
 */
public class RuleClone implements IRuleClone {

  private final String _sOriginalId;
  private final String _sNewId;
  private final String _sHeader;
  private final int _severity;
  private final Map<String, String> _overridenDefaultParameters;

  public RuleClone( String sOriginalId, String sNewId, String sHeader, int severity,
    Map<String, String> overridenDefaultParameters ) {
    _sOriginalId = sOriginalId;
    _sNewId = sNewId;
    _sHeader = sHeader;
    _severity = severity;
    // The map is stored as given, not copied, so later changes by the caller show through this
    // clone.
    _overridenDefaultParameters = overridenDefaultParameters;
  }

  @Override
  public String getOriginalId() {
    return _sOriginalId;
  }

  @Override
  public String getNewId() {
    return _sNewId;
  }

  @Override
  public String getHeader() {
    return _sHeader;
  }

  @Override
  public int getSeverity() {
    return _severity;
  }

  @Override
  public Map<String, String> getOverridenDefaultParameters() {
    // A null map is returned as an empty immutable map, so callers never get null and cannot add
    // to it.
    return _overridenDefaultParameters != null ? _overridenDefaultParameters : Collections.<String, String>emptyMap();
  }

  @Override
  public String toString() {
    // "+>" marks a clone, while a RuleMapping prints "->", e.g. "R1 +> R1_COPY".
    return _sOriginalId + " +> " + _sNewId; //$NON-NLS-1$
  }
}
