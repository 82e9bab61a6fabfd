/*
 * Walks the simulation state outward from one region along the links that can lead to it. These
 * are regions referring to its reference value, regions tied to it by pointer-arithmetic facts,
 * the structures or arrays containing it, regions referring to an unknown array index, and
 * optionally the localized references pointing at it. Each step is reported to an
 * ISimulationStateTraverserVisitor, whose visit result decides whether a region is explored, so
 * the visitor is what ends the recursion on cycles. traverse resets the seen-facts set and stores
 * the visitor in fields shared by the recursion, so one traverser runs one traversal at a time.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.FieldBinding;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The responsibility of this class is to follow references between regions and inform
 * given {@link ISimulationStateTraverserVisitor} about them.
 */
public class SimulationStateTraverser {

  private final AbstractSimulationState _simulationState;
  /**
   * When true, each explored region also reports every localized reference in the environment that
   * points at it.
   */
  private final boolean _traverseAllReferers;
  /**
   * When true, an array element at an unknown index also leads to the regions referring to that
   * index value.
   */
  private final boolean _processRefsToIndexes;
  /**
   * Facts already followed in the current traversal, recreated by each traverse call. Each fact is
   * therefore handled at most once per traversal, even if the visitor lets a region be explored
   * again.
   */
  private Set<IFact> _visitedFacts = null;
  /**
   * Visitor of the current traversal, read by the recursive private methods and by the inner
   * FactTraverser.
   */
  private ISimulationStateTraverserVisitor _traverserVisitor = null;

  /**
   * By default both localized referrers and references to array indexes are followed.
   */
  public SimulationStateTraverser( AbstractSimulationState simulationState ) {
    this( simulationState, true, true );
  }

  public SimulationStateTraverser( AbstractSimulationState simulationState, boolean traverseAllReferers ) {
    this( simulationState, traverseAllReferers, true );
  }

  public SimulationStateTraverser( AbstractSimulationState simulationState,
                                   boolean traverseAllReferers,
                                   boolean processRefsToIndxs ) {
    _simulationState = simulationState;
    _traverseAllReferers = traverseAllReferers;
    _processRefsToIndexes = processRefsToIndxs;
  }

  public final void traverse( final Region region, ISimulationStateTraverserVisitor traverserVisitor ) {
    traverse( region, traverserVisitor, true );
  }

  /**
   * traverseFieldBinding affects only the starting region. Recursive steps call traverse0 without
   * it, so from any deeper region the walk always climbs from a field to its containing structure.
   */
  public final void traverse( final Region region,
                              ISimulationStateTraverserVisitor traverserVisitor,
                              boolean traverseFieldBinding ) {
    _visitedFacts = new HashSet<IFact>();
    _traverserVisitor = traverserVisitor;
    traverse0( region, traverseFieldBinding );
  }

  /**
   * Every search for referrers goes through this method, including fact links and index
   * references, so a subclass overriding it changes all of them at once.
   */
  protected Collection<Region> getReferringRegions( Value reference ) {
    return _simulationState.getReferringRegions( reference );
  }

  //////
  //  Private

  private void traverse0( final Region region ) {
    traverse0( region, true );
  }

