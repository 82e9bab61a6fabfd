/*
 * Simulates assigning a value that is defined by a formula. simulate gives the formula's LHS value
 * the target region's type, and when the formula is pointer arithmetic it links that value to the
 * array element region it points at. It then assigns the value through the simulation direction,
 * notifying the listener before and after, and removes the value if the direction asks for it. The
 * two findRefIndexesOfArrayRegionToCreate overloads work out which array and index the arithmetic
 * result refers to. addLhsConstraints is the hook subclasses may override to change how the LHS is
 * constrained.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.Formula;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Implements assignment simulation based on a Formula.
 */
public class FactDeclarationSimulator implements IAssignmentSimulator {

  /**
   * Set once at construction, but simulate calls setLhsType on it, so each simulation updates the
   * shared formula.
   */
  private final Formula _formula;

  /**
   * Creates fact declaration simulator.
   */
  public FactDeclarationSimulator( Formula formula ) {
    _formula = formula;
  }

  /**
   * @return fact declaration formula
   */
  public Formula getFormula() {
    return _formula;
  }

  /**
   * Method add referenceIndex of ArrayRegion (within the specified subRegions) to the list.
   * @param context simulation context
   * @param subRegions set of subRegion bindings of given region
   * @param movementValue applied movementValue to reference index
   * @return list of Pair (arrayRegion and referenceIndex with given movementValue)
   */
  private List<Pair<ArrayRegion, Value>> findRefIndexesOfArrayRegionToCreate( ISimulationContext context,
                                                                              Set<SubRegionBinding> subRegions,
                                                                              IntegerConstant movementValue ) {
    List<Pair<ArrayRegion, Value>> result = new ArrayList<Pair<ArrayRegion, Value>>();
    // Only array element bindings with a constant index can be shifted; other bindings and
    // symbolic indexes are skipped.
    for( SubRegionBinding binding : subRegions ) {
      if( !(binding instanceof ArrayElementBinding) ) {
        continue;
      }
      ArrayElementBinding arrayElementBinding = (ArrayElementBinding)binding;
      Value index = arrayElementBinding.getIndex();
      if( index instanceof IntegerConstant ) {
        IntegerConstant currentIndex = (IntegerConstant)index;
        // The element index is shifted by the pointer offset; for example index 3 with movement -1
        // gives (array, 2).
        IntegerConstant calculatedIndex = (IntegerConstant)currentIndex.add( movementValue );
        // Shifts before the array start are dropped; for example index 0 with movement -1 gives
        // -1, so no pair is produced.
        if( calculatedIndex.getValue().intValue() < 0 ) {
          continue;
        }
        result.add( new Pair<ArrayRegion, Value>( arrayElementBinding.getContainingArrayRegion(),
                                                  calculatedIndex ) );
      }
    }
    return result;
  }

