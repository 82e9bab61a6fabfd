/*
 * Base for presentation providers bound to one finished flow path. calculatePresentations times
 * the subclass computation with a shared profiler meter. The error message is delegated to the
 * violation's rule enforcer, which gets the tracked-variables text from the location presentations
 * map. The other message getters return null by default, and a static helper builds a reference
 * dumper configured for a given path.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ReferenceDumper;
import com.ellelia.xtest.flowanalysis.cfg.dumper.TempVarDumper;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.presentation.PathValueDumper;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationException;

import java.util.Map;

public abstract class AbstractPresentationProvider implements IPresentationProvider {
  private final FinishedFlowPath _path;

  protected AbstractPresentationProvider(FinishedFlowPath aPath) {
    _path = aPath;
  }
  
  @Override
  final public void calculatePresentations() throws PresentationException
  {
    // Stopping in finally keeps the shared meter balanced even when the subclass throws
    // PresentationException.
    _PRESENTATION_PROFILER.start();
    try {
      calculatePresentations0();
    }
    finally {
      _PRESENTATION_PROFILER.stop();
    }
  }

  @Override
  public String getErrorMessage( IViolation aViolation, Map<String, String> aPathLocationPresentations )
  {
    return aViolation
        .getRuleEnforcer()
        .getErrorMessage( aViolation, getPointTrackedVariables( aPathLocationPresentations ) );
  }
  
  /**
   * May be overridden by subclasses, to take the tracked variables text from a different location.
   * <p>
   * Default implementation returns the text stored under the tracked variables key.
   */
  protected String getPointTrackedVariables( Map<String,String> aPathLocationPresentations ){
    // Yields null when the map has no entry under this key, and that null is what the rule
    // enforcer then receives.
    return aPathLocationPresentations.get( "Tracked variables" );
  }
  
  @Override
  public String getCauseMessage( IViolation aViolation )
  {
    return null;
  }
  
  @Override
  public String getPointMessage( IViolation aViolation )
  {
    return null;
  }

  @Override
  public String getTrackedVariablesMessage( IViolation aViolation )
  {
    return null;
  }

  protected abstract void calculatePresentations0() throws PresentationException;
  
  /**
   * @return the path which was used to calculate presentations. 
   */
  protected final FinishedFlowPath getPath() {
    return _path;
  }
  
  public static ReferenceDumper createReferenceDumper(FlowPath aFlowPath) {
    PathValueDumper valueDumper = new PathValueDumper();
    // Artificial values are hidden, and temporary-variable definitions are collected from the
    // given path so temporaries can be shown through their definitions.
    valueDumper.setHideArtificials( true );
    
    TempVarDumper tempVarDumper = valueDumper.getTemporaryVariablesDumper();
    tempVarDumper.setTempVarDefinitions( PathValueDumper.createDefinitionsCollector( aFlowPath ) );    
    return new ReferenceDumper( false, valueDumper );
  }
  
  /**
   * Static, so every provider instance records into the same meter.
   */
  private static final PerformanceMeter _PRESENTATION_PROFILER = UProfiler.getMeter( "Rule presentation" );
}
