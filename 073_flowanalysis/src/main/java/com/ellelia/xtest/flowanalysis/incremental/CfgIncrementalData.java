package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcerData;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcerDataPack;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Stored results of the analysis of one graph: the graph version they were computed for, the
 * coverage of the analysis and the data of the rules, keyed by rule identifier.
 */
public class CfgIncrementalData implements Serializable {

  private static final long serialVersionUID = 1L;

  private final byte[] _cfgVersion;
  private final CoverageInformation _coverage;
  private final RuleEnforcerDataPack _data;
  private final Set<String> _ruleIds;

  public CfgIncrementalData( IMethodCfg cfg, CoverageInformation coverage, RuleEnforcerDataPack data,
                             Collection<String> ruleIds ) {
    _cfgVersion = getVersion( cfg );
    _coverage = coverage;
    _data = data;
    // Copied, so later changes to the caller's collection do not change the stored keys. A null
    // collection throws NullPointerException here.
    _ruleIds = new HashSet<String>( ruleIds );
  }

  /**
   * @return <code>true</code> when the data was computed for the same version of the graph
   */
  public boolean isValid( IMethodCfg cfg ) {
    // Versions are compared as UTF-8 bytes, and a null version is stored as an empty array, so two
    // graphs without a version compare equal.
    return Arrays.equals( _cfgVersion, getVersion( cfg ) );
  }

  public CoverageInformation getCoverage() {
    return _coverage;
  }

  public boolean hasRule( String sRuleId ) {
    return _ruleIds.contains( sRuleId );
  }

  public Set<String> getRuleIds() {
    return _ruleIds;
  }

  public RuleEnforcerData getRuleEnforcerData( String sRuleId ) {
    return _data == null ? null : _data.getRuleEnforcerData( sRuleId );
  }

  public RuleEnforcerDataPack getRuleEnforcerDataPack() {
    return _data;
  }

  private static byte[] getVersion( IMethodCfg cfg ) {
    String sVersion = cfg.getCfgVersion();
    return sVersion == null ? new byte[0] : sVersion.getBytes( java.nio.charset.StandardCharsets.UTF_8 );
  }
}
