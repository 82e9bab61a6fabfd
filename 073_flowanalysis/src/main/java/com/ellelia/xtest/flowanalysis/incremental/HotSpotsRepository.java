/*
 * Keeps hot spot data for one method graph at a time. onMethodAnalysisStarted loads the stored map
 * for the graph, or starts a fresh one when none is stored or it is invalid. retrieve and store
 * then work on that map through keys made of the rule id and the element's index in its graph.
 * onMethodAnalysisFinished adds the identifiers of rules that can run incrementally and writes the
 * map back through the abstract methods. It then drops the graph and map, so a new start is needed
 * before further use.
 */
package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.common.collections.SparseArray;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.repository.api.RepositoryException;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of persistent hot spot data storage.
 * 
 */
abstract class HotSpotsRepository {

  private CfgHotSpotsMap _cfgHotSpotsMap = null;

  private IMethodCfg _graph = null;

  private IRuleEnforcer[] _rules = null;

  protected HotSpotsRepository() {

  }

  protected final IRuleEnforcer[] getRules() {
    return _rules;
  }

  /**
   * True only when the loaded map holds the identifier of the enforcer and of each of its
   * sub-enforcers. A fresh map for a new or changed graph makes it false.
   */
  public boolean canRunIncrementally( IRuleEnforcer enforcer ) {
    boolean bCanRun =_cfgHotSpotsMap.hasRuleIdentifier( getRuleIdentifiersProvider().getRuleIdentifier( enforcer ) );
    
    List<IRuleEnforcer> subEnforcers = enforcer.getDescriptor().getSubEnforcers( enforcer );
    if( subEnforcers != null ) {
      for( IRuleEnforcer subEnforcer : subEnforcers ) {
        bCanRun &=_cfgHotSpotsMap.hasRuleIdentifier( getRuleIdentifiersProvider().getRuleIdentifier( subEnforcer ) );
      }
    }
    
    return bCanRun;
  }
  
  public SparseArray<HotSpotData> retrieve( IControlFlowElement cfe, IRuleEnforcer enforcer ) throws RepositoryException {
      return _cfgHotSpotsMap.retrieve( getHotSpotKey( cfe, enforcer ));
  }

  public void store( HotSpotData hotSpotData, IControlFlowElement cfe, IRuleEnforcer enforcer, Integer scopeId ) throws RepositoryException {
    _cfgHotSpotsMap.store( getHotSpotKey( cfe, enforcer ), hotSpotData, scopeId );
  }

  protected final void onMethodAnalysisStarted( IMethodCfg graph, IRuleEnforcer[] rules ) {
    _graph = graph;
    _rules = rules;
    _cfgHotSpotsMap = readCfgHotSpotsMap( graph );
    // Also replaced when the stored map is invalid for this graph, which discards its hot spots so
    // the analysis reruns from scratch.
    if( _cfgHotSpotsMap == null || !_cfgHotSpotsMap.isValid( graph ) ) {
      if( _cfgHotSpotsMap != null ) {
        Logger.INSTANCE.debug( "Rerunning analysis. Graph version changed for method: " + graph.getMethod() ); //$NON-NLS-1$
      }
      _cfgHotSpotsMap = new CfgHotSpotsMap( graph );
    }
  }

  protected final void onMethodAnalysisFinished() {
    IRuleEnforcer[] aEnforcers = getRules();
    // Skipped when rules are null or the first rule is on a later pass; the map is then neither
    // written nor cleared. An empty rule array still writes.
    if( aEnforcers == null || aEnforcers.length > 0 && aEnforcers[0].getDescriptor().getPassNumber() > 0 ) {
      // only store data for the first pass
      return;
    }

    // Only enforcers whose descriptor allows incremental runs are recorded, so later
    // canRunIncrementally checks fail for the rest.
    _cfgHotSpotsMap.addRuleIdentifiers(
        getRuleIdentifiersProvider().getRuleIdentifiers( filterRuleEnforcers( _rules ) ) );

    writeCfgHotSpotsMap( _graph, _cfgHotSpotsMap );
    _graph = null;
    _cfgHotSpotsMap = null;
  }

  /*
   * Filters out enforcers that cannot run incrementally.
   */
  private static IRuleEnforcer[] filterRuleEnforcers( IRuleEnforcer[] aEnforcers ) {
    List<IRuleEnforcer> filteredEnforcers = new ArrayList<IRuleEnforcer>();
    for( IRuleEnforcer enforcer : aEnforcers ) {
      if( enforcer.getDescriptor().canRunIncrementally() ) {
        filteredEnforcers.add( enforcer );
      }
    }
    return filteredEnforcers.toArray( new IRuleEnforcer[filteredEnforcers.size()] );
  }

  /**
   * Gets map of hot spots stored for the given graph.
   * 
   * @return stored map or <code>null</code> if none is available
   */
  protected abstract CfgHotSpotsMap readCfgHotSpotsMap( IMethodCfg graph );

  protected abstract void writeCfgHotSpotsMap( IMethodCfg graph, CfgHotSpotsMap cfgHotSpotsMap );

  protected abstract RuleIdentifiersProvider getRuleIdentifiersProvider();

  private HotSpotKey getHotSpotKey( IControlFlowElement cfe, IRuleEnforcer enforcer ) throws RepositoryException {
    // Uses the element's index in its own graph, so the key only matches within the same graph
    // version.
    int cfeId = cfe.getCfg().getCfeIndex( cfe );
    return new HotSpotKey( getRuleIdentifiersProvider().getRuleIdentifier( enforcer ), cfeId );
  }
}
