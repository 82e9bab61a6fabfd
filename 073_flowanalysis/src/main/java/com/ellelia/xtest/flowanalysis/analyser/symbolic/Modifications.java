package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A simple model of modifications queue to be applied to simulation context.
 */
public final class Modifications {

  //////////////////////////////////////////////////////////////////////////// 
  // Interface.                                                               
  
  public void add( IModification modification ) {
    _modifications.add( modification );
  }
  
  public IModification poll() {
    // Returns null when the queue is empty.
    return _modifications.poll(); 
  }

  /**
   * Adds and applies modifications to context.
   * 
   * @param context simulation context to apply the modifications to
   * @param modifications modifications to be applied
   */
  public static void apply( ISimulationContext context, IModification... modifications ) {
    // A new queue is built for each call, so modifications passed together are applied in the
    // given order and in one batch.
    Modifications m = new Modifications();
    for( IModification modification : modifications ) {
      m.add( modification );
    }
    context.apply( m );
  }

  //////////////////////////////////////////////////////////////////////////// 
  // Implementation.                                                          

  /**
   * Pending modifications, polled in the order they were added.
   */  
  private final Queue<IModification> _modifications = new LinkedList<IModification>();    
  
}
