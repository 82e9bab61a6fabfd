/*
 * Models an object creation (a type, a presentation string and constructor parameter arguments) as
 * a callable variable argument that has no parent. Cloning deep-copies the parameters through the
 * shared clones map but keeps the same type and constructor call. Equality and hashing combine the
 * superclass state with the presentation, type and parameters. Both contains methods search the
 * parameters: one only under a global output-format setting, the other always.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument;

import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.CallableVariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.Arrays;
import java.util.IdentityHashMap;

/**
 * The Allocation argument . Example: new Integer(10)
 */
public class AllocationArgument extends CallableVariableArgument {

   private IModelGeneralType _type;
   private String _sPresentation;
   private Argument[] _params;
   /**
    * Not set by the constructor, so it stays null until setCtorMethodCall is called; equals and
    * hashCode ignore it.
    */
   private IMethodCall _ctorMethodCall;

   public AllocationArgument( IModelGeneralType type, String sPresentation, Argument[] params, int callNumber ) {
      super( callNumber );
      _type = type;
      _sPresentation = sPresentation;
      _params = params;
   }

   public void setCtorMethodCall( IMethodCall ctorMethodCall ) {
      _ctorMethodCall = ctorMethodCall;
   }

   public IMethodCall getCtorMethodCall() {
      return _ctorMethodCall;
   }

   @Override
   public VariableDescriptionArgument getParent() {
      // An allocation stands on its own: it has no parent variable, so this is always null.
      return null;
   }

   /**
    * Returns the live array rather than a copy; ArgumentEvaluator writes evaluated parameters
    * straight back into it.
    */
   public Argument[] getParams() {
      return _params;
   }

   public void setParams( Argument[] params ) {
      _params = params;
   }

   @Override
   public VariableArgument createCloneObject( IdentityHashMap clones ) throws CloneNotSupportedException {
      Argument[] paramsCopy;
      // With no parameters the clone reuses the shared Argument.EMPTY array instead of allocating
      // a new zero-length one.
      if( _params.length == 0 ) {
         paramsCopy = Argument.EMPTY;
      } else {
         paramsCopy = new Argument[ _params.length ];
         for( int i = 0; i < _params.length; i++ ) {
            // Each parameter is cloned through the same clones map that this call received, so
            // nested cloning goes through one map.
            paramsCopy[ i ] = UDeepCloning.getClone( clones, _params[ i ] );
         }
      }
      AllocationArgument result = new AllocationArgument( _type, _sPresentation, paramsCopy, getCallNumber() );
      result.setShouldShowCallNumber( shouldShowCallNumber() );
      // The constructor call reference is copied as is, so the clone and the original share the
      // same IMethodCall.
      result.setCtorMethodCall( _ctorMethodCall );
      return result;
   }

   @Override
   public String getKind() {
      return "NewInstance";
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
      return _sPresentation;
   }

   @Override
   public boolean isCorrect() {
      return true;
   }

   @Override
   public boolean contains( Argument argument, boolean bConsiderParameters ) {
      // Parameters are searched only when the caller asks for them and the global method-call
      // output format is on; otherwise the answer is false even if a parameter matches.
      if( bConsiderParameters && FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat() ) {
         for( Argument param : _params ) {
            if( param.equals( argument ) || param.contains( argument, bConsiderParameters ) ) {
               return ( true );
            }
         }
      }
      return false;
   }

   @Override
   public boolean contains( ILValue value ) {
      // Unlike the other contains, this overload always searches the parameters, with no setting
      // involved.
      for( Argument param : _params ) {
         if( param.contains( value ) ) {
            return ( true );
         }
      }
      return ( false );
   }

   @Override
   public void accept( IArgumentVisitor visitor ) {
      visitor.visitAllocationArgument( this );
   }

   @Override
   public int hashCode() {
      // Seeds with the superclass hash, then folds in presentation, type and parameters with a
      // multiplier of 29; this matches the fields that equals compares.
      int hash = 7 + super.hashCode();
      hash = 29 * hash + _sPresentation.hashCode();
      hash = 29 * hash + _type.hashCode();
      hash = 29 * hash + Arrays.hashCode( _params );
      return hash;
   }

   @Override
   public boolean equals( Object obj ) {
      // The superclass check comes first, so call-number state and whatever else the base compares
      // must match before this class's own fields are looked at.
      if( !super.equals( obj ) ) {
         return false;
      }
      if( !( obj instanceof AllocationArgument ) ) {
         return false;
      }
      AllocationArgument other = (AllocationArgument)obj;
      if( !Arrays.equals( _params, other._params ) ) {
         return false;
      }
      return other._type.equals( _type ) && other._sPresentation.equals( _sPresentation );
   }
}
