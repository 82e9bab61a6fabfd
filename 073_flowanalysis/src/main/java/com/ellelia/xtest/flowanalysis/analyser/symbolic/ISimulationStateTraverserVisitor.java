/*
 * Declares the visitor callbacks for walking simulation state. They cover moving a fact between
 * two regions, going from a referred region to its reference, and going from a field or array
 * element to its owner or index. A visitor is also told when a localized reference is reached. The
 * nested FactValueType chooses which value of a binary expression fact a region stands for, so a
 * single dropBetweenFactValues call can describe any pairing of operand and result positions.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.FieldBinding;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

public interface ISimulationStateTraverserVisitor {

  /**
   * There are three fixed instances. getValue reads the chosen slot of a fact, and
   * getOtherOperandValue reads the opposite operand of a bare expression. For a fact c = a op b,
   * FIRST gives a and b, SECOND gives b and a, and RESULT gives c and null.
   */
  abstract static class FactValueType {

    public abstract Value getValue( BinaryExpressionFact fact );

    public abstract Value getOtherOperandValue( BinaryExpression expression );

    public static final FactValueType FIRST = new FactValueType() {

      @Override
      public Value getValue( BinaryExpressionFact fact ) {
        return fact.getExpression().getFirstOperand();
      }

      @Override
      public Value getOtherOperandValue( BinaryExpression expression ) {
        return expression.getSecondOperand();
      }
    };
    public static final FactValueType SECOND = new FactValueType() {

      @Override
      public Value getValue( BinaryExpressionFact fact ) {
        return fact.getExpression().getSecondOperand();
      }

      @Override
      public Value getOtherOperandValue( BinaryExpression expression ) {
        return expression.getFirstOperand();
      }
    };
    public static final FactValueType RESULT = new FactValueType() {

      @Override
      public Value getValue( BinaryExpressionFact fact ) {
        return fact.getLeftHandSide();
      }

      @Override
      public Value getOtherOperandValue( BinaryExpression expression ) {
        // The result position has no opposite operand, so callers using RESULT must handle a null
        // return.
        return null;
      }
    };
  }

  /**
   * Method transforms fact from first value to second value.
   * 
   * @return <code>true</code> if the fact should be further considered, <code>false</code> otherwise
   */
  boolean dropBetweenFactValues( Region firstRegion,
      FactValueType firstValueType,
      Region secondRegion,
      FactValueType secondValueType,
      BinaryExpressionFact fact,
      boolean strict );

  void dropFromReferredRegionToReference( Region reference,
      Value valueInReference,
      Region referredRegion );

  void dropFromFieldToParent( FieldBinding fieldBinding );

  void localizedReferenceReached( LocalizedReference localizedReference, Region region );

  boolean visit( Region region );

  void dropFromArrayElementToReferenceToIndex( ArrayElementBinding arrayElementBinding,
      Region indexRegion );

  void dropFromElementToArray( ArrayElementBinding binding );
}
