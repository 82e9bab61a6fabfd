/*
 * Rewrites a precondition argument tree under one Condition. An argument equal to one side of an
 * EQUAL condition is replaced by the other side. Under NOT_EQUAL it is replaced by a comparison of
 * the other side with FALSE. The public evaluate dispatches on the argument class to private
 * overloads, which recurse into the children, write results back through setters and return the
 * same node, so input trees are changed in place.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;

public class ArgumentEvaluator {

  /**
   * The one condition whose sides are matched against each non-constant argument, including those
   * reached recursively.
   */
  private Condition _condition;

  public ArgumentEvaluator( Condition condition ) {
    _condition = condition;
  }

  /**
   * Evaluates given argument in context sensitive manner.
   * @param argument argument to be evaluated
   * @return IArgument - can be simplified argument, copy of input argument, the same, input argument instance
   * @throws PreconditionException
   */
  public IArgument evaluate( IArgument argument ) throws PreconditionException {

    // I'm expecting that i'll get this kind of arguments as well
    if (argument instanceof ConstBaseArgument) {
      // Constants and TRUE/FALSE return before the condition is consulted, so a condition never
      // replaces them.
      return argument;
    }
    if (argument == IArgument.TRUE || argument == IArgument.FALSE) {
      return argument;
    }

    IArgument firstArgument = _condition.getFirstArgument();
    IArgument seconArgument = _condition.getSecondArgument();
    BinaryOperator operator = _condition.getBinaryOperator();
    // Matching uses equals and returns the other side's instance itself, not a copy. For example,
    // under x == 5, evaluating x yields that 5 node.
    if( operator.equals( BinaryOperator.EQUAL )) {
      if ( firstArgument.equals( argument ) ) {
        return seconArgument;
      }
      if ( seconArgument.equals( argument )) {
        return firstArgument;
      }
    }
    if( operator.equals( BinaryOperator.NOT_EQUAL )) {
      if ( firstArgument.equals( argument ) ) {
        // Under x != y, evaluating x yields a new node that compares y with FALSE.
        return new BinaryOperationArgument( seconArgument, IArgument.FALSE, BinaryOperator.EQUAL );
      }
      if ( seconArgument.equals( argument )) {
        return new BinaryOperationArgument( firstArgument, IArgument.FALSE, BinaryOperator.EQUAL );
      }
    }

    // Do not simplify any related arguments
    if( argument instanceof SimpleLValueArgument) {
      // Lvalues can be substituted by the condition above, but are otherwise left as they are.
      return argument;
    }

    // Handle specific IArgument classess
    if( argument instanceof BinaryOperationArgument ) {
      return evaluate( (BinaryOperationArgument)argument );
    } else if( argument instanceof InstanceofArgument ) {
      return evaluate( (InstanceofArgument)argument );
    } else if( argument instanceof MethodCallArgument ) {
      return evaluate( (MethodCallArgument)argument );
    } else if( argument instanceof FieldAccessArgument ) {
      return evaluate( (FieldAccessArgument)argument );
    } else if( argument instanceof PointerDerefArgument ) {
      return evaluate( (PointerDerefArgument)argument );
    } else if( argument instanceof ArrayElementAccessArgument ) {
      return evaluate( (ArrayElementAccessArgument)argument );
    } else if( argument instanceof ArrayLengthArgument ) {
      return evaluate( (ArrayLengthArgument)argument );
    } else if( argument instanceof ArrayInitArgument ) {
      return evaluate( (ArrayInitArgument)argument );
    } else if( argument instanceof AllocationArgument ) {
      return argument;
    }

    // Any argument class not handled above ends here with an exception naming the class and the
    // condition.
    throw new PreconditionException( "Cannot evaluate argument: '" + argument.getPresentation() + "' type of: " +
      argument.getClass().getName() + " with condition: " + _condition.getPresentation() );
  }

  /**
   * Both operands are evaluated first. A new constant is built only when both become
   * IntegerConstantArgument under PLUS, for example 2 + 3 gives 5, with Java int overflow
   * wrapping. Otherwise the operands are stored back into this node.
   */
  private IArgument evaluate( BinaryOperationArgument binaryOperationArgument ) throws PreconditionException {
    IArgument first = binaryOperationArgument.getFirst();
    IArgument second = binaryOperationArgument.getSecond();
    first = evaluate( first );
    second = evaluate( second );
    if( (first instanceof IntegerConstantArgument) && (second instanceof IntegerConstantArgument )) {
      if( binaryOperationArgument.getOperator().equals( BinaryOperator.PLUS ) ) {
        IntegerConstantArgument firstInteger = (IntegerConstantArgument)first;
        IntegerConstantArgument secondInteger = (IntegerConstantArgument)second;
        return new IntegerConstantArgument( firstInteger.getValue().intValue() + secondInteger.getValue().intValue() );
      }
    }
    binaryOperationArgument.setFirst( first );
    binaryOperationArgument.setSecond( second );
    return binaryOperationArgument;
  }

  private IArgument evaluate( InstanceofArgument instanceofArg ) throws PreconditionException {
    IArgument arg = instanceofArg.getArgument();
    arg = evaluate( arg );
    instanceofArg.setArgument( arg );
    return instanceofArg;
  }

  /**
   * The target is evaluated before the function-pointer check, so a pointer revealed by the
   * condition can be recognized. The parameters are then evaluated into a new array that replaces
   * the old one.
   */
  private IArgument evaluate( MethodCallArgument methodCallArg ) throws PreconditionException {
    IArgument targetObject = methodCallArg.getTargetObject();
    targetObject = targetObject != null  ? evaluate( targetObject ) : null;
    if( targetObject != null ) {
      methodCallArg.setTargetObject( targetObject );
    }

    tryToSimplifyMethodCallViaKnownFunctionPointer( methodCallArg, targetObject);

    IArgument[] currentParams = methodCallArg.getParams();

    IArgument[] evaluatedParams = new IArgument[currentParams.length];
    for( int i = 0; i < currentParams.length; i++ ) {
      evaluatedParams[i] = evaluate( currentParams[i] );
    }
    methodCallArg.setParams( evaluatedParams );

    return methodCallArg;
  }

  private IArgument evaluate( FieldAccessArgument fieldAccessArgument ) throws PreconditionException {
    IArgument parentArgument = evaluate( fieldAccessArgument.getParent() );
    // Keeps the previous parent when evaluation yields null.
    if( parentArgument != null ) {
      fieldAccessArgument.setParent( parentArgument );
    }
    return fieldAccessArgument;
  }

  private IArgument evaluate( PointerDerefArgument pointerDerefArgument ) throws PreconditionException {
    IArgument pointerArgument = evaluate( pointerDerefArgument.getPointerArgument() );
    if( pointerArgument != null ) {
      pointerDerefArgument.setPointerArgument( pointerArgument );
    }
    return pointerDerefArgument;
  }

  private IArgument evaluate( ArrayElementAccessArgument arrayAccessArg ) throws PreconditionException {
    IArgument arrayArgument = evaluate( arrayAccessArg.getArrayArgument() );
    if( arrayArgument != null ) {
      arrayAccessArg.setArrayArgument( arrayArgument );
    }
    IArgument indexArg = evaluate( arrayAccessArg.getIndexArgument() );
    arrayAccessArg.setIndexArgument( indexArg );
    return arrayAccessArg;
  }

  /**
   * The array is evaluated first, so the condition can expose an ArrayInitArgument behind it. A
   * found length replaces this whole node; otherwise the node keeps the evaluated array.
   */
  private IArgument evaluate( ArrayLengthArgument arrayLengthArg ) throws PreconditionException {
    IArgument array = arrayLengthArg.getArray();
    array = evaluate(array);
    IArgument argumentLengthOfArray = getArrayLength( array, 0 );
    if( argumentLengthOfArray != null ) {
      return argumentLengthOfArray;
    } else {
      arrayLengthArg.setArray( array );
      return arrayLengthArg;
    }
  }

  /**
   * index counts the element accesses stripped so far and selects the dimension. For arr = new
   * [n][m], arr[i].length reaches the ArrayInitArgument with index 1 and returns m. Too deep an
   * access throws, and any other base gives null.
   */
  private IArgument getArrayLength( IArgument argument, int index ) throws PreconditionException {
    if( argument instanceof ArrayInitArgument ){
       ArrayInitArgument arrayInitArgument = (ArrayInitArgument)argument;
       if( index >= arrayInitArgument.getLength() ){
         throw new PreconditionException("Canot get length of array.");
       }
       return arrayInitArgument.get( index );
    } else if( argument instanceof ArrayElementAccessArgument ) {
      return getArrayLength( ((ArrayElementAccessArgument)argument).getArrayArgument(), index + 1 );
    }
    return null;
}

  private IArgument evaluate( ArrayInitArgument arrayInitArgument ) throws PreconditionException {
    for( int i = 0; i < arrayInitArgument.getLength(); i++ ) {
      IArgument value = evaluate( arrayInitArgument.get( i ) );
      arrayInitArgument.setValue( value, i );
    }
    return arrayInitArgument;
  }

  /**
   * Applies only to calls flagged as function-pointer calls whose target dereferences a
   * Global-kind pointer. The pointer's presentation without a leading '&' is prefixed to the
   * signature: '&foo' and '(int)' give 'foo(int)'. The target and flag are then cleared.
   */
  private void tryToSimplifyMethodCallViaKnownFunctionPointer( MethodCallArgument methodCallArg,  IArgument targetObject ) throws PreconditionException {
    if( methodCallArg.isFuncPtrCall() && isTargetObjectKnownFunctionPointer( targetObject ) ) {
      String sSignature = methodCallArg.getMethodSignature();
      String sMethodName = ((PointerDerefArgument)targetObject).getPointerArgument().getPresentation();
      if( sMethodName.startsWith( "&" ) ) {
        sMethodName = sMethodName.substring( 1 );
      }
      methodCallArg.setTargetObject( null );
      methodCallArg.setMethodSignature( sMethodName + sSignature );
      methodCallArg.clearFuncPtrCallFlag();
    }
  }

  private boolean isTargetObjectKnownFunctionPointer( IArgument targetObject ) throws PreconditionException {
    return (targetObject instanceof PointerDerefArgument) &&
      "Global".equals( ((PointerDerefArgument)targetObject).getPointerArgument().getKind() );
  }
}
