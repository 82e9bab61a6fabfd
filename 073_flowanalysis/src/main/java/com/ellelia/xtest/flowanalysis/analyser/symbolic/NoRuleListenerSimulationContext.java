package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.rules.RuleListener;

/**
 * The context class which ignores all <code>RuleListener</code>s among the listeners
 * added to it.
 */
public final class NoRuleListenerSimulationContext extends SimulationContextAdapter {

  public NoRuleListenerSimulationContext( ISimulationContext decorated )
  {
    super( decorated );
  }

  @Override
  public void addListener( ISimulationListener listener ) {
    // Rule listeners are dropped without notice. All other listeners are passed on to the
    // decorated context.
    if( !( listener instanceof RuleListener )) {
      super.addListener( listener );
    }
  }

}
