package com.ellelia.xtest.configuration.rules.mapping;

import com.ellelia.xtest.configuration.api.rules.mapping.IRuleMapping;

import java.util.Collections;
import java.util.Map;

/**
 * Rule entry of a rule map: the rule with the original id is given a new id, header, severity
 * and default parameters. A severity of -1 and a <code>null</code> header keep the original ones.
 */
public class RuleMapping implements IRuleMapping {

  /** The severity values accepted in a rule map; -1 stands for "not given". */
  public static final int[] SEVERITY_VALUES = { -1, 1, 2, 3, 4, 5 };

  private final String _sOriginalId;
  private final String _sNewId;
  private final String _sHeader;
  private final int _severity;
  private final Map<String, String> _overridenDefaultParameters;

  public RuleMapping( String sOriginalId, String sNewId, String sHeader, int severity,
    Map<String, String> overridenDefaultParameters ) {
    _sOriginalId = sOriginalId;
    _sNewId = sNewId;
    _sHeader = sHeader;
    _severity = severity;
    // The map is stored as given, not copied, so later changes by the caller show through this
    // mapping.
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
    // e.g. "R1 -> R2"; "->" tells a mapping apart from a clone ("+>").
    return _sOriginalId + " -> " + _sNewId; //$NON-NLS-1$
  }
}
