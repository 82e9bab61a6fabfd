/*
 * Binary node of a precondition expression: two operand arguments joined by a ConditionOperator.
 * Each text form (presentation, wrapped presentation, kind, signature) is built the same way, from
 * the first operand's form, the operator's presentation and the second operand's form, and the
 * whole is wrapped in parentheses when the operator is binary plus or minus. Related values,
 * related arguments and variable descriptions are gathered from both operands, first before
 * second. Operands can be replaced through the setters, which changes equality and hash.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.common.cache.GlobalObjectPools;
import com.ellelia.xtest.flowanalysis.precondition.PreconditionException;
import com.ellelia.xtest.flowanalysis.precondition.argument.unary.MinusUnaryOperatorArgument;
import com.ellelia.xtest.flowanalysis.precondition.json.VariableDescription;
import com.ellelia.xtest.flowanalysis.precondition.operator.ConditionOperator;
import com.ellelia.xtest.flowanalysis.precondition.operator.UConditionOperator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ConditionArgument extends AbstractBaseArgument {

   public ConditionArgument(
      IArgument arg1,
      IArgument arg2,
      ConditionOperator operator ) {
      _first = arg1;
      _second = arg2;
      _operator = operator;
   }

   @Override
   public IArgument copy() {
      // Operands are copied through their own copy methods, while the operator object is shared by
      // the original and the copy.
      return new ConditionArgument( _first.copy(), _second.copy(), _operator );
   }

   public IArgument getFirst() {
      return _first;
   }

   public IArgument getSecond() {
      return _second;
   }

   public ConditionOperator getOperator() {
      return _operator;
   }
   
   /**
    * Replacing an operand changes what hashCode and equals return for this node.
    */
   public void setFirst(IArgument first) {
	   _first = first;
   }
   
   public void setSecond(IArgument second) {
	   _second = second;
   }

   @Override
   public List<ILValue> getRelatedLValues() {
      List<ILValue> relatedValues = new ArrayList<>();
      // Values of the first operand come before those of the second, and duplicates are kept.
      relatedValues.addAll( _first.getRelatedLValues() );
      relatedValues.addAll( _second.getRelatedLValues() );
      return relatedValues;
   }

   @Override
   public List<IArgument> getRelatedLArguments() {
      List<IArgument> result = new ArrayList<>();
      // Only the two direct children are listed; AbstractBaseArgument.contains recurses through
      // them.
      result.add( _first );
      result.add( _second );
      return result;
   }

   @Override
   public Set<VariableDescription> getVariableDescriptions() throws PreconditionException {
      Set<VariableDescription> variableDescriptions = new HashSet<>();
      // Merged into a HashSet, so entries equal under VariableDescription's equals collapse into
      // one.
      variableDescriptions.addAll( _first.getVariableDescriptions() );
      variableDescriptions.addAll( _second.getVariableDescriptions() );
      return variableDescriptions;
   }

   @Override
   public String getPresentation() {
      StringBuilder kindBuilder = new StringBuilder();
      kindBuilder.append( _first.getPresentation() );
      kindBuilder.append( _operator.getPresentation() );
      kindBuilder.append( _second.getPresentation() );
      // Example: if the operator is binary plus and presents as +, operands a and b give (a+b);
      // any other operator leaves the text unbracketed.
      if( shouldConditionUseParens() ) {
         kindBuilder.insert( 0, "(" );
         kindBuilder.append( ")" );
      }

      return GlobalObjectPools.INSTANCE.strings().get( kindBuilder.toString() );
   }

   @Override
   public String getWrapedPresentation() throws PreconditionException {
      StringBuilder kindBuilder = new StringBuilder();
      // Operands use their wrapped forms, and a unary minus operand gets an extra pair of
      // parentheses around it.
      kindBuilder.append( getArgumentWrapedPresentation( _first ) );
      kindBuilder.append( _operator.getPresentation() );
      kindBuilder.append( getArgumentWrapedPresentation( _second ) );

      if( shouldConditionUseParens() ) {
         kindBuilder.insert( 0, "(" );
         kindBuilder.append( ")" );
      }
      return GlobalObjectPools.INSTANCE.strings().get( kindBuilder.toString() );
   }

   @Override
   public String getKind() throws PreconditionException {
      StringBuilder kindBuilder = new StringBuilder();
      kindBuilder.append( _first.getKind() );
      kindBuilder.append( _operator.getPresentation() );
      kindBuilder.append( _second.getKind() );

      if( shouldConditionUseParens() ) {
         kindBuilder.insert( 0, "(" );
         kindBuilder.append( ")" );
      }
      return GlobalObjectPools.INSTANCE.strings().get( kindBuilder.toString() );
   }

   @Override
   public String getSignature() throws PreconditionException {
      StringBuilder kindBuilder = new StringBuilder();
      kindBuilder.append( _first.getSignature() );
      kindBuilder.append( _operator.getPresentation() );
      kindBuilder.append( _second.getSignature() );

      if( shouldConditionUseParens() ) {
         kindBuilder.insert( 0, "(" );
         kindBuilder.append( ")" );
      }
      return GlobalObjectPools.INSTANCE.strings().get( kindBuilder.toString() );
   }

   private String getArgumentWrapedPresentation( IArgument argument )
      throws PreconditionException {
      StringBuilder sb = new StringBuilder();
      sb.append( argument.getWrapedPresentation() );
      // Only MinusUnaryOperatorArgument operands are bracketed here; getPresentation, getKind and
      // getSignature do not apply this rule.
      if( shouldArgumentUseParens( argument ) ) {
         sb.insert( 0, "(" );
         sb.append( ")" );
      }
      return sb.toString();
   }

   private boolean shouldArgumentUseParens( IArgument argument ) {
      return argument instanceof MinusUnaryOperatorArgument;
   }

   private boolean shouldConditionUseParens() {
      // Binary plus and minus are the only operators that bracket the whole condition, and this
      // check is shared by all four text builders.
      return UConditionOperator.isConditionBinaryOperatorMinus( _operator ) ||
         UConditionOperator.isConditionBinaryOperatorPlus( _operator );
   }

   @Override
   public boolean presentationIsCorrect() {
      // True only when both operands report a correct presentation, so a single DummyArgument
      // operand makes this false.
      return _first.presentationIsCorrect() && _second.presentationIsCorrect();
   }

   @Override
   public int hashCode() {
      return Objects.hash( _first, _operator, _second );
   }

   @Override
   public boolean equals( Object obj ) {
      // The instanceof test also rejects null; the three fields compared here are the same ones
      // hashed in hashCode.
      if( false == obj instanceof ConditionArgument ) {
         return false;
      }
      ConditionArgument other = (ConditionArgument)obj;
      return _first.equals( other._first ) &&
         _operator.equals( other._operator ) &&
         _second.equals( other._second );
   }

   /**
    * Operands can be swapped through the setters, but the operator is fixed at construction.
    */
   private IArgument _first;
   private IArgument _second;
   private ConditionOperator _operator;
}
