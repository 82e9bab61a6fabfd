/*
 * Replaces an unknown symbolic value with a new value throughout the path simulation state, or
 * drops it when the new value is null. apply stores the context in a field, so the private helpers
 * only work once apply has set it. apply rebinds regions, retypes integer constants, and rewrites
 * the inequalities graph, array element regions and the facts keyed by the old value or its type.
 * It then reports the affected regions to the listener and queues the removal of the old value.
 * Facts that survive the rewrite are revalidated against facts on their values, and formulas are
 * reduced to equalities when they now evaluate.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.Formula;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.UnaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.BinaryExpressionProcessor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.UnaryExpressionProcessor;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents fact that the old value is replaced with the new value.
 */
public class ValueChange implements IModification {
   
  private final UnknownValue _oldValue;
  private final Value _newValue;
  /**
   * Stays null until apply runs; updateArraysElements, updatedFacts and
   * checkFactsDependingOnNewValue read it instead of taking a parameter.
   */
  private ISimulationContext _context = null;

  /**
   * @param oldValue Value being replaced
   * @param newValue Replacing value. If <code>null</code> then the old value is just removed.
   */
  public ValueChange( UnknownValue oldValue, Value newValue) {
    _oldValue = oldValue;
    _newValue = newValue;
  }
  
  // IModification inherited methods
  
  @Override
  public void apply( ISimulationContext context, final Modifications modifications) {
    _context = context;
    SimulationState simulationState = context.getSimulationState();
    // Both calls return the regions whose value was the old value: remapKeys rebinds them to the
    // new value, and removeKeys unbinds them when there is no replacement.
    Set<Region> affectedRegions = 
      _newValue != null ? 
        simulationState.getRegionValueMap().remapKeys( _oldValue, _newValue)
      : simulationState.getRegionValueMap().removeKeys( _oldValue);
    // The loop iterates a copy because setValue writes to the region value map that produced
    // affectedRegions.
    Set<Region> affectedRegionsCopy= new HashSet<Region>( affectedRegions);
    // A constant bound to a real scalar region of a different type is re-created in the region's
    // type with the same number. For example, constant 5 of type A in a region of type B becomes
    // IntegerConstant.get(B, 5); fake regions are skipped.
    if (_newValue instanceof IntegerConstant) {
      IModelGeneralType constantType= ((IntegerConstant) _newValue).getType();
      for (Region affectedRegion: affectedRegionsCopy) {
        if (!FakeRegionsFactory.isFake( affectedRegion)
            && affectedRegion instanceof ScalarRegion) {
          IModelGeneralType regionType= ((ScalarRegion) affectedRegion).getType();
          if (!regionType.equals( constantType)) {
            simulationState.setValue( affectedRegion, IntegerConstant.get( regionType,
                                                                          ((IntegerConstant) _newValue).getValue()));
          }
        }
      }
    }
    // With no replacement the graph is left alone here; the old value's vertex goes when the
    // queued removal below runs.
    if (_newValue != null) {
      simulationState.getInequalitiesGraph().replaceValue( context, modifications, _oldValue, _newValue);
    }
    // Array index entries move before facts are rewritten, and the new value's inequality
    // dependants are notified before the old value's facts are revisited.
    updateArraysElements();
    checkFactsDependingOnNewValue( modifications);
    // Detaches the facts filed under the old value; a null result is accepted by updatedFacts.
    updatedFacts( modifications, simulationState.getValueFactsMap().remove( _oldValue), context);
    // If the old value had a refined type, the facts filed under that type are rewritten and the
    // value-to-type entry is dropped.
    RefineableGeneralType valueType= simulationState.getValueType( _oldValue);
    if (valueType != null) {
      updatedFacts( modifications, simulationState.getTypeFactsMap().remove( valueType), context);
      simulationState.getValueTypeMap().remove( _oldValue);
    }
    // Every originally affected region is reported with the new value, which is null when the
    // value was only removed.
    notifyRegionValueKnown( affectedRegions, context);
    // Removing the old value is queued on modifications, so it happens only after the rewrites
    // above rather than during them.
    modifications.add( new IModification() {
      @Override
      public void apply( ISimulationContext context, Modifications m) {
        SimulationState.removeValue( _oldValue, context);
      }
    });
  }
  
