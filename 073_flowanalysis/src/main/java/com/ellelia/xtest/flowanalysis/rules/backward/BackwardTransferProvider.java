/*
 * Stateless singleton used for backward analysis. regionCopy forwards every copy between two
 * regions to TrackedSet.transferBackward, so tracking follows the data flow in reverse.
 */
package com.ellelia.xtest.flowanalysis.rules.backward;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.rules.ITransferProvider;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;

public final class BackwardTransferProvider implements ITransferProvider {

  /**
   * The private constructor makes INSTANCE the only instance.
   */
  private BackwardTransferProvider() {}

  @Override
  public void regionCopy( TrackedSet trackedSet, Region source, Region target ) {
    trackedSet.transferBackward( source, target );
  }
  
  /**
   * Constant with instance.
   */
  public static final ITransferProvider INSTANCE = new BackwardTransferProvider();
}
