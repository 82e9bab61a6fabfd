/*
 * Listener factory that supplies debug listeners for rule and path-builder events and inherits
 * every other creator from ListenersFactory.
 */
package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.dev.DebugPathBuilderListener;
import com.ellelia.xtest.flowanalysis.dev.DebugRuleListener;
import com.ellelia.xtest.flowanalysis.ruleengine.IRuleListener;

public class DebugListenersFactory extends ListenersFactory {

  private final String _method;

  public DebugListenersFactory(String method) {
    super();
    _method = method;
  }

  /**
   * @inheritDoc
   */
  public IRuleListener createRuleListener() {
    // Each call builds a new DebugRuleListener, and every one of them gets the method string given
    // to the constructor.
    return new DebugRuleListener(_method);
  }

  /**
   * @inheritDoc
   */
  public IPathBuilderListener[] createPathBuilderListeners() {
    // Each call returns a fresh one-element array, but all of them hold the same shared instance.
    return new IPathBuilderListener[]{ DebugPathBuilderListener.INSTANCE };
  }

}
