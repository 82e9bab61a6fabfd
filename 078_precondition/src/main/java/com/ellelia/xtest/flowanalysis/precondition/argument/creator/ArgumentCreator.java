/*
 * Turns control-flow expressions into Argument objects for precondition conditions, choosing a
 * branch by the expression's runtime class and building sub-expressions recursively through
 * getArgument. Method calls and array element accesses go through the thread-local ArgumentCache,
 * so equal expressions of those two kinds reuse one argument until that thread's cache is cleared.
 * Building a method call or allocation argument also registers it in the Trace held by the shared
 * ConditionCreatorDataPack, tagged with the current trace stack size. This references are read
 * from, or pushed onto, that data pack's this-reference stack. Unsupported or failing expressions
 * are logged and yield null, which composite cases such as binary operators, field access and
 * array initializers pass upward as null.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.creator;

import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.BooleanConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.DecimalConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.InstanceofOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.TypeOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.utils.UTypes;
import com.ellelia.xtest.flowanalysis.common.Logger;
import com.ellelia.xtest.flowanalysis.precondition.argument.AllocationArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.ArrayInitArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.ArrayLengthArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.ClassTypeArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.ComplexArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.FieldAccessArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.MethodCallArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.NullReferenceArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.PointerDerefArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.SimpleLValueArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.ThisReferenceArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.array.ArrayElementAccessArgumentProvider;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.TypedArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.BooleanConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.DecimalConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.IntegerConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.StringConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.TypeConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.unary.AddressOfArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.unary.ComplementUnaryOperatorArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.unary.MinusUnaryOperatorArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgumentCreator;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.ConditionOperator;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.ConditionOperatorFactory;
import com.ellelia.xtest.flowanalysis.precondition.condition.provider.ThisReferenceArgumentStack;
import com.ellelia.xtest.flowanalysis.precondition.engine.ConditionCreatorDataPack;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.settings.IPreconditionSettings;
import com.ellelia.xtest.flowanalysis.precondition.trace.Trace;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;

/**
 * Subclasses can change how allocation expressions are described by overriding the protected
 * createArgument(AllocationExpression) and reusing createAllocationExpressionArgument, which keeps
 * the trace registration.
 */
public class ArgumentCreator {

  /**
   * Supplies the Trace and the this-reference stack; because it is shared with the caller,
   * creating arguments changes its state.
   */
  private ConditionCreatorDataPack _creatorDataPack;
  /**
   * Provides the language dialect used when rebuilding integer constants and when typing array
   * length arguments.
   */
  private IPreconditionSettings    _settings;

  //-------------------------------------------------------------------------

  public ArgumentCreator( ConditionCreatorDataPack creatorDataPack, IPreconditionSettings settings ) {
    _creatorDataPack = creatorDataPack;
    _settings = settings;
  }

  //=========================================================================
  // PUBLIC INTERFACE
  //=========================================================================

  public Argument getArgument( IExpression exp ) {
    // Only these two kinds are cached. For example, a method call expression requested twice on
    // the same thread yields the same MethodCallArgument, so it is put into the trace once rather
    // than twice.
    boolean bUseCache = (exp instanceof IMethodCall) || (exp instanceof ArrayElementAccess);
    Argument result = null;
    if( bUseCache ) {
      result = ArgumentCache.INSTANCE.get( exp );
    }
    // A cache miss and an uncached kind both fall through to creation; null results are not
    // stored, so an expression that failed is built again on the next request.
    if( result == null ) {
      result = createArgument( exp );
      if( result != null && bUseCache ) {
        ArgumentCache.INSTANCE.put( exp, result );
      }
    }
    return result;
  }

  //-------------------------------------------------------------------------

