package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;

import java.util.IdentityHashMap;

/**
 * Listener of the changes of a {@link TrackedSet}.
 */
public interface ITrackedSetListener extends IDeepCloneable {

  void regionRemoved( Region region );

  /**
   * Tracking passed from oldRegion to newRegion when a value was copied.
   */
  void trackingCopied( Region oldRegion, Region newRegion );

  void causeRegionFound( Region region );

  /**
   * Listener doing nothing.
   */
  ITrackedSetListener EMPTY = new ITrackedSetListener() {
    @Override
    public void regionRemoved( Region region ) {
      // nothing
    }

    @Override
    public void trackingCopied( Region oldRegion, Region newRegion ) {
      // nothing
    }

    @Override
    public void causeRegionFound( Region region ) {
      // nothing
    }

    @Override
    public IDeepCloneable deepClone( IdentityHashMap clones ) {
      // Stateless, so every clone shares this single instance.
      return this;
    }
  };
}
