/*
 * Rewrites both sides of a condition by substituting what a stored condition states, and
 * simplifies the result. If the stored condition is `a == b`, any argument equal to a becomes b.
 * If it is `a != b`, a becomes `b == false`. The evaluator recurses through composite arguments,
 * mostly mutating them in place. Along the way it folds integer plus and minus, collapses `*&x` to
 * x, resolves the length of an array creation to its dimension value, and turns calls through
 * global function pointers into direct calls. Results are memoized by object identity for the life
 * of the evaluator, and an unknown argument kind throws PreconditionException.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument;

import com.ellelia.xtest.flowanalysis.cfg.expression.constant.BooleanConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.precondition.argument.array.ArrayElementAccessArgumentNew;
import com.ellelia.xtest.flowanalysis.precondition.argument.array.ArrayElementAccessArgumentOld;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.TypedArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.BooleanConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.ConstArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.IntegerConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.unary.AddressOfArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.unary.UnaryOperatorArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgument;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.ConditionOperator;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.ConditionOperatorFactory;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.UConditionOperator;
import com.ellelia.xtest.flowanalysis.precondition.engine.PreconditionException;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.settings.IPreconditionSettings;

import java.util.IdentityHashMap;

/**
 * Evaluates arguments giving position. For example replaces <br>
 * x+y  ->  5 +10       where x is 5 and y is 10
 */
public class ArgumentEvaluator {

   private Condition _condition;
   private IPreconditionSettings _settings;
   /**
    * Keyed by identity, so an argument object reachable from several places is evaluated once.
    * Equal but distinct objects are evaluated separately. Because most evaluations mutate and
    * return the same object, the cached value is often the key itself.
    */
   private IdentityHashMap<Argument, Argument> _evaluatedArguments;

   public ArgumentEvaluator( Condition condition, IPreconditionSettings settings ) {
      _condition = condition;
      _settings = settings;
      _evaluatedArguments = new IdentityHashMap<Argument, Argument>();
   }

   /**
    * Both sides are evaluated before either is stored back. The condition passed in may differ
    * from the stored _condition that supplies the substitution; e.g. stored `x == 5` with passed
    * `x + 3 < y` gives `8 < y`.
    */
   public void evaluate( Condition condition ) throws PreconditionException {
      Argument firstArgumentAfterEvaluation = evaluate( condition.getFirstArgument() );
      Argument secondArgumentAfterEvaluation = evaluate( condition.getSecondArgument() );
      condition.setFirst( firstArgumentAfterEvaluation );
      condition.setSecond( secondArgumentAfterEvaluation );
   }

   private Argument evaluate( Argument argument ) throws PreconditionException {
      // Memo lookup: a second request for the same object returns the first result without
      // re-running substitution or folding.
      if( _evaluatedArguments.containsKey( argument ) ) {
         return ( _evaluatedArguments.get( argument ) );
      }
      Argument result = calculateEvaluatedArgument( argument );
      _evaluatedArguments.put( argument, result );
      return ( result );
   }

   private Argument calculateEvaluatedArgument( Argument argument ) throws PreconditionException {
      // Constants are returned before the substitution test, so a constant is never replaced even
      // if it equals the stored condition's first argument.
      if( argument instanceof ConstArgument ) {
         return ( argument );
      }

      Argument firstArgument = _condition.getFirstArgument();
      Argument seconArgument = _condition.getSecondArgument();
      ConditionOperator operator = _condition.getConditionOperator();
      // Only the stored condition's first argument is matched, by equals; its second argument is
      // never rewritten. The substitute is returned as is, without being evaluated itself.
      if( UConditionOperator.isConditionBinaryOperatorEqual( operator ) && firstArgument.equals( argument ) ) {
         return ( seconArgument );
      } else if( UConditionOperator.isConditionBinaryOperatorNotEqual( operator ) && firstArgument.equals( argument ) ) {
         // For a stored `a != b`, any a is replaced by a new `b == false` argument built with the
         // current language dialect's boolean constant.
         BooleanConstant booleanConstant = UConstant.get( false, _settings.getLanguageDialect() );
         return ( new ComplexArgument( seconArgument, new BooleanConstantArgument( booleanConstant ), ConditionOperatorFactory.EQUAL ) );
      } else if( argument instanceof NullReferenceArgument ) {
         return ( argument );
      } else if( argument instanceof SimpleLValueArgument ) {
         return ( argument );
      } else if( argument instanceof ComplexArgument ) {
         return ( evaluate( (ComplexArgument)argument ) );
      } else if( argument instanceof MethodCallArgument ) {
         return ( evaluate( (MethodCallArgument)argument ) );
      } else if( argument instanceof FieldAccessArgument ) {
         return ( evaluate( (FieldAccessArgument)argument ) );
      } else if( argument instanceof PointerDerefArgument ) {
         return ( evaluate( (PointerDerefArgument)argument ) );
      } else if( argument instanceof ArrayElementAccessArgumentOld ) {
         return ( evaluate( (ArrayElementAccessArgumentOld)argument ) );
      } else if( argument instanceof ArrayElementAccessArgumentNew ) {
         return ( evaluate( (ArrayElementAccessArgumentNew)argument ) );
      } else if( argument instanceof ArrayLengthArgument ) {
         return ( evaluate( (ArrayLengthArgument)argument ) );
      } else if( argument instanceof ArrayInitArgument ) {
         return ( evaluate( (ArrayInitArgument)argument ) );
      } else if( argument instanceof UnaryOperatorArgument ) {
         return ( evaluate( (UnaryOperatorArgument)argument ) );
      } else if( argument instanceof AllocationArgument ) {
         return ( evaluate( (AllocationArgument)argument ) );
      } else if( argument instanceof ClassTypeArgument ) {
         return ( argument );
      } else if( argument instanceof ThisReferenceArgument ) {
         return ( argument );
    }

      else {
    	// Any argument kind not listed above is rejected, with the argument, its class and the
    	// stored condition in the message.
    	throw new PreconditionException( "Cannot evaluate argument: '" + argument.getPresentation() 
      + "' type of: " + argument.getClass().getName()
      + " with condition: " + _condition.getPresentation() );      
      }
   }

