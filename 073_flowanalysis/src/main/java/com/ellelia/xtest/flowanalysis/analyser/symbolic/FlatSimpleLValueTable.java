/*
 * Stores a many-to-one mapping from simple lvalues to regions in a bidirectional map, so lookups
 * run both ways: from one lvalue to its region, and from a region back to every lvalue mapped to
 * it. No method here adds entries. The table offers only size, lookups and visits over the
 * protected map.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.common.collections.BidirectionalMapN1;
import com.ellelia.xtest.common.collections.IBidirectionalMapN1;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;

import java.util.Map;

/**
 * Stores simple lvalue to region mapping in a flat bidirectional linked map.
 */
public class FlatSimpleLValueTable implements ISimpleLValueTable {

  protected IBidirectionalMapN1<ISimpleLValue, Region> _simpleLValueRegionMap = null;

  private static final int _DEFAULT_INITIAL_SIZE = 8;

  /**
   * Creates new instance.
   */
  public FlatSimpleLValueTable() {
    this(_DEFAULT_INITIAL_SIZE);
  }

  /**
   * Creates new instance of given size.
   * @param initialSize initial size of the table
   */
  public FlatSimpleLValueTable( int initialSize ) {
    _simpleLValueRegionMap = BidirectionalMapN1.createLinkedMapForHostingNElements_4( initialSize );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final int size() {
    return _simpleLValueRegionMap.size();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void visitSimpleLValueRegionPairs( ISimpleLValueRegionVisitor visitor ) {
    for( Map.Entry<ISimpleLValue, Region> entry : _simpleLValueRegionMap.entrySet() ) {
      visitor.visit( entry.getKey(), entry.getValue() );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean hasSimpleLValues( Region region ) {
    // The reverse lookup gives every lvalue bound to the region. A non-empty result is what
    // GarbageCollectorJob.isPlainRegionUsed treats as the region still being pointed to by a
    // variable.
    return !_simpleLValueRegionMap.getKeys( region ).isEmpty();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void visitSimpleLValues( ISimpleLValueVisitor visitor, Region region ) {
    // Several lvalues may share one region, so the visitor can be called more than once for a
    // single region.
    for( ISimpleLValue lvalue : _simpleLValueRegionMap.getKeys( region ) ) {
      visitor.visitSimpleLValue( lvalue );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final Region getRegion( ISimpleLValue simpleLValue ) {
    return _simpleLValueRegionMap.get( simpleLValue );
  }

}
