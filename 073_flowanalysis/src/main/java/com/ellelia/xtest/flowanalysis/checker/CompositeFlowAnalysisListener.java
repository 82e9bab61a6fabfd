/*
 * Fans every IFlowAnalysisListener callback out to a list of listeners, so several listeners can
 * be registered where one is expected. Each callback walks the listeners in the order they were
 * added. A null passed to add is ignored, and a listener added twice is called twice. An exception
 * thrown by one listener stops the walk, so later listeners miss that callback.
 */
package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.Collection;

final public class CompositeFlowAnalysisListener implements IFlowAnalysisListener {

  private final Collection<IFlowAnalysisListener> _listeners = new ArrayList<IFlowAnalysisListener>();

  public void add(IFlowAnalysisListener listener) {
    if (listener == null) {
      return;
    }
    _listeners.add(listener);
  }

  public void onGraphCreationFinish() {
    for (IFlowAnalysisListener listener : _listeners) {
      listener.onGraphCreationFinish();
    }
  }

  public void onSuccess() {
    for (IFlowAnalysisListener listener : _listeners) {
      listener.onSuccess();
    }
  }

  public void finish(IProgressMonitor progressMonitor) {
    for (IFlowAnalysisListener listener : _listeners) {
      listener.finish(progressMonitor);
    }
  }

  public void aboutToStart(IParasoftServiceContext context, Collection<ITestableInput> testables, IProgressMonitor monitor) {
    for (IFlowAnalysisListener listener : _listeners) {
      listener.aboutToStart(context, testables, monitor);
    }
  }

  public void beforeCacheClear(IProgressMonitor progressMonitor) {
    for (IFlowAnalysisListener listener : _listeners) {
      listener.beforeCacheClear(progressMonitor);
    }
  }

  /**
   * Removes all listeners, so later callbacks do nothing until add is called again.
   */
  public void clear() {
    _listeners.clear();
  }
}
