package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;

/**
 * Modifications are applied later via the context, and they may add further modifications as they
 * run.
 */
public interface IModification {

  /**
   * Applies a modification to the symbolic simulation process.
   * @param simContext symbolic simulator context
   * @param mods       given modifications, may be updated by the method
   */
  void apply( ISimulationContext simContext, Modifications mods );

}
