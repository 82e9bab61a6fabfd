/*
 * Keeps a LENGTH fact consistent when values inside it are replaced during simulation. When the
 * string operand becomes a constant, the fact's unknown left side is replaced by that constant's
 * length. When the length itself becomes a constant, a zero is written at that index in every
 * array referring to the string, and the fact is dropped. Any other new length just becomes the
 * fact's left side.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.strings;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NAryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NAryExpressionFactValueReplacer;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

import java.math.BigInteger;

public class ZeroTerminatedStringLengthFactValueReplacer extends NAryExpressionFactValueReplacer {
   /**
    * Position of the string among the LENGTH expression's operands.
    */
   public static final int STRING = 0;

   public ZeroTerminatedStringLengthFactValueReplacer( Modifications replacements,
      NAryExpressionFact fact,
      ISimulationContext context ) {
      super( replacements, fact, context );
   }

   @Override
   protected void onFactChanged() {
      final Value operand = getOperand();
      if( operand instanceof StringConstant ) {
         final Value length = UStringsSimulation.getStringLength( (StringConstant)operand );
         this.addReplacement( (UnknownValue)getFact().getLeftHandSide(), length );
      }
   }

   @Override
   protected void replaceLeftHandSide( Value newValue ) {
      // A constant length n places the terminator. Element n of each array holding the string is
      // set to zero of the length's type, so a length of 3 writes zero into element 3.
      if( newValue instanceof Constant ) {
         Value operand = getOperand();
         SimulationState simulationState = getSimulationState();
         for( Region r : simulationState.getReferringRegions( operand ) ) {
            if( r instanceof ArrayRegion ) {
               Region elementRegion =
                  simulationState.getArrayElementRegion( getContext(), (ArrayRegion)r, newValue );
               Constant elementValue =
                  IntegerConstant.get( ((Constant)newValue).getType(), BigInteger.ZERO );
               simulationState.setValue( elementRegion, elementValue );
            }
         }
         // Once the terminator is written, the fact is marked for removal.
         setShouldBeRemoved();
      }
      else {
         getFact().setLeftHandSide( newValue );
      }
   }

   private Value getOperand() {
      return getFact().getExpression().getOperands()[ STRING ];
   }
}
