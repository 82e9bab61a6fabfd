package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.flowanalysis.analyser.IExceptionsFinder;
import com.ellelia.xtest.flowanalysis.analyser.IHandlersMap;
import com.ellelia.xtest.flowanalysis.analyser.IMethodCallGraph;
import com.ellelia.xtest.flowanalysis.analyser.ITerminatorsMap;

import java.io.File;

/**
 * Manager used when incremental analysis is off: its environments store and reuse nothing.
 */
public class DummyIncrementalAnalysisManager extends IncrementalAnalysisManager {

  /**
   * Only returned by getGraphSwappingDirectory; the flag passed to the superclass turns swapping
   * on or off.
   */
  private final File _graphSwappingDirectory;

  public DummyIncrementalAnalysisManager( File graphSwappingDirectory, boolean bGraphsSwappingEnabled ) {
    super( bGraphsSwappingEnabled, true );
    _graphSwappingDirectory = graphSwappingDirectory;
  }

  public File getGraphSwappingDirectory() {
    return _graphSwappingDirectory;
  }

  @Override
  protected IIncrementalAnalysisEnvironment createIncrementalAnalysisEnvironment( IMethodCallGraph methodCallGraph,
                                                                                  ITerminatorsMap terminatorsMap,
                                                                                  IHandlersMap handlersMap,
                                                                                  IExceptionsFinder exceptionsFinder ) {
    // The terminators map is not passed on to the dummy environment.
    return new DummyIncrementalAnalysisEnvironment( methodCallGraph, handlersMap, exceptionsFinder );
  }
}
