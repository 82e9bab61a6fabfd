package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.ruleengine.IRuleEnforcingListener;

/**
 * Base of listener factories that contribute only some kinds of listeners: every kind not
 * overridden is not contributed.
 */
public abstract class ListenersFactory implements IListenersFactory {

  @Override
  public IPathBuilderListener[] createPathBuilderListeners() {
    // A shared empty array rather than null, so callers can iterate without a check.
    return IPathBuilderListener.EMPTY;
  }

  @Override
  public IRuleEnforcingListener createRuleEnforcingListener() {
    // Null means this factory adds no rule enforcing listener.
    return null;
  }
}