  private Argument createArgument( IExpression exp ) {

    // A null expression is logged and gives null instead of throwing.
    if( exp == null ) {
      Logger.INSTANCE.warn( "UTA null expression" );
      return null;
    }
    else if( exp instanceof ThisReference ) {
      return createArgument( (ThisReference)exp );
    }
    else if( exp instanceof Constant ) {
      return createArgument( (Constant)exp );
    }
    else if( exp instanceof BinaryOperatorExpression ) {
      return createArgument( (BinaryOperatorExpression)exp );
    }
    else if( exp instanceof InstanceofOperatorExpression ) {
      return createArgument( (InstanceofOperatorExpression)exp );
    }
    else if( exp instanceof IMethodCall ) {
      return createArgument( (IMethodCall)exp );
    }
    else if( exp instanceof CastOperatorExpression ) {
      return createArgument( (CastOperatorExpression)exp );
    }
    else if( exp instanceof UnaryOperatorExpression ) {
      return createArgument( (UnaryOperatorExpression)exp );
    }
    else if( exp instanceof FieldAccess ) {
      return createArgument( (FieldAccess)exp );
    }
    else if( exp instanceof ArrayElementAccess ) {
      return createArgument( (ArrayElementAccess)exp );
    }
    else if( exp instanceof ArrayLengthAccess ) {
      return createArgument( (ArrayLengthAccess)exp );
    }
    else if( exp instanceof PointerDeref ) {
      return createArgument( (PointerDeref)exp );
    }
    else if( exp instanceof ArrayInitExpression ) {
      return createArgument( (ArrayInitExpression)exp );
    }
    else if( exp instanceof ILValue ) {
      // Tested after the specific lvalue kinds above, this branch only receives lvalues that none
      // of the earlier tests matched, and wraps them as a plain SimpleLValueArgument.
      return new SimpleLValueArgument( (ILValue)exp );
    }
    else if( exp instanceof NullReference ) {
      // Every null literal maps to the one shared NullReferenceArgument.INSTANCE.
      return NullReferenceArgument.INSTANCE;
    }
    else if( exp instanceof AllocationExpression ) {
      return createArgument( (AllocationExpression)exp );
    }
    else if( exp instanceof TypeOperatorExpression ) {
      return createArgument( (TypeOperatorExpression)exp );
    }
    // Reached for any expression class not listed above; the caller gets null.
    Logger.INSTANCE.warn( "UTA not supported expression: " + exp.getClass() );
    return null;
  }

  //-------------------------------------------------------------------------

  private VariableArgument createVariableArgument( IExpression exp ) {
    // Goes through getArgument so caching applies; a result of any other Argument kind is turned
    // into null, which callers cannot tell apart from a failure.
    final Argument arg = getArgument( exp );
    return arg instanceof VariableArgument ? (VariableArgument)arg : null;
  }

  //-------------------------------------------------------------------------

  private TypedArgument createTypedArgument( IExpression exp ) {
    // Same as createVariableArgument, but narrows the result to TypedArgument.
    final Argument arg = getArgument( exp );
    return arg instanceof TypedArgument ? (TypedArgument)arg : null;
  }

  //=========================================================================
  // CONSTANTS
  //=========================================================================

  public Argument createArgument( Constant constant ) {
    // Integer constants are rebuilt through UConstant.get from their value and the settings'
    // language dialect, while the other three kinds wrap the original constant object.
    if( constant instanceof IntegerConstant ) {
      IntegerConstant intConst = (IntegerConstant)constant;
      return new IntegerConstantArgument( UConstant.get( intConst.getValue(),
                                                        _settings.getLanguageDialect() ) );
    }
    else if( constant instanceof StringConstant ) {
      return new StringConstantArgument( (StringConstant)constant );
    }
    else if( constant instanceof DecimalConstant ) {
      return new DecimalConstantArgument( (DecimalConstant)constant );
    }
    else if( constant instanceof BooleanConstant ) {
      return new BooleanConstantArgument( (BooleanConstant)constant );
    }

    // Any other Constant subclass yields null.
    Logger.INSTANCE.warn( "UTA not supported constant: " + constant.getClass() );
    return null;
  }

  //=========================================================================
  // BINARY OPERATOR
  //=========================================================================

  private Argument createArgument( BinaryOperatorExpression binaryExpression )
  {
    // Only operator expressions with exactly two operands are handled.
    if( binaryExpression.getValues().length != 2 ) {
      Logger.INSTANCE.warn( "UTA cannot create argument!" );
      return null;
    }
    else {
      // Both operands are built before any check, so the second is still built, and possibly
      // cached or traced, when the first fails.
      Argument first = getArgument( binaryExpression.getValues()[0] );
      Argument second = getArgument( binaryExpression.getValues()[1] );
      Operator operator = binaryExpression.getOperator();

      // A null operand or an operator that is not a BinaryOperator ends in null.
      if( first != null && second != null && operator instanceof BinaryOperator ) {

        // An AssignOperator is replaced by what stripAssignment returns, so the condition operator
        // is looked up for the operator without its assignment part.
        operator = operator instanceof BinaryOperator.AssignOperator
            ? ((BinaryOperator.AssignOperator)operator).stripAssignment()
            : operator;

        ConditionOperator conditionOperator = ConditionOperatorFactory.getInstance()
            .getOperator( (BinaryOperator)operator );

        return new ComplexArgument( first, second, conditionOperator );
      }
      else {
        Logger.INSTANCE.warn( "UTA cannot create argument!" );
        return null;
      }
    }
  }

