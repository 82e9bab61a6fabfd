package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Collection;

/**
 * Flow analysis listener that ignores every phase; subclasses override the phases they need.
 */
public abstract class AbstractFlowAnalysisListener implements IFlowAnalysisListener {

  /**
   * Every phase is a no-op here, so a subclass needs no super call and overrides only the phases
   * it uses.
   */
  @Override
  public void aboutToStart( IParasoftServiceContext context, Collection<ITestableInput> testables, IProgressMonitor monitor ) {
  }

  @Override
  public void onGraphCreationFinish() {
  }

  @Override
  public void onSuccess() {
  }

  @Override
  public void beforeCacheClear( IProgressMonitor progressMonitor ) {
  }

  @Override
  public void finish( IProgressMonitor progressMonitor ) {
  }
}
