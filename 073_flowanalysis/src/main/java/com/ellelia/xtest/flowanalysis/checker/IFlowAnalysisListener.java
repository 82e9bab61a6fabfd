package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Collection;

/**
 * Listener of the phases of a flow analysis run.
 */
public interface IFlowAnalysisListener {

  /**
   * The run is about to analyse the inputs.
   */
  void aboutToStart( IParasoftServiceContext context, Collection<ITestableInput> testables, IProgressMonitor monitor );

  /**
   * The graphs of the inputs are built.
   */
  void onGraphCreationFinish();

  /**
   * The analysis finished without errors.
   */
  void onSuccess();

  /**
   * The caches of the run are about to be cleared.
   */
  void beforeCacheClear( IProgressMonitor progressMonitor );

  /**
   * The run is over.
   */
  void finish( IProgressMonitor progressMonitor );
}