   private Argument evaluate( ComplexArgument conditionArgument ) throws PreconditionException {
      Argument first = conditionArgument.getFirst();
      Argument second = conditionArgument.getSecond();

      first = evaluate( first );
      second = evaluate( second );

      // Folding happens only when both evaluated sides are integer constants and the operator is
      // plus or minus; e.g. x + 10 with stored `x == 5` becomes the constant 15. Other operators
      // keep the expression.
      if( first instanceof IntegerConstantArgument && second instanceof IntegerConstantArgument ) {
         IntegerConstantArgument firstInteger = (IntegerConstantArgument)first;
         IntegerConstantArgument secondInteger = (IntegerConstantArgument)second;

         if( UConditionOperator.isConditionBinaryOperatorPlus( conditionArgument.getOperator() ) ) {
            IntegerConstant constant = UConstant.get( firstInteger.intValue() + secondInteger.intValue(), _settings.getLanguageDialect() );
            return ( new IntegerConstantArgument( constant ) );
         }

         if( UConditionOperator.isConditionBinaryOperatorMinus( conditionArgument.getOperator() ) ) {
            IntegerConstant constant = UConstant.get( firstInteger.intValue() - secondInteger.intValue(), _settings.getLanguageDialect() );
            return ( new IntegerConstantArgument( constant ) );
         }
      }

      // When nothing folds, the original ComplexArgument is updated with its evaluated sides and
      // returned, not copied.
      conditionArgument.setFirst( first );
      conditionArgument.setSecond( second );
      return ( conditionArgument );
   }

   private Argument evaluate( MethodCallArgument methodCallArg ) throws PreconditionException {
      Argument targetObject = methodCallArg.getParent();
      // A call with no target object stays without one. A target is stored back only if its
      // evaluated form is a TypedArgument.
      targetObject = ( targetObject != null ) ? evaluate( targetObject ) : null;
      if( targetObject instanceof TypedArgument ) {
         methodCallArg.setTargetObject( (TypedArgument)targetObject );
      }

      // Runs after the target is evaluated, so the function-pointer test sees the substituted
      // target.
      tryToSimplifyMethodCallViaKnownFunctionPointer( methodCallArg, targetObject );

      Argument[] currentParams = methodCallArg.getParams();
      // Parameters are replaced in place in the array that getParams returns.
      for( int i = 0; i < currentParams.length; i++ ) {
         currentParams[ i ] = evaluate( currentParams[ i ] );
      }
      return ( methodCallArg );
   }

   private Argument evaluate( FieldAccessArgument fieldAccessArgument ) throws PreconditionException {
      // The parent is replaced only when evaluation yields a VariableArgument; otherwise the old
      // parent stays, but the field access is still returned.
      Argument parentArgument = evaluate( fieldAccessArgument.getParent() );
      if( parentArgument instanceof VariableArgument ) {
         fieldAccessArgument.setParent( (VariableArgument)parentArgument );
      }
      return ( fieldAccessArgument );
   }

   private Argument evaluate( PointerDerefArgument pointerDerefArgument ) throws PreconditionException {
      Argument pointerArgument = evaluate( pointerDerefArgument.getParent() );
      // Dereferencing an address-of collapses `*&x` to x and drops the dereference wrapper.
      if( pointerArgument instanceof AddressOfArgument ) {
         return ( ( (AddressOfArgument)pointerArgument ).getArgument() );
      }
      if( pointerArgument instanceof VariableDescriptionArgument ) {
         pointerDerefArgument.setPointerArgument( (VariableDescriptionArgument)pointerArgument );
      }
      return ( pointerDerefArgument );
   }

