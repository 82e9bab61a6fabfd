/*
 * Decorates a simulation context, replacing only its listener with the shared
 * AbstractSimulationListener.EMPTY_INSTANCE; everything else is inherited from
 * SimulationContextAdapter over the decorated context.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.AbstractSimulationListener;

public final class EmptyListenerSimulationContext extends SimulationContextAdapter {

  public EmptyListenerSimulationContext( ISimulationContext decorated ) {
    super( decorated );
  }

  @Override
  public ISimulationListener getListener() {
    return AbstractSimulationListener.EMPTY_INSTANCE;
  }

}
