package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;

/**
 * Interface for a collection which stores {@code ISimpleLValue} and {@code Region} pairs.
 */
public interface ISimpleLValueTable {

  /**
   * Returns the number of elements in this collection.
   */
  int size();

  /**
   * Visits all {@code ISimpleLValue} and {@code Region} pairs.
   */
  void visitSimpleLValueRegionPairs( ISimpleLValueRegionVisitor visitor );

  /**
   * Returns {@code Region} associated to the {@code ISimpleLValue} if it's within the collection.
   */
  Region getRegion( ISimpleLValue slv );

  /**
   * Returns true when the given region is associated to any {@code ISimpleLValue} in this collection.
   */
  boolean hasSimpleLValues( Region r );

  /**
   * Visits every {@code ISimpleLValue} associated to given region in this collection.
   * @param r region to be checked
   */
  void visitSimpleLValues( ISimpleLValueVisitor visitor, Region r );
}
