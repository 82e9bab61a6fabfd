package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;

/**
 * Decides how tracking moves between regions when a value is copied, depending on the direction of
 * the simulation.
 */
public interface ITransferProvider {

  /**
   * Called when a value is copied from source to target, to update the tracking in trackedSet.
   */
  void regionCopy( TrackedSet trackedSet, Region source, Region target );
}
