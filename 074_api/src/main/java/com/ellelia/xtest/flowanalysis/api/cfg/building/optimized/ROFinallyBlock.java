package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.IFinallyBlock;

/**
 * The cfg element representing a 'finally' block.
 */
public final class ROFinallyBlock extends ROTrySubordinateBlock implements IFinallyBlock {

  /**
   * The class adds no state of its own, so everything that is stored comes from
   * ROTrySubordinateBlock.
   */
  private static final long serialVersionUID = -7146907942984665731L;

  /**
   * Required for serialization.
   */
  public ROFinallyBlock() {}

  /**
   * Copy constructor.
   */
  ROFinallyBlock( FAElementsStorage storage, IFinallyBlock source ) {
    // All copying is done by the superclass against the shared storage.
    super( storage, source );
  }
}