  //=========================================================================
  // INSTANCE OF OPERATOR
  //=========================================================================

  private Argument createArgument( InstanceofOperatorExpression instOfExpression ) {
    // Only the first value is read. It forms the left side, and the type operand, wrapped as a
    // TypeConstantArgument, forms the right side of an INSTANCEOF complex argument.
    Argument argument = getArgument( instOfExpression.getValues()[0] );
    if( argument == null ) {
      Logger.INSTANCE.warn( "UTA cannot create argument!" );
      return null;
    }

    TypeConstantArgument typeArgument = new TypeConstantArgument( instOfExpression.getTypeOperand() );
    return new ComplexArgument( argument, typeArgument, ConditionOperatorFactory.INSTANCEOF );
  }

  //=========================================================================
  // METHOD CALL
  //=========================================================================

  private Argument createArgument( IMethodCall methodCall ) {
    Trace trace = _creatorDataPack.getTrace();

    // The target object and the parameters are built before the call argument itself. A null
    // target object gives a null target argument, and a parameter that cannot be built leaves a
    // null entry in the array.
    TypedArgument targetObjectArgument = createTargetObjectArgument( methodCall.getTargetObject() );
    Argument[] params = createParamArguments( methodCall );
    // callNumber is the trace stack size at the moment of creation, stored in the argument.
    int callNumber = trace.getTraceStackSize();

    // create MethodCallArgument
    MethodCallArgument methodCallArgument =
        new MethodCallArgument( targetObjectArgument, params, methodCall, callNumber );

    // When the data pack reports a method exit from an entered method, the argument becomes the
    // trace's current entered method instead of being added to its method call arguments.
    if( _creatorDataPack.isMethodExitFromEnteredMethod() ) {
      trace.setCurrentEnteredMethod( methodCallArgument );
    }
    else {
      trace.putMethodCallArgument( methodCallArgument );
    }

    return methodCallArgument;
  }

  //-------------------------------------------------------------------------

  private Argument[] createParamArguments( IMethodCall methodCall ) {
    int paramSize = methodCall.getParameters().length;
    // With no parameters the shared Argument.EMPTY is returned rather than a new empty array.
    if( paramSize == 0 ) {
      return Argument.EMPTY;
    }
    Argument[] params = new Argument[paramSize];
    for( int i = 0; i < paramSize; i++ ) {
      ISimpleExpression param = methodCall.getParameters()[i];
      params[i] = getArgument( param );
    }
    return params;
  }

  //-------------------------------------------------------------------------

  private TypedArgument createTargetObjectArgument( ITyped targetObject ) {
    if( targetObject == null ) {
      return null;
    }
    else if( targetObject.getType().isPointer() ) {
      PointerDeref pointerDeref = ((ILValue)targetObject).getPointerDeref();
      return createTypedArgument( pointerDeref );
    }
    else {
      return createTypedArgument( targetObject );
    }
  }

  //=========================================================================
  // CAST
  //=========================================================================

  private Argument createArgument( CastOperatorExpression castExpr ) {
    ISimpleExpression[] values = castExpr.getValues();

    // A cast with exactly one operand is transparent: the operand's argument is returned, and the
    // target type of the cast does not appear in the result.
    if( values.length != 1 ) {
      Logger.INSTANCE.warn( "UTA cannot create argument!" );
      return null;
    }
    else {
      return getArgument( values[0] );
    }
  }

  //=========================================================================
  // UNARY OPERATOR
  //=========================================================================

