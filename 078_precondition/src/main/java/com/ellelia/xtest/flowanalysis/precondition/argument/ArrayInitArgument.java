/*
 * Models an array creation by one length argument per dimension plus the array type. The
 * presentation shows only "new" and one pair of brackets per dimension, leaving out lengths and
 * type. Cloning deep-copies the length arguments and keeps the type. Equality, hashing,
 * containment and variable collection all look only at the lengths. ArgumentEvaluator reads
 * dimensions through get and overwrites them through set.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument;

import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.TypedArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Array allocation argument holding the length value of each dimension.
 */
public class ArrayInitArgument extends TypedArgument {

   /**
    * Index 0 is the outermost dimension, which is what ArgumentEvaluator returns for a direct
    * length query.
    */
   private Argument[] _lengthValues;
   private IModelGeneralType _type;

   public ArrayInitArgument( Argument[] lengthValues, IModelGeneralType type ) {
      _lengthValues = lengthValues;
      _type = type;
   }

   public int getLength() {
      return _lengthValues.length;
   }

   public Argument get( int index ) {
      // No range check: an index outside the dimensions throws ArrayIndexOutOfBoundsException.
      return _lengthValues[ index ];
   }

   public void set( int index, Argument argument ) {
      _lengthValues[ index ] = argument;
   }

   @Override
   public TypedArgument createCloneObject( IdentityHashMap clones ) throws CloneNotSupportedException {
      Argument[] copyOfValues = new Argument[ _lengthValues.length ];
      for( int i = 0; i < _lengthValues.length; i++ ) {
         copyOfValues[ i ] = UDeepCloning.getClone( clones, _lengthValues[ i ] );
      }
      return new ArrayInitArgument( copyOfValues, _type );
   }

   @Override
   public String getVariableDescriptionType() {
      // The description type is the type's name, taken from the type given at construction.
      return getType().getName();
   }

   @Override
   public IModelGeneralType getType() {
      return _type;
   }

   @Override
   public String getName() {
      // The name is the same bracket presentation, so it carries no length values.
      return getPresentation();
   }

   @Override
   public String getPresentation() {
      StringBuilder sb = new StringBuilder();
      // e.g. a two-dimensional creation presents as "new [][]" whatever its lengths are.
      sb.append( "new" ).append( " " );
      for( int i = 0; i < _lengthValues.length; i++ ) {
         sb.append( "[" );
         sb.append( "]" );
      }
      return sb.toString();
   }

   @Override
   public String getKind() {
      return "NewArray";
   }

   @Override
   public boolean isCorrect() {
      return true;
   }

   @Override
   public Set<VariableDescriptionArgument> collectVarDescArguments() {
      // Variables used inside the length values are reported.
      Set<VariableDescriptionArgument> result = new HashSet<>();
      for( Argument lengthArg : _lengthValues ) {
         result.addAll( lengthArg.collectVarDescArguments() );
      }
      return result;
   }

   @Override
   public boolean contains( Argument argument, boolean bConsiderParameters ) {
      for( Argument lengthArg : _lengthValues ) {
         // Matches either a length value equal to the argument or one that contains it, passing
         // the parameter flag down.
         if( argument.equals( lengthArg ) || lengthArg.contains( argument, bConsiderParameters ) ) {
            return true;
         }
      }
      return false;
   }

   @Override
   public boolean contains( ILValue value ) {
      for( Argument lengthArg : _lengthValues ) {
         if( lengthArg.contains( value ) ) {
            return true;
         }
      }
      return false;
   }

   @Override
   public void accept( IArgumentVisitor visitor ) {
      visitor.visitArrayInitArgument( this );
   }

   @Override
   public int hashCode() {
      // Only the length values are hashed, as equals compares only them.
      int hash = 7;
      hash = 29 * hash + Arrays.hashCode( _lengthValues );
      return hash;
   }

   @Override
   public boolean equals( Object obj ) {
      if( !( obj instanceof ArrayInitArgument ) ) {
         return false;
      }
      ArrayInitArgument other = (ArrayInitArgument)obj;
      // The type is not compared, so creations of different types with equal length arguments are
      // equal.
      return Arrays.equals( other._lengthValues, _lengthValues );
   }

}