   private Argument evaluate( ArrayElementAccessArgumentOld arrayAccessArg ) throws PreconditionException {
      Argument arrayArgument = evaluate( arrayAccessArg.getArrayArgument() );
      if( arrayArgument instanceof VariableDescriptionArgument ) {
         arrayAccessArg.setArrayArgument( (VariableDescriptionArgument)arrayArgument );
      }
      Argument indexArg = evaluate( arrayAccessArg.getIndexArgument() );
      arrayAccessArg.setIndexArgument( indexArg );
      return ( arrayAccessArg );
   }

   private Argument evaluate( ArrayElementAccessArgumentNew arrayAccessArg ) throws PreconditionException {
      Argument arrayArgument = evaluate( arrayAccessArg.getParent() );
      if( arrayArgument instanceof VariableDescriptionArgument ) {
         arrayAccessArg.setParent( (VariableDescriptionArgument)arrayArgument );
      }
      Argument indexArg = evaluate( arrayAccessArg.getIndexArgument() );
      arrayAccessArg.setIndexArgument( indexArg );
      return ( arrayAccessArg );
   }

   private Argument evaluate( ArrayLengthArgument arrayLengthArg ) throws PreconditionException {
      Argument array = evaluate( arrayLengthArg.getParent() );
      // Starts at dimension 0: a direct `new int[3][4]` gives 3, while other array kinds return
      // null and keep the length argument.
      Argument argumentLengthOfArray = getArrayLength( array, 0 );
      if( argumentLengthOfArray != null ) {
         return ( argumentLengthOfArray );
      }
      if( array instanceof VariableArgument ) {
         arrayLengthArg.setArray( (VariableArgument)array );
      }
      return arrayLengthArg;
   }

   /**
    * The index counts the element accesses wrapped around an array creation. e.g. `(new
    * int[3][4])[i].length` passes one old-style element access, giving index 1 and the value 4.
    * New-style element accesses are not unwrapped. An index past the last dimension throws, and
    * any other array source gives null.
    */
   private Argument getArrayLength( Argument argument, int index ) throws PreconditionException {
      if( argument instanceof ArrayInitArgument ) {
         ArrayInitArgument arrayInitArgument = (ArrayInitArgument)argument;
         if( index >= arrayInitArgument.getLength() ) {
            throw new PreconditionException( "Canot get length of array." );
         }
         return ( arrayInitArgument.get( index ) );
      }
      if( argument instanceof ArrayElementAccessArgumentOld ) {
         return getArrayLength( ( (ArrayElementAccessArgumentOld)argument ).getArrayArgument(), index + 1 );
      }
      return null;
   }

   private Argument evaluate( ArrayInitArgument arrayInitArgument ) throws PreconditionException {
      // Each dimension's length value is evaluated and written back in place.
      for( int i = 0; i < arrayInitArgument.getLength(); i++ ) {
         Argument value = evaluate( arrayInitArgument.get( i ) );
         arrayInitArgument.set( i, value );
      }
      return arrayInitArgument;
   }

   private Argument evaluate( UnaryOperatorArgument unaryOperatorArgument ) throws PreconditionException {
      Argument arg = evaluate( unaryOperatorArgument.getArgument() );
      if( arg instanceof VariableDescriptionArgument ) {
         unaryOperatorArgument.setArgument( (VariableDescriptionArgument)arg );
      }
      return unaryOperatorArgument;
   }

   private Argument evaluate( AllocationArgument arg ) throws PreconditionException {
      Argument[] currentParams = arg.getParams();
      for( int i = 0; i < currentParams.length; i++ ) {
         currentParams[ i ] = evaluate( currentParams[ i ] );
      }
      return arg;
   }

   private void tryToSimplifyMethodCallViaKnownFunctionPointer( MethodCallArgument methodCallArg, Argument targetObject ) throws PreconditionException {
      // Applies only to function-pointer calls whose evaluated target is a dereference of a
      // pointer whose kind, including its parent, is "Global".
      if( methodCallArg.isFuncPtrCall() && isTargetObjectKnownFunctionPointer( targetObject ) ) {
         PointerDerefArgument pointerDerefArgument = (PointerDerefArgument)targetObject;
         VariableDescriptionArgument pointerArgument = pointerDerefArgument.getParent();
         String sSignature = methodCallArg.getMethodSignature();
         String sMethodName = pointerArgument.getName();
         // The pointer's name may carry a leading "&", which is stripped before the name is
         // prepended to the existing signature.
         if( sMethodName.startsWith( "&" ) ) {
            sMethodName = sMethodName.substring( 1 );
         }
         // Clearing the target and the function-pointer flag makes the call read as a direct call
         // to the named function.
         methodCallArg.setTargetObject( null );
         methodCallArg.setMethodSignature( sMethodName + sSignature );
         methodCallArg.clearFuncPtrCallFlag();
      }
   }

   private boolean isTargetObjectKnownFunctionPointer( Argument targetObject ) throws PreconditionException {
      if( !( targetObject instanceof PointerDerefArgument ) ) {
         return false;
      }
      PointerDerefArgument pointerDerefArgument = (PointerDerefArgument)targetObject;
      return "Global".equals( UArgument.getKindWithParent( pointerDerefArgument.getParent() ) );
   }

}
