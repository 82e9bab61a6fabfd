/*
 * Collects, one compact CFG at a time, the globals each method uses directly, the constant value
 * of each constant global, and the first graph in which each global appears. It then widens each
 * method's set with the globals of methods it calls. Every analyzeGraph call must come before
 * postInitialize, which walks the call graph upward from each method that has direct globals and
 * then merges the collected sets. getResult creates a CompactGlobalsMap once, over the builder's
 * own collections rather than copies, so later changes still show through; dumpPreanalysisData
 * writes that result out.
 */
package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.collections.MultiMap;
import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.analyser.IGlobalsMap;
import com.ellelia.xtest.flowanalysis.analyser.IMethodCallGraph;
import com.ellelia.xtest.flowanalysis.analyser.Messages;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Environment;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactCfg;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactConstantVariable;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.id.factory.DefaultCfgIdentifierFactory;
import com.ellelia.xtest.flowanalysis.util.PreanalysisDumper;
import com.ellelia.xtest.language.api.IModelAtom;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Builder for globals map, version using compact data.
 */
public class CompactGlobalsMapBuilder implements ICompactPreanalysisBuilder {

  private final Map<String, Constant> _globalsValuesMap;
  /**
   * One Builder per method identifier; a later graph with the same identifier replaces the earlier
   * Builder.
   */
  private final Map<String, Builder> _buildersMap;
  private final MultiMap<String, String> _globalsMap;
  private final Map<String, ICfgIdentifier> _globalsToCfgIdentifier;
  private final IAggregatedGraphsRepository _graphsRepository;
  /**
   * Method identifier to the unique id of the first graph seen for it; read only when dumping, to
   * fetch the method's model atom.
   */
  private final Map<String, String> _methodIdentifierToIdMap;

  private CompactGlobalsMap _result = null;