  private Argument createArgument( UnaryOperatorExpression unaryExpr ) {
    ISimpleExpression[] values = unaryExpr.getValues();
    if( values.length != 1 ) {
      Logger.INSTANCE.warn( "UTA cannot create argument!" );
      return null;
    }
    UnaryOperator operator = unaryExpr.getUnaryOperator();
    Argument argument = getArgument( values[0] );

    if( argument == null ) {
      Logger.INSTANCE.warn( "UTA cannot create argument!" );
      return null;
    }

    // Decrement and increment become the operand combined with the integer constant 1; for
    // example, x++ yields ComplexArgument(x, 1, PLUS) and x-- yields ComplexArgument(x, 1, MINUS).
    if( operator.equals( UnaryOperator.DECREMENT ) ) {
      IntegerConstantArgument second = UArgumentCreator.createIntConstArgument( 1, _settings );
      return new ComplexArgument( argument, second, ConditionOperatorFactory.MINUS );
    }
    else if( operator.equals( UnaryOperator.INCREMENT ) ) {
      IntegerConstantArgument second = UArgumentCreator.createIntConstArgument( 1, _settings );
      return new ComplexArgument( argument, second, ConditionOperatorFactory.PLUS );
    }
    else if( operator.equals( UnaryOperator.PLUS ) ) {
      return argument;
    }
    else if( UOperator.isAnyOf( operator, UOperator.NOT ) ) {
      return argument;
    }

    // Address-of, minus and complement need a typed operand; any other operand kind ends in null
    // here.
    if( !(argument instanceof TypedArgument) ) {
      Logger.INSTANCE.warn( "UTA cannot create argument!" );
      return null;
    }
    final VariableDescriptionArgument varDescArg = (VariableDescriptionArgument)argument;
    if( operator.equals( UnaryOperator.ADDRESS ) ) {
      return new AddressOfArgument( varDescArg );
    }
    else if( operator.equals( UnaryOperator.MINUS ) ) {
      return new MinusUnaryOperatorArgument( varDescArg );
    }
    else if( UOperator.isAnyOf( operator, UOperator.COMPLEMENT ) ) {
      return new ComplementUnaryOperatorArgument( varDescArg );
    }

    // An operator not matched above is logged, but the operand argument is still returned as is
    // rather than null.
    Logger.INSTANCE.warn( "UTA not supported unary operator: " + operator );
    return argument;
  }

  //=========================================================================
  // FIELD ACCESS
  //=========================================================================

  private Argument createArgument( FieldAccess fieldAccess ) {
    // The parent must come back as a VariableArgument; any other kind, or a failure, makes the
    // whole field access null.
    VariableArgument parent = createVariableArgument( fieldAccess.getParent() );
    if( parent == null ) {
      Logger.INSTANCE.warn( "UTA cannot create argument!" );
      return null;
    }
    else {
      return new FieldAccessArgument( parent, fieldAccess );
    }
  }

  //=========================================================================
  // POINTER_DEREF
  //=========================================================================

  private Argument createArgument( PointerDeref pointerDeref ) {
    ILValue pointer = pointerDeref.getPointer();
    // When the pointer has a by-ref type, no PointerDerefArgument is created and the pointer's own
    // argument is returned.
    if( pointer.getType().isByRef() ) {
      // * & y --> y
      return getArgument( pointer );
    }
    // Otherwise the pointer must yield a TypedArgument, which becomes the base of the dereference
    // argument.
    TypedArgument pointerArg = createTypedArgument( pointer );
    if( pointerArg != null ) {
      return new PointerDerefArgument( pointerArg, pointerDeref );
    }
    else {
      Logger.INSTANCE.warn( "UTA cannot create argument!" );
      return null;
    }
  }

  //=========================================================================
  // ARRAY ACCESS
  //=========================================================================

  private Argument createArgument( ArrayElementAccess arrayElementAccess ) {
    ILValue array = arrayElementAccess.getArray();
    ITyped index = arrayElementAccess.getIndex();

    // The array is built first, then the index; a failure of either one yields null, and the index
    // is not built if the array fails.
    final TypedArgument arrayArgument = createTypedArgument( array );

    if( arrayArgument == null ) {
      Logger.INSTANCE.warn( "UTA cannot create argument!" );
      return null;
    }
    Argument indexArgument = getArgument( index );
    if( indexArgument == null ) {
      Logger.INSTANCE.warn( "UTA cannot create index argument!" );
      return null;
    }

    IModelGeneralType arrayAccessType;
    IModelGeneralType arrayArgumentType = arrayArgument.getType();
    // Pointer and by-ref types give the accessed type through getElementType, and other array
    // types through getComponentType.
    if( arrayArgumentType.isPointer() || arrayArgumentType.isByRef() ) {
      arrayAccessType = arrayArgumentType.getElementType();
    }
    else {
      arrayAccessType = arrayArgumentType.getComponentType();
    }
    // Building the final argument is delegated to ArrayElementAccessArgumentProvider, which also
    // receives the data pack.
    return
        ArrayElementAccessArgumentProvider.
            createArrayElementAccessArgument( arrayArgument, indexArgument,
                                              arrayAccessType, _creatorDataPack );
  }

  //=========================================================================
  // ARRAY LENGTH ACCESS
  //=========================================================================

  private Argument createArgument( ArrayLengthAccess arrayLengthAccess ) {
    ILValue array = arrayLengthAccess.getArray();
    final VariableArgument arrayArg = createVariableArgument( array );
    // The length is always typed as the dialect's integer type from UTypes, whatever the array's
    // own type.
    IModelGeneralType intType = UTypes.getIntegerType( _settings.getLanguageDialect() );
    return new ArrayLengthArgument( arrayArg, intType );
  }

  //=========================================================================
  // ARRAY INIT EXPR
  //=========================================================================

