/*
 * Base visitor for SimulationStateTraverser that admits each region once per visitor and otherwise
 * does nothing, so subclasses override only the steps they need. The memory of seen regions lives
 * in the visitor, not the traverser, and lasts across traversals until initialize clears it. The
 * default fact-link filter keeps the walk on pointer-like regions and off links between the two
 * operands of a fact.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.FieldBinding;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

import java.util.HashSet;
import java.util.Set;

/**
 * The abstract implementation of {@link ISimulationStateTraverserVisitor} for using with
 * {@link SimulationStateTraverser}. Each region is traversed only once by default.
 */
public abstract class SimulationStateTraverserVisitor implements ISimulationStateTraverserVisitor {
  /**
   * Regions already admitted. Because visit adds to this set and reports whether the region was
   * new, it is what stops the traverser from recursing on cycles.
   */
  private final Set<Region> _visitedRegions;

  protected SimulationStateTraverserVisitor() {
    _visitedRegions = new HashSet<Region>();
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationStateTraverserVisitor#visit(com.ellelia.xtest.flowanalysis.analyser.symbolic.Region)
   */
  @Override
  public boolean visit( Region region ) {
    // Returns true only the first time a region is seen, using Region's equals and hashCode, so a
    // region reached twice is explored once.
    return _visitedRegions.add( region );
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationStateTraverserVisitor#dropFromReferredRegionToReference(com.ellelia.xtest.flowanalysis.analyser.symbolic.Region, com.ellelia.xtest.flowanalysis.cfg.expression.value.Value, com.ellelia.xtest.flowanalysis.analyser.symbolic.Region)
   */
  @Override
  public void dropFromReferredRegionToReference( Region referredRegion,
                                                 Value referenceValue,
                                                 Region reference ) {
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationStateTraverserVisitor#dropFromFieldToParent(com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.FieldBinding)
   */
  @Override
  public void dropFromFieldToParent( FieldBinding fieldBinding ) {
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationStateTraverserVisitor#dropFromElementToArray(com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ArrayElementBinding)
   */
  @Override
  public void dropFromElementToArray( ArrayElementBinding arrayElementBinding ) {
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationStateTraverserVisitor#dropFromArrayElementToReferenceToIndex(com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ArrayElementBinding, com.ellelia.xtest.flowanalysis.analyser.symbolic.Region)
   */
  @Override
  public void dropFromArrayElementToReferenceToIndex( ArrayElementBinding arrayElementBinding,
                                                      Region referenceToIndex ) {
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationStateTraverserVisitor#dropBetweenFactValues(com.ellelia.xtest.flowanalysis.analyser.symbolic.Region, com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationStateTraverserVisitor.FactValueType, com.ellelia.xtest.flowanalysis.analyser.symbolic.Region, com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationStateTraverserVisitor.FactValueType, com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpressionFact, boolean)
   */
  @Override
  public boolean dropBetweenFactValues( Region from,
                                        FactValueType fromType,
                                        Region to,
                                        FactValueType toType,
                                        BinaryExpressionFact fact,
                                        boolean generateOperation ) {
    // We should not traverse facts for not pointer regions
    if( to instanceof ScalarRegion
        && !FakeRegionsFactory.isFake( to )
        && ((ScalarRegion)to).getType().isPrimitive() ) {
      // A non-fake scalar region of primitive type holds no pointer, so the walk does not continue
      // into it.
      return false;
    }
    // Links between the two operands are refused in both directions, so only links touching the
    // result pass. From b in a = b + c, the walk may go to a but not to c.
    return !( fromType == FactValueType.FIRST
          && toType == FactValueType.SECOND
          || fromType == FactValueType.SECOND
          && toType == FactValueType.FIRST );
  }

  /**
   * Empty by default, so reaching a localized reference is ignored unless a subclass overrides
   * this.
   */
  @Override
  public void localizedReferenceReached( LocalizedReference localizedReference,
                                         Region region ) {
  }

  /**
   * Clears traverser so it can work with again.
   */
  public final void initialize() {
    // Must be called before reusing the visitor in another traversal. Without it, regions seen
    // earlier are refused and the new walk stops at them.
    _visitedRegions.clear();
  }
}