  /**
   * Two changes are equal when both old and new values match, null-tolerantly, whatever context
   * they were applied in; hashCode hashes the same pair.
   */
  @Override
  public boolean equals( Object obj) {
    if (obj instanceof ValueChange) {
      return UObject.equals(_oldValue, ((ValueChange)obj)._oldValue) &&
        UObject.equals(_newValue, ((ValueChange)obj)._newValue);
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    return UArrays.hashCode( new Object[] {_oldValue, _newValue});
  }
  
  //private methods
    
  private void updateArraysElements() {
    PathSimulationState simulationState = _context.getSimulationState();
    // The entry for the old value is removed, so no array keeps it as an index. Each element
    // region it addressed is unbound and, if there is a new value, rebound under that index.
    Collection< ArrayRegion> arrayRegions= simulationState._indexArraysMap.remove( _oldValue);
    if (arrayRegions == null) {
      return;
    }
    for (ArrayRegion arrayRegion: arrayRegions) {
      Region elementRegion = arrayRegion.getElementRegion( _oldValue);
      simulationState._subRegionBindingMap.removeSubRegion( arrayRegion, elementRegion);
      if( _newValue != null) {
        simulationState.setArrayElementRegion( arrayRegion, _newValue, elementRegion);
      }
    }
  }

  /**
   * A fact whose replaceValue returns true is removed. Any other fact is validated against every
   * other fact on its unknown values and filed under the new value when that value is unknown. A
   * formula is then offered to reduceFact; when the new value is a constant, the fact is not
   * refiled.
   */
  private void updatedFacts( Modifications modifications,
                             Collection<IFact> factsToBeUpdated,
                             final ISimulationContext context) {
    if (factsToBeUpdated == null) {
      return;
    }
    final PathSimulationState simulationState = _context.getSimulationState();
    for (IFact fact: factsToBeUpdated) {
      if (fact.replaceValue( modifications, _oldValue, _newValue, _context)) {
        SimulationState.removeFact( fact, modifications, context);
      }
      else {
        final Collection<IFact> factsToBeValidated= new HashSet<IFact>();
        fact.visitValues( new IUnknownValueVisitor() {
          @Override
          public void visitUnknownValue( UnknownValue value) {
            factsToBeValidated.addAll( simulationState.getFacts( value));
          }
        });
        factsToBeValidated.remove( fact);
        for (IFact fact4validation: factsToBeValidated) {
          fact.validate( fact4validation, modifications);
        }
        
        if (_newValue instanceof UnknownValue) {
          simulationState.getValueFactsMap().add( (UnknownValue) _newValue, fact);
        }
        if (fact instanceof Formula) {
          reduceFact( modifications, context, (Formula) fact);
        }
      }
    }
  }
  
  /**
   * Tries to turn a formula into a plain equality now that an operand changed; each branch that
   * succeeds removes the fact and asserts the equality.
   */
  private void reduceFact(final Modifications modifications, final ISimulationContext context, Formula fact) {
    if (fact instanceof BinaryExpressionFact) {
      BinaryExpressionFact binaryExpressionFact= (BinaryExpressionFact) fact;
      BinaryExpression expression= binaryExpressionFact.getExpression();
      // If the processor yields a value different from the left-hand side, the two are set equal
      // and the formula is dropped.
      Value result= BinaryExpressionProcessor.processArithmeticOperation(context, binaryExpressionFact.getExpression());
      if (result != null && !result.equals(binaryExpressionFact.getLeftHandSide())) {
        USimulationStateMerging.setEquals(binaryExpressionFact.getLeftHandSide(), result, modifications);
        SimulationState.removeFact(fact, modifications, context);
        return;
      }
      BinaryOperator operator= expression.getOperator();
      // For lhs = x + y or lhs = x - y with an unknown lhs, existing facts are used to solve for
      // an operand. For minus, y = x - lhs; for plus, y = lhs - x.
      if (fact.getLeftHandSide() instanceof UnknownValue
          && UOperator.isAnyOf(operator, UOperator.PLUS_MINUS)) {
        UnknownValue lhsValue = (UnknownValue) fact.getLeftHandSide();
        boolean isMinus = BinaryOperator.MINUS.equals(operator);
        result = isMinus
            ? BinaryExpressionProcessor.processExistingFacts(context, expression.getFirstOperand(), lhsValue,
                                                             BinaryOperator.MINUS, fact)
            : BinaryExpressionProcessor.processExistingFacts(context, lhsValue, expression.getFirstOperand(),
                                                             BinaryOperator.MINUS, fact);
        // A derived second operand that differs from the recorded one replaces the formula by an
        // equality.
        if (result != null && !result.equals(expression.getSecondOperand())) {
          SimulationState.removeFact(fact, modifications, context);
          USimulationStateMerging.setEquals(result, expression.getSecondOperand(), modifications);
          return;
        }

        // Solves for the first operand instead: x = lhs + y for minus and x = lhs - y for plus.
        result = BinaryExpressionProcessor.processExistingFacts(context, lhsValue, expression.getSecondOperand(),
                                                               isMinus ? BinaryOperator.PLUS : BinaryOperator.MINUS,
                                                               fact);
        if (result != null && !result.equals(expression.getFirstOperand())) {
          SimulationState.removeFact(fact, modifications, context);
          USimulationStateMerging.setEquals(result, expression.getFirstOperand(), modifications);
          return;
        }
      }
    } else if (fact instanceof UnaryExpressionFact) {
      UnaryExpressionFact unaryExpressionFact= (UnaryExpressionFact) fact;
      Value result= UnaryExpressionProcessor.processArithmeticOperation(context,
                                                                        (UnaryOperator) unaryExpressionFact.getOperator(),
                                                                        unaryExpressionFact.getOperand());
      // Unlike the binary case there is no return here, so the negation check below still runs
      // after a successful evaluation.
      if (result != null && !result.equals(unaryExpressionFact.getLeftHandSide())) {
        SimulationState.removeFact(fact, modifications, context);
        USimulationStateMerging.setEquals(result, unaryExpressionFact.getLeftHandSide(), modifications);
      }
      // For lhs = -x, a known value for lhs + x is asserted to equal zero.
      if (fact.getLeftHandSide() instanceof UnknownValue && UnaryOperator.MINUS.equals(unaryExpressionFact.getOperator())) {
        UnknownValue rhsValue = (UnknownValue) fact.getLeftHandSide();
        result = BinaryExpressionProcessor.processExistingFacts(context, rhsValue, unaryExpressionFact.getOperand(),
                                                               BinaryOperator.PLUS, fact);
        if (result != null) {
          USimulationStateMerging.setEquals(UConstant.getZero(context.getLanguageDialect()), result, modifications);
        }
      }
    }
  }

  private void notifyRegionValueKnown( Set<Region> affectedRegions, ISimulationContext context) {
    // Iterates an array snapshot, so listener callbacks that change the set do not disturb the
    // loop.
    for (Region region: affectedRegions.toArray( new Region[affectedRegions.size()])) {
      context.getListener().regionValueKnown( region, _newValue);
    }
  }

  private void checkFactsDependingOnNewValue( Modifications modifications) {
    // Only an unknown new value can have inequality-dependent facts to recheck; constants and null
    // are skipped.
    if (_newValue instanceof UnknownValue) {
      _context.getSimulationState().notifyInequalitiesGraphUpdated( modifications, (UnknownValue) _newValue,
                                                                   _context);
    }
  }
  
  @Override
  public String toString() {
    // Renders as "old -> new", with null shown as "null".
    return _oldValue + " -> " + _newValue;
  }

}