  private Argument createArgument( ArrayInitExpression arrayInitExpr ) {
    ISimpleExpression[] values = arrayInitExpr.getValues();
    Argument[] argumentValues = new Argument[values.length];
    // Elements are built in order; the first one that fails makes the whole initializer null, so
    // no partly filled argument is returned.
    for( int i = 0; i < values.length; i++ ) {
      Argument argumentValue = getArgument( values[i] );
      if( argumentValue != null ) {
        argumentValues[i] = argumentValue;
      }
      else {
        Logger.INSTANCE.warn( "UTA cannot create argument!" );
        return null;
      }
    }
    return new ArrayInitArgument( argumentValues, arrayInitExpr.getTypeOperand() );
  }

  //=========================================================================
  // TYPE EXPR
  //=========================================================================

  private Argument createArgument( TypeOperatorExpression expression ) {
    Operator operator = expression.getOperator();
    // Only the CLASS type operator is supported and gives a ClassTypeArgument for the type
    // operand; every other type operator yields null.
    if( operator.equals( Operator.CLASS ) ) {
      return new ClassTypeArgument( expression.getTypeOperand() );
    }

    Logger.INSTANCE.warn( "UTA not supported type operator: " + operator );
    return null;
  }

  //=========================================================================
  // THIS REFERENCE
  //=========================================================================

  private Argument createArgument( ThisReference thisReference ) {
    ThisReferenceArgumentStack thisRefArgStack = _creatorDataPack.getThisReferenceArgumentStack();
    Argument thisReferenceArgument = _creatorDataPack.getThisReferenceArgumentStack()
        .peekThisReferenceArgumentFromStack();

    // With an empty stack, a new argument for this reference is pushed and that same instance is
    // returned.
    if( thisReferenceArgument == null ) {
      return thisRefArgStack.createAndPushOnStackThisReferenceArgument( thisReference );
    }
    else {
      if( thisReferenceArgument instanceof ThisReferenceArgument ) {
        ThisReferenceArgument thisArg = (ThisReferenceArgument)thisReferenceArgument;
        final IModelGeneralType thisArgumentOnTopOfStackType = thisArg.getType();
        final IModelGeneralType currentThisReferenceType = thisReference.getType();

        // the argument on top of the stack may have a different, related type;
        // in that case it is replaced with a new one for the current reference

        if( !thisArgumentOnTopOfStackType.equals( currentThisReferenceType )
            && UModelGeneralType.isAssignableFrom( currentThisReferenceType,
                                            thisArgumentOnTopOfStackType ) ) {
          // The stacked entry is popped before the new one is pushed, so the stack depth stays the
          // same.
          thisRefArgStack.popThisReferenceArgumentFromStack();
          return thisRefArgStack.createAndPushOnStackThisReferenceArgument( thisReference );
        }

      }
      // In every other case a deep clone of the stacked argument is returned, so callers get a
      // separate copy rather than the instance kept on the stack.
      return UDeepCloning.getClone( thisReferenceArgument );
    }
  }

  //=========================================================================
  // ALLOCATION EXPR
  //=========================================================================

  protected Argument createArgument( AllocationExpression allocationExpression ) {
    // The presentation is the type's name followed by empty parentheses, with no parameters; for a
    // type named Foo the final text becomes new Foo().
    String sPresentation = UModelGeneralType.getName( allocationExpression.getTypeOperand() ) + "()";
    return createAllocationExpressionArgument( allocationExpression, sPresentation, Argument.EMPTY );
  }

  //-------------------------------------------------------------------------

  protected final AllocationArgument createAllocationExpressionArgument(
      AllocationExpression allocationExpression,
      String ctorPresentation,
      Argument[] params ) {
    // The text is new, a space, then the given constructor presentation.
    StringBuilder sb = new StringBuilder();
    sb.append( "new" ).append( " " );
    sb.append( ctorPresentation );
    final String sPresentation = sb.toString();

    IModelGeneralType type = allocationExpression.getTypeOperand();

    // The dialect id is compared literally with cpp; every other dialect keeps the allocated type
    // itself.
    if( "cpp".equals( type.getLanguageDialect().getId() ) ) {
      // in C++ the allocation yields a pointer to the allocated type
      type = type.getPointerType();
    }

    // The argument records the current trace stack size and is registered with the trace before it
    // is returned, so each allocation argument built here is known to the trace.
    AllocationArgument result = new AllocationArgument( type, sPresentation, params,
                                                        _creatorDataPack.getTrace().getTraceStackSize() );
    _creatorDataPack.getTrace().putAllocationArgument( result );
    return result;
  }

}