  public CompactGlobalsMapBuilder( IAggregatedGraphsRepository graphsRepository ) {
    _globalsValuesMap = new LinkedHashMap<String, Constant>();
    _buildersMap = new LinkedHashMap<String, Builder>();
    _globalsMap = new MultiMap<String, String>();
    _globalsToCfgIdentifier = new HashMap<String, ICfgIdentifier>();
    _graphsRepository = graphsRepository;
    _methodIdentifierToIdMap = new LinkedHashMap<String, String>();
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.ICompactPreanalysisBuilder#analyzeGraph(ICompactCfg)
   */
  @Override
  public void analyzeGraph( ICompactCfg compactCfg ) {
    if( !_methodIdentifierToIdMap.containsKey( compactCfg.getMethodIdentifier() ) ) {
      _methodIdentifierToIdMap.put( compactCfg.getMethodIdentifier(), compactCfg.getMethodUniqueId() );
    }
    ICfgIdentifier identifier = DefaultCfgIdentifierFactory.INSTANCE.create( compactCfg.getMethodIdentifier(),
        compactCfg.getVersion(), compactCfg.getNoOfElements() );
    Builder builder = new Builder();
    for( String sGlobalId : compactCfg.getUsedGlobalsIds() ) {
      builder._globalsSet.add( sGlobalId );
      // Only the first graph using a global is recorded; CompactGlobalsMap later searches that
      // graph for the global's object.
      if( _globalsToCfgIdentifier.get( sGlobalId ) == null ) {
        _globalsToCfgIdentifier.put( sGlobalId, identifier );
      }
    }

    for( ICompactConstantVariable compactConstVariable : compactCfg.getDefinedConstVariables() ) {
      // A constant seen in several graphs keeps the value from the last graph analysed.
      _globalsValuesMap.put( compactConstVariable.getId(), compactConstVariable.getValue() );
    }
    _buildersMap.put( compactCfg.getMethodIdentifier(), builder );
  }

  /**
   * Performs depth first search to collect all globals used by called methods
   */
  private void dfs( String sMethodIdentifier, Builder builder, CompactMethodCallGraph methodCallGraph, int depth ) {
    Set<String> callers = new HashSet<String>();
    // Each call to the method lies in some caller's compact CFG; the set keeps each caller once
    // even if it calls the method several times.
    for( ICompactMethodCall call : methodCallGraph.getMethodCallsToMethodFromIdentifier( sMethodIdentifier ) ) {
      callers.add( call.getCompactCfg().getMethodIdentifier() );
    }
    for( String caller : callers ) {
      Builder callerBuilder = _buildersMap.get( caller );
      if( callerBuilder != null ) {
        // Always adds the starting method's direct globals, because builder is passed on
        // unchanged, not the caller's own set.
        callerBuilder._globalsInCalledMethods.addAll( builder._globalsSet );
      }
      // With the depth of 2 used by postInitialize, direct callers and their callers are reached
      // and no further: if C uses g, B calls C, A calls B and Z calls A, then B and A get g but Z
      // does not. Callers without a Builder are still recursed through.
      if( depth - 1 > 0 ) {
        dfs( caller, builder, methodCallGraph, depth - 1 );
      }
    }

  }

  /**
   * @see com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.ICompactPreanalysisBuilder#postInitialize(IMethodCallGraph,
   *      IProgressMonitor)
   */
  @Override
  public void postInitialize( IMethodCallGraph callGraph, IProgressMonitor progress ) {
    progress.startTask( Messages.GlobalsBuilder_TASK, _buildersMap.size() );
    for( Entry<String, Builder> entry : _buildersMap.entrySet() ) {
      Builder builder = entry.getValue();
      if( builder._globalsSet.size() > 0 ) {
        // The cast requires the call graph to be a CompactMethodCallGraph; any other type throws
        // ClassCastException.
        dfs( entry.getKey(), builder, (CompactMethodCallGraph)callGraph, 2 );
      }
      progress.tick();
    }

    // Merging runs in a second pass so dfs above spreads only direct globals; merging inside the
    // first loop would push already-widened sets up again, reaching further depending on map
    // order.
    for( Entry<String, Builder> entry : _buildersMap.entrySet() ) {
      Builder builder = entry.getValue();
      builder._globalsSet.addAll( builder._globalsInCalledMethods );
      // Methods whose set stays empty get no entry in _globalsMap.
      if( builder._globalsSet.size() > 0 ) {
        _globalsMap.put( entry.getKey(), builder._globalsSet );
      }
    }
    progress.endTask();
  }

  static class Builder {

    private final Set<String> _globalsSet;
    private final Set<String> _globalsInCalledMethods;

    private Builder() {
      _globalsSet = new LinkedHashSet<String>();
      _globalsInCalledMethods = new LinkedHashSet<String>();
    }
  }

  /**
   * Creates the globals map on first call and registers it in the environment.
   */
  public IGlobalsMap getResult() {
    if( _result == null ) {
      _result = new CompactGlobalsMap( _graphsRepository, _globalsMap, _globalsValuesMap, _globalsToCfgIdentifier );
      Environment.setGlobalsMap( _result );
    }
    return _result;
  }

  @Override
  public void dumpPreanalysisData( PreanalysisDumper dumper ) {
    dumper.startDumpingAnalyser( "GlobalsMapBuilder_results" ); //$NON-NLS-1$
    CompactGlobalsMap result = (CompactGlobalsMap)getResult();
    Map<IModelAtom, GlobalVariable[]> globalsMap = new LinkedHashMap<IModelAtom, GlobalVariable[]>();
    for( Entry<String, Set<String>> entry : _globalsMap.entrySet() ) {
      String sIdentifier = entry.getKey();
      // Turns the method identifier back into the unique id recorded in analyzeGraph, which is
      // used to fetch the model atom that keys the dump.
      String sMethodUniqueId = _methodIdentifierToIdMap.get( entry.getKey() );
      IModelAtom method = ULanguageRepository.retrieveOrRead( sMethodUniqueId );
      Set<String> globalVariableIds = _globalsMap.get( sIdentifier );
      GlobalVariable[] aGlobalVariables = new GlobalVariable[globalVariableIds.size()];
      int index = 0;
      for( String sGlobalVariableId : globalVariableIds ) {
        // An unresolvable id leaves a null slot in the array instead of being dropped as
        // getAccessedGlobals does.
        GlobalVariable globalVariable = result.getGlobalVariable( sGlobalVariableId );
        aGlobalVariables[index++] = globalVariable;
      }
      globalsMap.put( method, aGlobalVariables );
    }
    dumper.sortAndDumpMap( globalsMap, "Globals_map" ); //$NON-NLS-1$
    Map<GlobalVariable, Constant> globalsValuesMap = new LinkedHashMap<GlobalVariable, Constant>();
    for( Entry<String, Constant> entry : _globalsValuesMap.entrySet() ) {
      String sGlobalVariableId = entry.getKey();
      GlobalVariable globalVariable = result.getGlobalVariable( sGlobalVariableId );
      globalsValuesMap.put( globalVariable, entry.getValue() );
    }
    dumper.sortAndDumpMap( globalsValuesMap, "Globals_values_map" ); //$NON-NLS-1$
    dumper.endDumpingAnalyser();
  }

}
