package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.cfg.id.IIdentifiable;

import java.util.IdentityHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A piece of memory the symbolic simulator tracks: a scalar, a structure or an array.
 * <p>
 * Every region gets a unique id when it is created. A deep clone keeps the id of its original, so a
 * region and its clone in a cloned simulation state are equal; equality and hash code are taken from
 * the id.
 */
public abstract class Region implements IDeepCloneable, IIdentifiable {

  /**
   * Shared empty array of regions.
   */
  public static final Region[] EMPTY = new Region[0];

  /**
   * Clones regions only when they need it (compound regions), other regions are shared between the
   * original and the cloned state.
   */
  public static final UDeepCloning.ElementCloner<Region> CLONER = new UDeepCloning.ElementCloner<Region>() {
    @Override
    public Region cloneElement( IdentityHashMap clones, Region element ) throws CloneNotSupportedException {
      // Null passes through. A region that does not need cloning is returned as it is and is not
      // put in the clone map, so both states share that object.
      if( element == null || !element.needsCloning() ) {
        return element;
      }
      return UDeepCloning.getClone( clones, element );
    }
  };

  /**
   * One counter for all regions of all simulations, so ids are unique within the process. The
   * first region gets id 1.
   */
  private static final AtomicInteger _ID_GENERATOR = new AtomicInteger();

  private final int _id;

  protected Region() {
    _id = _ID_GENERATOR.incrementAndGet();
  }

  /**
   * @return identifier of the region, kept by clones
   */
  @Override
  public final int getId() {
    return _id;
  }

  public abstract void accept( IRegionVisitor regionVisitor );

  /**
   * Creates a new region of the same kind and type in the given simulation state.
   */
  public abstract Region createSimilarRegion( AbstractSimulationState simulationState );

  /**
   * Creates a copy of this region for a simulation state slice; the copy has its own id and no
   * sub-regions.
   */
  public Region shallowClone( AbstractSimulationState sliceState ) {
    return createSimilarRegion( sliceState );
  }

  /**
   * @return <code>true</code> when a cloned simulation state needs its own copy of this region
   */
  public boolean needsCloning() {
    return false;
  }

  @Override
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    // super.clone copies _id, so the clone is equal to its original and has the same hash code.
    // Putting it into clones lets later lookups of the same original reuse this copy.
    Region clone = (Region)super.clone();
    clones.put( this, clone );
    return clone;
  }

  @Override
  public final boolean equals( Object obj ) {
    if( this == obj ) {
      return true;
    }
    // The classes must match exactly, so regions of different kinds are never equal, even with the
    // same id.
    if( obj == null || obj.getClass() != getClass() ) {
      return false;
    }
    return _id == ((Region)obj)._id;
  }

  @Override
  public final int hashCode() {
    return _id;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + '#' + _id;
  }
}