  private void traverse0( final Region region, boolean traverseFieldBinding ) {
    // Returning false, as the base visitor does for a region seen before, is what stops the walk
    // from looping.
    if( !_traverserVisitor.visit( region ) ) {
      return;
    }

    //////
    //  1. Traverse to referers 

    final Value reference = _simulationState.getReference( region );
    // Regions holding this region's reference value point at it, so each one is reported and then
    // explored. An unknown reference value may also be tied to other values by pointer-arithmetic
    // facts.
    if( reference != null ) {
      final Collection<Region> regions = getReferringRegions( reference );
      for( Region nextReference : regions ) {
        _traverserVisitor.dropFromReferredRegionToReference( region, reference, nextReference );
        traverse0( nextReference );
      }

      if( reference instanceof UnknownValue ) {
        traverseFacts( region, (UnknownValue)reference );
      }
    }

    // The region's own value gets the same fact walk when it is unknown, independent of the
    // reference check above.
    final Value value = _simulationState.getValue( region );
    if( value instanceof UnknownValue ) {
      traverseFacts( region, (UnknownValue)value );
    }

    //////
    //  2. Traverse to parent region (structure or array)

    for( final SubRegionBinding subRegionBinding : _simulationState.getSubRegionBindings( region ) ) {
      if( subRegionBinding instanceof FieldBinding ) {
        _traverserVisitor.dropFromFieldToParent( (FieldBinding)subRegionBinding );
        if( traverseFieldBinding ) {
          traverse0( subRegionBinding.getContainingRegion() );
        }
      } else {
        // Any binding that is not a field binding is taken to be an array element binding, so any
        // other kind would fail this cast.
        final ArrayElementBinding arrayElementBinding = (ArrayElementBinding)subRegionBinding;
        // For an element at an unknown index, regions referring to that index value are reached
        // first, before moving up to the array itself.
        if( _processRefsToIndexes && arrayElementBinding.getIndex() instanceof UnknownValue ) {
          for( final Region referenceToIndex : getReferringRegions( arrayElementBinding.getIndex() ) ) {
            _traverserVisitor.dropFromArrayElementToReferenceToIndex( arrayElementBinding, referenceToIndex );
            traverse0( referenceToIndex );
          }
        }

        _traverserVisitor.dropFromElementToArray( arrayElementBinding );
        traverse0( subRegionBinding.getContainingRegion() );
      }
    }

    if( _traverseAllReferers ) {
      // The simple lvalue table is cast to IEnvironment, so the state must keep an IEnvironment
      // there whenever _traverseAllReferers is true.
      final IEnvironment environment = (IEnvironment)_simulationState.getSimpleLValueTable();
      final ILocalizedReferenceVisitor localizedReferenceVisitor = new ILocalizedReferenceVisitor() {
        @Override
        public void visitLocalizedReference( LocalizedReference localizedReference ) {
          _traverserVisitor.localizedReferenceReached( localizedReference, region );
        }
      };
      // Localized references are only reported; the walk does not continue from them.
      environment.visitLocalizedReferences( localizedReferenceVisitor, region );
    }
  }

  /**
   * Follows the pointer-arithmetic facts on the unknown value, with region as the place the walk
   * comes from.
   */
  private void traverseFacts( final Region region, final UnknownValue unknownReference ) {
    final FactTraverser traverser = new FactTraverser( unknownReference, region );
    visitArithmeticalFacts( unknownReference, traverser );
  }

  private void visitArithmeticalFacts( UnknownValue unknownReference,
                                       final IFactVisitor traverser ) {
    // Only binary facts whose operator is one of the pointer arithmetic operators are followed;
    // all other facts are ignored.
    for( final IFact fact : _simulationState.getFacts( unknownReference ) ) {
      if( fact instanceof BinaryExpressionFact
          && UOperator.isAnyOf( ((BinaryExpressionFact)fact).getOperator(),
                                UOperator.POINTER_ARITHMETICS_OPERATORS ) ) {
        traverser.visit( fact );
      }
    }
  }

  /**
   * Follows one pointer-arithmetic fact from the side holding the unknown value to its other two
   * sides.
   */
  private final class FactTraverser implements IFactVisitor {
    private final UnknownValue _unknownReference;
    private final Region _region;

    FactTraverser( UnknownValue unknownReference, Region region ) {
      _unknownReference = unknownReference;
      _region = region;
    }

