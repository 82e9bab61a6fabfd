package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.CompoundRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;

import java.util.IdentityHashMap;

/**
 *The general sub region of owner region. 
 */
public abstract class SubRegionBinding implements IDeepCloneable {

   private Region _region = null;
   private CompoundRegion _containingRegion = null;

   protected SubRegionBinding(Region region,
                              CompoundRegion containingRegion) {
      _region = region;
      _containingRegion = containingRegion;
   }

   /**
   * Get the sub-region instance
    */
   public final Region getRegion() {
      return _region;
   }

   /**
   * Get the owner region instance
    */
   public final CompoundRegion getContainingRegion() {
      return _containingRegion;
   }

   /**
   * Get a key representing the sub-region
    */
   public abstract Object getSubRegionKey();

   /**
    * @param clones IdentityHashMap, contains mapping from original objects to their cloned objects.
    * @throws CloneNotSupportedException if the subclass does not support cloning
    */
   @Override
   public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
      // Registers the clone before cloning the referenced regions, so cycles that lead back to
      // this binding resolve to the clone instead of recursing forever.
      SubRegionBinding clone = (SubRegionBinding)super.clone();
      clones.put(this, clone);
      clone._containingRegion =
         UDeepCloning.getClone(clones, _containingRegion);
      // Both regions are mapped through the same clone map, so shared regions stay shared in the
      // cloned graph.
      clone._region = UDeepCloning.getClone(clones, _region);
      return clone;
   }

}
