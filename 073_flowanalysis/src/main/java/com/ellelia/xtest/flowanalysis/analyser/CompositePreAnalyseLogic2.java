package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.util.PreanalysisDumper;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Runs several pre-analysis steps over the same graphs: each call is passed to every step in the
 * order given. Post-initialization is left to the caller, because the steps depend on each other
 * (the call graph must be finished first).
 */
public class CompositePreAnalyseLogic2 implements IPreAnalyseLogic2 {

  private final IPreAnalyseLogic2[] _steps;

  public CompositePreAnalyseLogic2( IPreAnalyseLogic2... steps ) {
    // The array is stored as passed, not copied. Its order is the order in which every call
    // reaches the steps.
    _steps = steps;
  }

  @Override
  public void preInitialize( IParasoftServiceContext context, IProgressMonitor monitor )
    throws InitializationFailedException {
    // If a step throws, the loop stops and the later steps are not pre-initialized.
    for( IPreAnalyseLogic2 step : _steps ) {
      step.preInitialize( context, monitor );
    }
  }

  @Override
  public void analyzeGraph( IMethodCfg methodGraph, IProgressMonitor monitor ) throws InitializationFailedException {
    for( IPreAnalyseLogic2 step : _steps ) {
      step.analyzeGraph( methodGraph, monitor );
    }
  }

  @Override
  public void postInitialize( IProgressMonitor monitor ) throws InitializationFailedException {
    for( IPreAnalyseLogic2 step : _steps ) {
      // Each step is post-initialized in array order, so a step can rely on the steps before it
      // having finished.
      step.postInitialize( monitor );
    }
  }

  @Override
  public void dumpPreanalysisData( PreanalysisDumper dumper ) {
    for( IPreAnalyseLogic2 step : _steps ) {
      // Dumps appear in step order.
      step.dumpPreanalysisData( dumper );
    }
  }
}