    @Override
    public void visit( IFact fact ) {
      // Set.add returns false for a fact seen before in this traversal, so a fact reached from
      // several regions is handled only once.
      if( !_visitedFacts.add( fact ) ) {
        return;
      }
      BinaryExpressionFact binaryFact = (BinaryExpressionFact)fact;
      BinaryExpression expression = binaryFact.getExpression();
      Value result = binaryFact.getLeftHandSide();
      Value firstOperand = expression.getFirstOperand();
      Value secondOperand = expression.getSecondOperand();

      // Identity comparison picks which side of result = first op second holds the unknown value,
      // and the other two sides become the targets. If the value sits on more than one side, the
      // earliest branch wins, checking result, then first, then second.
      if( _unknownReference == result ) {
        //  reference case a = b + 1
        dropBetweenFactValues( _region,
                               ISimulationStateTraverserVisitor.FactValueType.RESULT,
                               ISimulationStateTraverserVisitor.FactValueType.SECOND,
                               ISimulationStateTraverserVisitor.FactValueType.FIRST,
                               binaryFact );
      } else if( _unknownReference == firstOperand ) {
        //  reference case a = b + 1
        dropBetweenFactValues( _region,
                               ISimulationStateTraverserVisitor.FactValueType.FIRST,
                               ISimulationStateTraverserVisitor.FactValueType.SECOND,
                               ISimulationStateTraverserVisitor.FactValueType.RESULT,
                               binaryFact );
      } else if( _unknownReference == secondOperand ) {
        dropBetweenFactValues( _region,
                               ISimulationStateTraverserVisitor.FactValueType.SECOND,
                               ISimulationStateTraverserVisitor.FactValueType.FIRST,
                               ISimulationStateTraverserVisitor.FactValueType.RESULT,
                               binaryFact );
      }
    }

    /**
     * If either target is unknown but has no referring regions, nothing is reported for this fact.
     * A known target contributes no regions but still sets generateOperation: drops to the first
     * target carry it only when the second target is known, and drops to the second target always
     * carry it. Example: from b in a = b + 1, the targets are 1 (known, no regions) and a, so only
     * drops to a's referrers are reported, with generateOperation true.
     */
    private void dropBetweenFactValues( Region from,
                                        ISimulationStateTraverserVisitor.FactValueType fromType,
                                        ISimulationStateTraverserVisitor.FactValueType toType1,
                                        ISimulationStateTraverserVisitor.FactValueType toType2,
                                        BinaryExpressionFact fact ) {
      boolean generateOperation;

      Value to1Value = toType1.getValue( fact );
      Collection<Region> to1References = Collections.emptySet();
      if( to1Value instanceof UnknownValue ) {
        to1References = getReferringRegions( to1Value );
        if( to1References.isEmpty() ) {
          return;
        }
      }

      Value to2Value = toType2.getValue( fact );
      Collection<Region> to2References = Collections.emptySet();
      boolean to2Unknown = to2Value instanceof UnknownValue;
      if( to2Unknown ) {
        to2References = getReferringRegions( to2Value );
        if( to2References.isEmpty() ) {
          return;
        }
      }

      generateOperation = !to2Unknown;
      dropBetweenFactValues( from, fromType, to1References, toType1, fact, generateOperation );

      generateOperation = true;
      dropBetweenFactValues( from, fromType, to2References, toType2, fact, generateOperation );
    }

    private void dropBetweenFactValues( Region from,
                                        ISimulationStateTraverserVisitor.FactValueType fromType,
                                        Collection<Region> to,
                                        final ISimulationStateTraverserVisitor.FactValueType toType,
                                        final BinaryExpressionFact fact,
                                        boolean generateOperation ) {

      // Each target region is reported, and the walk continues into it only when the visitor
      // accepts the drop.
      for( final Iterator<Region> it = to.iterator(); it.hasNext(); ) {
        Region toReference = it.next();

        if( _traverserVisitor.dropBetweenFactValues( from, fromType,
                                                     toReference, toType,
                                                     fact,
                                                     generateOperation ) ) {
          traverse0( toReference );
        }
      }
    }

  }

}
