/*
 * Checks symbolic expressions and path elements against the current path simulation state.
 * isChangingOperation resolves each operand of a value operator expression to its simulated value.
 * It reports no change as soon as one operand is a constant equal to the no-effect value given for
 * its position. The isUsedAnyRegionOnElement overloads loop over candidate regions and call
 * isUsedRegionOnElemene for each one. That method runs an LValueTraverser over the element with a
 * fresh UsageVisitor, which maps each visited lvalue to its region in the simulation state and
 * records whether that region equals the checked one.
 */
package com.ellelia.xtest.flowanalysis.rules.util;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.ValueOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.LValueTraverser;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;

import java.util.Collection;

public class URulesUtil
{

  /**
   * Operand i is compared with notChangingOperands[i] using equals, so the boxed types must match.
   * For example, an operand simulated as Integer 0 matches an entry of Integer 0 and returns
   * false, but it does not match Long 0.
   */
  public static boolean isChangingOperation( PathSimulationState simulationState, ValueOperatorExpression valueExpression, Number[] notChangingOperands )
  {
    ISimpleExpression[] operands = valueExpression.getValues();
    // Only positions present in both arrays are checked, so extra operands are ignored, and an
    // empty notChangingOperands array always yields true.
    int n = Math.min( operands.length, notChangingOperands.length );
    for( int i = 0; i < n; i++ ) {
      Value operandValue = USimulationStateReading.getValue( simulationState, operands[i] );
      // A non-constant simulated value can never match, so the operation counts as changing unless
      // some position is a known constant equal to its no-effect value.
      if( (operandValue instanceof Constant) && ((Constant)operandValue).getValueObject().equals( notChangingOperands[i] ) ) {
        return false;
      }
    }
    return true;

  }

  public static boolean isUsedAnyRegionOnElement( IPathElement element,
                                                  TrackedSet trackedSet,
                                                  PathSimulationState simulationState,
                                                  boolean shouldVisitOnlyLhsParentLValues )
  {
    // Uses the tracked set's container as the collection of regions to test.
    return isUsedAnyRegionOnElement( element,
                                     trackedSet.getContainer(),
                                     simulationState,
                                     shouldVisitOnlyLhsParentLValues );
  }

  public static boolean isUsedAnyRegionOnElement( IPathElement element,
                                                  Collection<Region> checkingRegions,
                                                  PathSimulationState simulationState,
                                                  boolean shouldVisitOnlyLhsParentLValues )
  {
    // Stops at the first region found on the element; an empty collection gives false without
    // traversing anything.
    for( Region checkingRegion : checkingRegions ) {
      if( isUsedRegionOnElemene( element, checkingRegion, simulationState, shouldVisitOnlyLhsParentLValues ) ) {
        return true;
      }
    }
    return false;
  }

  public static boolean isUsedRegionOnElemene( IPathElement pathElement, Region checkingRegion, PathSimulationState simulationState, boolean shouldVisitOnlyLhsParentLValues )
  {
    // A new visitor is created on every call, so the result reflects only this element and this
    // region.
    UsageVisitor visitor = new UsageVisitor( checkingRegion, simulationState );
    // The guide never restricts the traversal to right-hand-side parent lvalues; only the
    // left-hand-side restriction is taken from the caller.
    LValueTraverser traverser = new LValueTraverser( new LValueTraverser.ILValueTraverserGuide() {
      @Override
      public boolean shouldVisitOnlyRhsParentLValues( IPathElement el ) {
        return false;
      }

      public boolean shouldVisitOnlyLhsParentLValues() {
        return shouldVisitOnlyLhsParentLValues;
      }
    } );
    traverser.traverse( pathElement, visitor );
    return visitor.isUsed();
  }

  /**
   * Visitor that accumulates a single flag over the whole traversal; it is read through isUsed
   * after traverse returns.
   */
  private final static class UsageVisitor implements ILValueVisitor
  {
    private final Region _region;
    private final PathSimulationState _simulationState;
    private boolean _isUsed;

    public UsageVisitor( Region region, PathSimulationState simulationState )
    {
      _region = region;
      _simulationState = simulationState;
      _isUsed = false;
    }

    @Override
    public void visit( ILValue lValue )
    {
      // Lvalues with no region in the simulation state come back as null and are skipped.
      Region region = USimulationStateReading.getRegion( _simulationState, lValue );
      // Once set, the flag stays true for the rest of the traversal.
      if( !_isUsed && (region != null) && region.equals( _region )) {
        _isUsed = true;
      }
    }

    public boolean isUsed() {
      return _isUsed;
    }
  }
}
