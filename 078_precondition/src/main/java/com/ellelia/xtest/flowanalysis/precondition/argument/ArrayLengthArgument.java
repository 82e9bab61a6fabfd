/*
 * Represents the length of an array argument, which it holds as its parent; it presents as
 * "length", with "Length" as both kind and signature. ArgumentEvaluator may replace the array
 * through setArray, or replace this whole argument with a known dimension value. Correctness and
 * lvalue containment delegate to the array. Equality and hashing depend on the array only, not the
 * type.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument;

import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.ParentableVariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.IdentityHashMap;
import java.util.Objects;

/**
 * The argument contains no value, is just presented as array.length and signifies the length of the array
 */
public class ArrayLengthArgument extends ParentableVariableArgument {

   /**
    * Serves as the parent and can be swapped after construction by setArray.
    */
   private VariableArgument _array;
   private IModelGeneralType _type;

   public ArrayLengthArgument( VariableArgument array, IModelGeneralType type ) {
      _array = array;
      _type = type;
   }

   @Override
   public VariableArgument getParent() {
      return _array;
   }

   public void setArray( VariableArgument array ) {
      _array = array;
   }

   @Override
   public VariableArgument createCloneObject( IdentityHashMap clones ) throws CloneNotSupportedException {
      // The array is deep-cloned through the clones map, while the type object is shared with the
      // original.
      return new ArrayLengthArgument( UDeepCloning.getClone( clones, _array ), _type );
   }

   @Override
   public String getKind() {
      return "Length";
   }

   @Override
   public String getVariableDescriptionType() {
      return getThisArgumentDescriptionType();
   }

   @Override
   public IModelGeneralType getType() {
      return _type;
   }

   @Override
   public String getName() {
      return "length";
   }

   @Override
   public String getSignature() {
      return "Length";
   }

   @Override
   public boolean isCorrect() {
      return _array.isCorrect();
   }

   @Override
   public boolean contains( ILValue value ) {
      return _array.contains( value );
   }

   @Override
   public void accept( IArgumentVisitor visitor ) {
      visitor.visitArrayLengthArgument( this );
   }

   @Override
   public int hashCode() {
      // The constant 1 is mixed in next to the array; the type is left out, matching equals.
      return Objects.hash( _array, 1 );
   }

   @Override
   public boolean equals( Object obj ) {
      if( !( obj instanceof ArrayLengthArgument ) ) {
         return false;
      }

      ArrayLengthArgument other = (ArrayLengthArgument)obj;
      // Two length arguments are equal exactly when their arrays are equal, whatever their types.
      return other._array.equals( _array );
   }

}