  /**
   * Method add referenceIndex of ArrayRegion (within the formula operands) to the list.
   * @param context simulation context
   * @return list of Pair (arrayRegion and referenceIndex with given movementValue)
   */
  private List<Pair<ArrayRegion, Value>> findRefIndexesOfArrayRegionToCreate( ISimulationContext context ) {
    // Only binary expression facts can describe pointer arithmetic; every other formula yields an
    // empty list.
    if( !(_formula instanceof BinaryExpressionFact) ) {
      return Collections.emptyList();
    }
    PathSimulationState pathSimState = context.getSimulationState();
    BinaryExpressionFact binaryExpressionFact = (BinaryExpressionFact)_formula;
    Operator operator = binaryExpressionFact.getOperator();
    Value firstOperand = binaryExpressionFact.getExpression().getFirstOperand();
    Value secondOperand = binaryExpressionFact.getExpression().getSecondOperand();
    Region firstRefTarget = pathSimState.getReferenceTarget( firstOperand );
    Region secondRefTarget = pathSimState.getReferenceTarget( secondOperand );

    // Array plus offset: the other operand is used unchanged as the element index, constant or
    // unknown.
    if( (firstRefTarget instanceof ArrayRegion) && (operator == BinaryOperator.PLUS) ) {
      return Collections.singletonList( new Pair<ArrayRegion, Value>( (ArrayRegion)firstRefTarget,
                                                                      secondOperand ) );
    }
    if( (secondRefTarget instanceof ArrayRegion) && (operator == BinaryOperator.PLUS) ) {
      return Collections.singletonList( new Pair<ArrayRegion, Value>( (ArrayRegion)secondRefTarget,
                                                                      firstOperand ) );
    }
    // A pointer to a scalar plus or minus a constant is resolved through the arrays that contain
    // that scalar. For example, p pointing at a[2] with p - 1 negates 1 to -1 and gives (a, 1).
    if( (firstRefTarget instanceof ScalarRegion) && (secondOperand instanceof IntegerConstant) ) {
      IntegerConstant movementValue = (IntegerConstant)secondOperand;
      movementValue = (operator == BinaryOperator.MINUS) ? (IntegerConstant)movementValue.negate() : movementValue;
      Set<SubRegionBinding> subRegionBindings = pathSimState.getSubRegionBindings( firstRefTarget );
      return findRefIndexesOfArrayRegionToCreate( context, subRegionBindings, movementValue );
    }
    // Mirror case with the constant on the left; MINUS negates that constant too.
    if( (secondRefTarget instanceof ScalarRegion) && (firstOperand instanceof IntegerConstant) ) {
      IntegerConstant movementValue = (IntegerConstant)firstOperand;
      movementValue = operator == BinaryOperator.MINUS ? (IntegerConstant)movementValue.negate() : movementValue;
      Set<SubRegionBinding> subRegionBindings = pathSimState.getSubRegionBindings( secondRefTarget );
      return findRefIndexesOfArrayRegionToCreate( context, subRegionBindings, movementValue );
    }
    return Collections.emptyList();
  }

  @Override
  public final void simulate( ISimulationContext context,
                              Region targetRegion,
                              SimulationDirection simulationDirection ) {
    PathSimulationState pathSimState = context.getSimulationState();
    Value leftHandSide = _formula.getLeftHandSide();
    IModelGeneralType type = USimulationState.getType( targetRegion );
    // The type is set on the formula before the LHS constraints and the listener calls, so both
    // see the target region's type.
    _formula.setLhsType( type );
    addLhsConstraints( context, leftHandSide, type );

    List<Pair<ArrayRegion, Value>> listOfPair = findRefIndexesOfArrayRegionToCreate( context );
    for( Pair<ArrayRegion, Value> pair : listOfPair ) {
      ArrayRegion arrayRegion = pair.getFirst();
      Value value = pair.getSecond();
      Region arrayRefIndex = arrayRegion.getElementRegion( value );
      // A missing element region with an unknown index is created and registered in the path
      // state, so later reads of the same index find it.
      if( arrayRefIndex == null && value instanceof UnknownValue ) {
        arrayRefIndex = arrayRegion.createElementRegion( context, pathSimState, value );
        pathSimState.setArrayElementRegion( context,
                                            arrayRegion,
                                            value,
                                            arrayRefIndex,
                                            true );
      }
      // Constant indexes, or regions not created above, are resolved through the path state.
      if( arrayRefIndex == null ) {
        arrayRefIndex = pathSimState.getArrayElementRegion( context, arrayRegion, value );
      }
      // The LHS value becomes a reference to the element region, so later dereferences of the
      // result land there.
      pathSimState.createLocationForReference( leftHandSide, arrayRefIndex );
    }

    ISimulationListener listener = context.getListener();
    listener.preFormulaFactFound( targetRegion, _formula );
    // The listener sees the formula both before and after the assignment. The direction's return
    // value decides whether the LHS value is removed, and removal happens only after
    // formulaFactFound has run.
    boolean removeValue = simulationDirection.executeNewValueAssignment( context, leftHandSide, targetRegion );
    listener.formulaFactFound( targetRegion, _formula );
    if( removeValue ) {
      SimulationState.removeValue( leftHandSide, context );
    }
  }

  /**
   * Applies the region type to the left hand side of the formula.
   */
  protected void addLhsConstraints( ISimulationContext context, Value leftHandSide, IModelGeneralType type ) {
    USimulationState.applyTypeInformation( context, leftHandSide, type, false );
  }
}
