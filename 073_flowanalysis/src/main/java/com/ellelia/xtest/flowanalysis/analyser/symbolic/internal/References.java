package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.LocalizedReference;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ReferenceCollector;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * The ways a region can be reached from variables: each {@link Reference} is a variable (localized
 * reference) with the operations (dereferences, field selections, element accesses) leading from
 * it to the region. References through temporary variables are invisible to the user.
 */
public final class References {

  /**
   * A variable and the operations leading from it to a region.
   */
  public static final class Reference {
    private final LocalizedReference _localizedReference;
    private final List<IRegionOperation> _operations;

    public Reference( LocalizedReference localizedReference, LinkedList<IRegionOperation> operations ) {
      _localizedReference = localizedReference;
      // Copies the caller's list, so later changes to it do not reach this reference; a null list
      // gives an empty path.
      _operations = operations != null ? new ArrayList<IRegionOperation>( operations )
                                       : new ArrayList<IRegionOperation>();
    }

    public LocalizedReference getLocalizedReference() {
      return _localizedReference;
    }

    /**
     * @return the operations in the order they are applied to the variable
     */
    public List<IRegionOperation> getOperations() {
      // Read-only view; callers cannot change the path of a shared reference.
      return Collections.unmodifiableList( _operations );
    }

    /**
     * True when any step of the path is an arithmetic operation; an empty path gives false.
     */
    public boolean containsArithmeticOperationInTraversalPath() {
      for( IRegionOperation operation : _operations ) {
        if( operation instanceof ArithmeticOperation ) {
          return true;
        }
      }
      return false;
    }

    /**
     * @return <code>false</code> for a reference starting at a temporary variable
     */
    public boolean isVisible() {
      return !(_localizedReference.getSimpleLValue() instanceof TemporaryVariable);
    }

    @Override
    public String toString() {
      return _localizedReference + " " + _operations; //$NON-NLS-1$
    }
  }

  private final List<Reference> _visible = new ArrayList<Reference>();
  private final List<Reference> _invisible = new ArrayList<Reference>();

  /**
   * Splits by visibility and keeps the input order within each list; duplicates are kept as given.
   */
  private References( Collection<Reference> references ) {
    for( Reference reference : references ) {
      if( reference.isVisible() ) {
        _visible.add( reference );
      } else {
        _invisible.add( reference );
      }
    }
  }

  public static References asReferences( Collection<Reference> references ) {
    return new References( references );
  }

  /**
   * Collects the references of the region in the state.
   *
   * @param regionsComparator order in which the state is traversed, may be <code>null</code>
   */
  public static References collect( SimulationState state, Region region, Comparator<? super Region> regionsComparator ) {
    // The comparator only orders the traversal; it is passed to the collector unchanged.
    return new ReferenceCollector( state, regionsComparator ).getReferencesForRegion( region );
  }

  public Collection<Reference> visibleReferences() {
    return Collections.unmodifiableList( _visible );
  }

  public Collection<Reference> invisibleReferences() {
    return Collections.unmodifiableList( _invisible );
  }

  /**
   * A region reached only through temporary variables is not empty, though it has no visible
   * reference.
   */
  public boolean isEmpty() {
    return _visible.isEmpty() && _invisible.isEmpty();
  }

  @Override
  public String toString() {
    return _visible + " " + _invisible; //$NON-NLS-1$
  }
}
