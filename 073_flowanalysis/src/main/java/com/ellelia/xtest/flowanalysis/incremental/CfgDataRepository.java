package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcerData;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcerDataPack;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stored results of the analysis per graph. When a graph is analysed again, the stored data of a
 * rule is reused when the graph has the same version and nothing the earlier analysis depended on
 * changed (see {@link CoverageCollector#checkChanged}); the other rules run again. The results of
 * the analysis are stored with its coverage.
 * <p>
 * Subclasses say where the data is kept and call {@link #onMethodAnalysisStarted} and
 * {@link #onMethodAnalysisFinished} around the analysis of every graph.
 */
public abstract class CfgDataRepository {

  private final PathElementsSerializer _pathElementsSerializer;

  /**
   * Graph analysed by the current thread and its stored data.
   */
  private final ThreadLocal<MethodState> _state = new ThreadLocal<MethodState>();

  protected CfgDataRepository( PathElementsSerializer pathElementsSerializer ) {
    _pathElementsSerializer = pathElementsSerializer;
  }

  public abstract CfgIncrementalData readCfgCoverage( IMethodCfg cfg );

  public abstract void writeCfgCoverage( IMethodCfg cfg, CfgIncrementalData data );

  protected abstract RuleIdentifiersProvider getRuleIdentifiersProvider();

  protected final PathElementsSerializer getPathElementsSerializer() {
    return _pathElementsSerializer;
  }

  /**
   * Reads the stored data of the graph and starts collecting the coverage of its analysis.
   */
  protected void onMethodAnalysisStarted( IMethodCfg cfg, IRuleEnforcer[] rules ) {
    // A new state replaces any state left on this thread by an earlier graph.
    MethodState state = new MethodState( cfg );
    CfgIncrementalData data = null;
    try {
      data = readCfgCoverage( cfg );
    } catch( RuntimeException e ) {
      Logger.INSTANCE.warn( e );
      setCoverageReadingError();
    }
    // Data computed for another graph version is dropped, so all rules run again.
    if( data != null && !data.isValid( cfg ) ) {
      Logger.INSTANCE.debug( "Rerunning analysis. Graph version changed for method: " + cfg.getMethod() ); //$NON-NLS-1$
      data = null;
    }
    state._readData = data;
    _state.set( state );
    // The collector is reset for every graph, so coverage from graphs analysed earlier on this
    // thread is not mixed in.
    CoverageCollector collector = getCoverageCollector();
    if( collector != null ) {
      collector.reset();
    }
  }

  protected void onMethodAnalysisFinished( IMethodCfg cfg, IRuleEnforcer[] rules ) {
    // After this, storeIncrementalDataForCfg on this thread stores nothing until the next start.
    _state.remove();
  }

  /**
   * Adds to the list the enforcers that have to run, and returns the stored data of the others.
   */
  public RuleEnforcerDataPack getIncrementalDataForCfg( List<IRuleEnforcer> enforcersToRun,
                                                        IRuleEnforcer[] allEnforcers ) {
    MethodState state = _state.get();
    CfgIncrementalData data = state == null ? null : state._readData;
    // Kept for storeIncrementalDataForCfg, which needs the enforcers and the provider even when
    // every rule runs again.
    if( state != null ) {
      state._enforcers = allEnforcers;
      state._methodInfoProvider = allEnforcers.length == 0 ? null : allEnforcers[0].getMethodInfoProvider();
    }
    // When state is null, data is null too, so coverageChanged is never reached without a state.
    // With no stored data, or with changed coverage, all enforcers run and null is returned.
    if( data == null || coverageChanged( state._cfg, data, allEnforcers ) ) {
      addAll( enforcersToRun, allEnforcers );
      return null;
    }
    RuleEnforcerDataPack result = new RuleEnforcerDataPack();
    for( IRuleEnforcer enforcer : allEnforcers ) {
      List<IRuleEnforcer> withSubEnforcers = getWithSubEnforcers( enforcer );
      boolean bStored = true;
      for( IRuleEnforcer rule : withSubEnforcers ) {
        // An enforcer is reused only when it and all its sub-enforcers can run incrementally and
        // have stored data; otherwise the whole group runs again.
        bStored &= canUseStoredData( rule.getDescriptor() ) && data.hasRule( getRuleKey( rule.getDescriptor() ) );
      }
      if( !bStored ) {
        enforcersToRun.add( enforcer );
        continue;
      }
      for( IRuleEnforcer rule : withSubEnforcers ) {
        String sRuleId = rule.getDescriptor().getRuleDescription().getRuleId();
        RuleEnforcerData<?> ruleData = data.getRuleEnforcerData( sRuleId );
        if( ruleData != null ) {
          // Stored data is handed back with the post-processor of the current descriptor.
          ruleData.setRulePostProcessor( rule.getDescriptor().getRulePostProcessor() );
          result.setRuleEnforcerData( sRuleId, ruleData );
        }
      }
      // Once any rule is reused, the earlier coverage is passed to the collector when the new
      // results are stored.
      state._reusedRules.add( enforcer );
    }
    return result;
  }

  /**
   * Stores the results of the analysis of the current graph with its coverage.
   */
  public void storeIncrementalDataForCfg( RuleEnforcerDataPack data ) {
    MethodState state = _state.get();
    // Nothing is stored outside an analysis started by onMethodAnalysisStarted, or when there are
    // no results.
    if( state == null || data == null ) {
      return;
    }
    IMethodCfg cfg = state._cfg;
    CoverageCollector collector = getCoverageCollector();
    if( collector == null ) {
      return;
    }
    IMethodInfoProvider infoProvider = state._methodInfoProvider;
    if( infoProvider == null ) {
      return;
    }
    // The earlier coverage is passed only when some rules were reused, because their results come
    // from the earlier analysis.
    CoverageInformation previous = state._readData == null || state._reusedRules.isEmpty() ? null
                                                                                          : state._readData.getCoverage();
    CoverageInformation coverage = collector.getCoverageInformation( cfg, infoProvider, _pathElementsSerializer,
                                                                     previous, cfg.getMethod() );
    // The key of every incremental rule is recorded, whether it was reused or ran again, so that
    // hasRule finds it in the next run.
    Set<String> ruleKeys = new LinkedHashSet<String>();
    for( IRuleEnforcer enforcer : state._enforcers ) {
      for( IRuleEnforcer rule : getWithSubEnforcers( enforcer ) ) {
        if( canUseStoredData( rule.getDescriptor() ) ) {
          ruleKeys.add( getRuleKey( rule.getDescriptor() ) );
        }
      }
    }
    try {
      writeCfgCoverage( cfg, new CfgIncrementalData( cfg, coverage, data, ruleKeys ) );
    } catch( RuntimeException e ) {
      Logger.INSTANCE.warn( e );
    }
  }

  private boolean coverageChanged( IMethodCfg cfg, CfgIncrementalData data, IRuleEnforcer[] enforcers ) {
    MethodState state = _state.get();
    state._enforcers = enforcers;
    // Without enforcers there is no method info provider, so stored data is not used.
    if( enforcers.length == 0 ) {
      return true;
    }
    state._methodInfoProvider = enforcers[0].getMethodInfoProvider();
    if( data.getCoverage() == null || state._methodInfoProvider == null ) {
      return true;
    }
    IncrementalAnalysisEnvironment environment = getEnvironment();
    if( environment == null ) {
      return true;
    }
    try {
      return environment.checkCoverageChanged( cfg, data.getCoverage(), state._methodInfoProvider, cfg.getMethod() );
    } catch( RuntimeException e ) {
      Logger.INSTANCE.warn( e );
      environment.setErrorDuringCfgCoverageReading( true );
      return true;
    }
  }

  /**
   * Only data of the first pass is stored, because later passes depend on the results of the
   * earlier ones.
   */
  private static boolean canUseStoredData( IRuleDescriptor descriptor ) {
    return descriptor.canRunIncrementally();
  }

  private static String getRuleKey( IRuleDescriptor descriptor ) {
    return descriptor.getRuleDescription().getRuleId();
  }

  private static List<IRuleEnforcer> getWithSubEnforcers( IRuleEnforcer enforcer ) {
    List<IRuleEnforcer> result = new ArrayList<IRuleEnforcer>();
    result.add( enforcer );
    List<IRuleEnforcer> subEnforcers = enforcer.getDescriptor().getSubEnforcers( enforcer );
    if( subEnforcers != null ) {
      result.addAll( subEnforcers );
    }
    return result;
  }

  private static void addAll( List<IRuleEnforcer> list, IRuleEnforcer[] enforcers ) {
    for( IRuleEnforcer enforcer : enforcers ) {
      list.add( enforcer );
    }
  }

  /**
   * The environment of the analysis thread (the environments are kept per thread).
   */
  private static IncrementalAnalysisEnvironment getEnvironment() {
    IIncrementalAnalysisEnvironment environment = IncrementalAnalysisManager.getInstance()
      .getIncrementalAnalysisEnvironment( null, null, null, null );
    return environment instanceof IncrementalAnalysisEnvironment ? (IncrementalAnalysisEnvironment)environment
                                                                 : null;
  }

  private static CoverageCollector getCoverageCollector() {
    IncrementalAnalysisEnvironment environment = getEnvironment();
    return environment == null ? null : environment.getCoverageCollector();
  }

  private static void setCoverageReadingError() {
    IncrementalAnalysisEnvironment environment = getEnvironment();
    if( environment != null ) {
      environment.setErrorDuringCfgCoverageReading( true );
    }
  }

  /**
   * State of the graph this thread analyses, from onMethodAnalysisStarted until
   * onMethodAnalysisFinished.
   */
  private static final class MethodState {
    private final IMethodCfg _cfg;
    private CfgIncrementalData _readData;
    private IRuleEnforcer[] _enforcers = new IRuleEnforcer[0];
    private IMethodInfoProvider _methodInfoProvider;
    private final List<IRuleEnforcer> _reusedRules = new ArrayList<IRuleEnforcer>();

    MethodState( IMethodCfg cfg ) {
      _cfg = cfg;
    }
  }
}
