/*
 * Turns control-flow-graph expressions into precondition Argument objects by dispatching on the
 * concrete expression kind and recursing into sub-expressions through getArgument. Only method
 * calls and array element accesses are looked up in and stored into the shared ArgumentCache
 * singleton; every other kind is rebuilt on each request. Method call and allocation arguments are
 * also registered on the trace held by the data pack, each tagged with the trace stack size at
 * creation time. This references are resolved against the data pack's this-reference stack. A
 * failure is logged as a warning and reported as null, which the recursive handlers mostly pass
 * upward.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.creator;

import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.cfg.utils.UTypes;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.BooleanConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.DecimalConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.InstanceofOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.TypeOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.api.dumping.Logger;
import com.ellelia.xtest.flowanalysis.precondition.ConditionCreatorDataPack;
import com.ellelia.xtest.flowanalysis.precondition.argument.AllocationArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.ArrayInitArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.ArrayLengthArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.ClassTypeArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.ComplexArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.FieldAccessArgument;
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
import com.ellelia.xtest.flowanalysis.precondition.argument.mc.MethodCallArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.unary.AddressOfArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.unary.ComplementUnaryOperatorArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.unary.MinusUnaryOperatorArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgumentCreator;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.Trace;
import com.ellelia.xtest.flowanalysis.precondition.operator.ConditionOperator;
import com.ellelia.xtest.flowanalysis.precondition.operator.ConditionOperatorFactory;
import com.ellelia.xtest.flowanalysis.precondition.provider.ThisReferenceArgumentStack;
import com.ellelia.xtest.flowanalysis.precondition.settings.IPreconditionSettings;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;

/**
 * Class responsible for creating arguments.
 */
public class ArgumentCreator {

  /**
   * Shared state: supplies the trace that method calls and allocations are recorded on, the
   * this-reference stack, and the flag that decides how a method call is recorded.
   */
  private ConditionCreatorDataPack _creatorDataPack;
  /**
   * Read for the language dialect, which shapes integer constants, the constant 1 used for
   * increments and the type given to array lengths.
   */
  private IPreconditionSettings _settings;

  public ArgumentCreator( ConditionCreatorDataPack creatorDataPack, IPreconditionSettings settings ) {
    _creatorDataPack = creatorDataPack;
    _settings = settings;
  }

  /**
   * Public entry point and the route every recursive step takes, so nested method calls and array
   * accesses hit the cache too. A cache hit skips createArgument entirely, so a cached method call
   * is not registered on the trace a second time. A null result is never stored, so an expression
   * that failed is attempted again on the next request.
   */
  public Argument getArgument( IExpression expression ) {
    boolean bUseCache = expression instanceof IMethodCall || expression instanceof ArrayElementAccess;
    Argument result = null;
    if( bUseCache ) {
      result = ArgumentCache.INSTANCE.get( expression );
    }
    if( result == null ) {
      result = createArgument( expression );
      if( result != null && bUseCache ) {
        ArgumentCache.INSTANCE.put( expression, result );
      }
    }
    return result;
  }

  /**
   * Creates argument for an expression.
   * 
   * @param expression expression we want to create argument
   * @return argument or null if argument cannot be created
   */
  private Argument createArgument( IExpression expression ) {
    // A null expression yields null and a warning rather than an exception.
    if( expression == null ) {
      Logger.INSTANCE.warn( "UTA null expression" );
      return null;
    }
    // The specific kinds are tested before the generic ILValue check further down. Any of them
    // that is also an lvalue therefore gets its dedicated handler instead of a plain
    // SimpleLValueArgument, so moving the ILValue check up would change results.
    if( expression instanceof ThisReference ) {
      return createArgument( (ThisReference)expression );
    }
    if( expression instanceof Constant ) {
      return createArgument( (Constant)expression );
    }
    if( expression instanceof BinaryOperatorExpression ) {
      return createArgument( (BinaryOperatorExpression)expression );
    }
    if( expression instanceof InstanceofOperatorExpression ) {
      return createArgument( (InstanceofOperatorExpression)expression );
    }
    if( expression instanceof IMethodCall ) {
      return createArgument( (IMethodCall)expression );
    }
    if( expression instanceof CastOperatorExpression ) {
      return createArgument( (CastOperatorExpression)expression );
    }
    if( expression instanceof UnaryOperatorExpression ) {
      return createArgument( (UnaryOperatorExpression)expression );
    }
    if( expression instanceof FieldAccess ) {
      return createArgument( (FieldAccess)expression );
    }
    if( expression instanceof ArrayElementAccess ) {
      return createArgument( (ArrayElementAccess)expression );
    }
    if( expression instanceof ArrayLengthAccess ) {
      return createArgument( (ArrayLengthAccess)expression );
    }
    if( expression instanceof PointerDeref ) {
      return createArgument( (PointerDeref)expression );
    }
    if( expression instanceof ArrayInitExpression ) {
      return createArgument( (ArrayInitExpression)expression );
    }
    // Fallback for any lvalue that no dedicated branch above matched. It wraps the expression
    // without recursing.
    if( expression instanceof ILValue ) {
      return new SimpleLValueArgument((ILValue)expression);
    }
    // Every null literal maps to the one shared NullReferenceArgument.INSTANCE.
    if( expression instanceof NullReference ) {
      return NullReferenceArgument.INSTANCE;
    }
    if( expression instanceof AllocationExpression ) {
      return createArgument( (AllocationExpression)expression );
    }
    if( expression instanceof TypeOperatorExpression ) {
      return createArgument( (TypeOperatorExpression)expression );
    }
    // Reached for any expression kind not listed above; the caller receives null.
    Logger.INSTANCE.warn( "UTA not supported expression: " + expression.getClass() );
    return null;
  }

  // ///////// auxiliary methods to create different kinds of arguments /////////

  private VariableArgument createVariableArgument( IExpression expression ) {
    // Goes through getArgument, so the cache applies. Null comes back both when creation fails and
    // when the result is not a VariableArgument, and callers cannot tell the two apart.
    Argument argument = getArgument( expression );
    return argument instanceof VariableArgument ? (VariableArgument)argument : null;
  }

  /**
   * Same as above, but it filters for TypedArgument.
   */
  private TypedArgument createTypedArgument( IExpression expression ) {
    Argument argument = getArgument( expression );
    return argument instanceof TypedArgument ? (TypedArgument)argument : null;
  }

  // ///////// creating different kind of arguments /////////

  public Argument createArgument( Constant constant ) {
    // Integer constants are rebuilt through UConstant.get with the configured dialect rather than
    // wrapped directly. String, decimal and boolean constants are wrapped as they are. Any other
    // Constant subclass yields null.
    if( constant instanceof IntegerConstant ) {
      IntegerConstant intConst = (IntegerConstant)constant;
      return new IntegerConstantArgument( UConstant.get( intConst.getValue(),
                                                        _settings.getLanguageDialect() ) );
    }
    if( constant instanceof StringConstant ) {
      return new StringConstantArgument( (StringConstant)constant );
    }
    if( constant instanceof DecimalConstant ) {
      return new DecimalConstantArgument( (DecimalConstant)constant );
    }
    if( constant instanceof BooleanConstant ) {
      return new BooleanConstantArgument( (BooleanConstant)constant );
    }
    Logger.INSTANCE.warn( "UTA not supported constant: " + constant.getClass() );
    return null;
  }

  private Argument createArgument( BinaryOperatorExpression binaryExpression ) {
    // Only expressions with exactly two operands are accepted; any other count yields null.
    if( binaryExpression.getValues().length != 2 ) {
      Logger.INSTANCE.warn( "UTA cannot create argument!" );
      return null;
    }
    Argument first = this.getArgument( binaryExpression.getValues()[0] );
    Argument second = this.getArgument( binaryExpression.getValues()[1] );
    Operator operator = binaryExpression.getOperator();
    // Both operands must convert, and the operator must be a BinaryOperator. An assignment
    // operator is first replaced by the result of its stripAssignment, and that stripped operator
    // is what ConditionOperatorFactory maps into the ComplexArgument.
    if( first != null && second != null && operator instanceof BinaryOperator ) {
      operator = operator instanceof BinaryOperator.AssignOperator
                                                                  ? ( (BinaryOperator.AssignOperator)operator ).stripAssignment()
                                                                  : operator;
      ConditionOperator conditionOperator = ConditionOperatorFactory.getInstance()
                                                                    .getOperator( (BinaryOperator)operator );
      return new ComplexArgument( first, second, conditionOperator );
    }
    // Also reached when either operand is null or the operator is not a BinaryOperator.
    Logger.INSTANCE.warn( "UTA cannot create argument!" );
    return null;
  }

  private Argument createArgument( InstanceofOperatorExpression instOfExpression ) {
    // Only the first value is converted. The tested type comes from getTypeOperand and becomes a
    // TypeConstantArgument on the right side of an INSTANCEOF ComplexArgument.
    Argument argument = this.getArgument( instOfExpression.getValues()[0] );
    if( argument == null ) {
      Logger.INSTANCE.warn( "UTA cannot create argument!" );
      return null;
    }
    TypeConstantArgument typeArgument = new TypeConstantArgument( instOfExpression.getTypeOperand() );
    return new ComplexArgument( argument, typeArgument, ConditionOperatorFactory.INSTANCEOF );
  }

  private Argument createArgument( IMethodCall methodCall ) {
    // The target object and parameters are built before callNumber is read. Nested calls or
    // allocations among them are therefore recorded on the trace first, and this call's number
    // reflects the stack size after that.
    Trace trace = _creatorDataPack.getTrace();
    IMethodCall.Descriptor descriptor = methodCall.getBinaryDescriptor();
    TypedArgument targetObjectArgument = createTargetObjectArgument( descriptor.getTargetObject() );
    Argument[] params = createParamArguments( methodCall );
    int callNumber = trace.getTraceStackSize();
    // The call argument is created even if the target or some parameters came back null.
    MethodCallArgument methodCallArgument = new MethodCallArgument( targetObjectArgument, params, methodCall, callNumber );
    // When the data pack marks this as the exit from an entered method, the call becomes the
    // trace's current entered method. Otherwise it is stored as an ordinary method call.
    if( _creatorDataPack.isMethodExitFromEnteredMethod() ) {
      trace.setCurrentEnteredMethod( methodCallArgument );
    }
    else {
      trace.putMethodCallArgument( methodCallArgument );
    }

    return methodCallArgument;
  }

  private Argument[] createParamArguments( IMethodCall methodCall ) {
    IMethodCall.Descriptor descriptor = methodCall.getBinaryDescriptor();
    int paramSize = descriptor.getParameters().length;
    // A call without parameters gets the shared Argument.EMPTY rather than a new zero-length
    // array.
    if( paramSize == 0 ) {
      return Argument.EMPTY;
    }
    // Entries are index-aligned with the descriptor's parameters. An entry stays null when its
    // parameter cannot be converted, and the call is still built.
    Argument[] params = new Argument[paramSize];
    for( int i = 0; i < paramSize; i++ ) {
      ISimpleExpression param = descriptor.getParameters()[i];
      params[i] = this.getArgument( param );
    }
    return params;
  }

  private TypedArgument createTargetObjectArgument( ITyped targetObject ) {
    // A call with no target object yields a null target argument.
    if( targetObject == null ) {
      return null;
    }
    // For a pointer-typed target, the argument is built from its PointerDeref, so the call is
    // modelled on the pointed-to object. The cast assumes a pointer target is an ILValue.
    if( targetObject.getType().isPointer() ) {
      PointerDeref pointerDeref = ( (ILValue)targetObject ).getPointerDeref();
      return createTypedArgument( pointerDeref );
    }
    return createTypedArgument( targetObject );
  }

  /**
   * Casts are transparent: the single operand's argument is returned and the cast type is dropped.
   */
  private Argument createArgument( CastOperatorExpression castExpr ) {
    ISimpleExpression[] values = castExpr.getValues();
    if( values.length != 1 ) {
      Logger.INSTANCE.warn( "UTA cannot create argument!" );
      return null;
    }
    return this.getArgument( values[0] );
  }

  private Argument createArgument( UnaryOperatorExpression unaryExpr ) {
    ISimpleExpression[] values = unaryExpr.getValues();
    // Any operand count other than one yields null.
    if( values.length != 1 ) {
      Logger.INSTANCE.warn( "UTA cannot create argument!" );
      return null;
    }
    UnaryOperator operator = unaryExpr.getUnaryOperator();
    Argument argument = this.getArgument( values[0] );
    if( argument == null ) {
      Logger.INSTANCE.warn( "UTA cannot create argument!" );
      return null;
    }
    // Increment and decrement become arithmetic on the operand. For x-- the result is
    // ComplexArgument(x, 1, MINUS), with the constant 1 built for the configured dialect.
    if( operator.equals( UnaryOperator.DECREMENT ) ) {
      IntegerConstantArgument second = UArgumentCreator.createIntConstArgument( 1, _settings );
      return new ComplexArgument( argument, second, ConditionOperatorFactory.MINUS );
    }
    if( operator.equals( UnaryOperator.INCREMENT ) ) {
      IntegerConstantArgument second = UArgumentCreator.createIntConstArgument( 1, _settings );
      return new ComplexArgument( argument, second, ConditionOperatorFactory.PLUS );
    }
    // Unary plus leaves the value unchanged, so the operand's argument is returned as is.
    if( operator.equals( UnaryOperator.PLUS ) ) {
      return argument;
    }
    if( UOperator.isAnyOf( operator, UOperator.NOT ) ) {
      return argument;
    }
    if( !( argument instanceof TypedArgument ) ) {
      Logger.INSTANCE.warn( "UTA cannot create argument!" );
      return null;
    }
    VariableDescriptionArgument varDescArg = (VariableDescriptionArgument)argument;
    // Address-of, minus and complement wrap the operand in a dedicated argument type.
    if( operator.equals( UnaryOperator.ADDRESS ) ) {
      return new AddressOfArgument( varDescArg );
    }
    if( operator.equals( UnaryOperator.MINUS ) ) {
      return new MinusUnaryOperatorArgument( varDescArg );
    }
    if( UOperator.isAnyOf( operator, UOperator.COMPLEMENT ) ) {
      return new ComplementUnaryOperatorArgument( varDescArg );
    }
    // Unlike most other handlers, an unknown unary operator does not give null: it logs and falls
    // back to the operand's own argument.
    Logger.INSTANCE.warn( "UTA not supported unary operator: " + operator );
    return argument;
  }

  private Argument createArgument( FieldAccess fieldAccess ) {
    // The parent expression must convert to a VariableArgument; otherwise the whole field access
    // yields null.
    VariableArgument parent = this.createVariableArgument( fieldAccess.getParent() );
    if( parent == null ) {
      Logger.INSTANCE.warn( "UTA cannot create argument!" );
      return null;
    }
    return new FieldAccessArgument( parent, fieldAccess );
  }

  private Argument createArgument( PointerDeref pointerDeref ) {
    ILValue pointer = pointerDeref.getPointer();
    // Dereferencing a by-reference pointer is treated as the reference itself, so the pointer's
    // own argument is returned without a PointerDerefArgument wrapper.
    if( pointer.getType().isByRef() ) {
      return getArgument( pointer );
    }
    TypedArgument pointerArg = this.createTypedArgument( pointer );
    if( pointerArg != null ) {
      return new PointerDerefArgument( pointerArg, pointerDeref );
    }
    Logger.INSTANCE.warn( "UTA cannot create argument!" );
    return null;
  }

  private Argument createArgument( ArrayElementAccess arrayElementAccess ) {
    ILValue array = arrayElementAccess.getArray();
    ITyped index = arrayElementAccess.getIndex();
    // Both the array and the index must convert, or null is returned. The array is converted
    // first, so a failing array never has its index evaluated.
    TypedArgument arrayArgument = this.createTypedArgument( array );
    if( arrayArgument == null ) {
      Logger.INSTANCE.warn( "UTA cannot create argument!" );
      return null;
    }
    Argument indexArgument = getArgument( index );
    if( indexArgument == null ) {
      Logger.INSTANCE.warn( "UTA cannot create index argument!" );
      return null;
    }

    final IModelGeneralType arrayAccessType;
    final IModelGeneralType arrayArgumentType = arrayArgument.getType();
    // Through a pointer or by-reference type the accessed type is the element type. For a true
    // array type it is the component type.
    if( arrayArgumentType.isPointer() || arrayArgumentType.isByRef() ) {
      arrayAccessType = arrayArgumentType.getElementType();
    }
    else {
      arrayAccessType = arrayArgumentType.getComponentType();
    }

    // Building the access argument is left to ArrayElementAccessArgumentProvider, which also
    // receives the data pack.
    return ArrayElementAccessArgumentProvider.createArrayElementAccessArgument( arrayArgument, 
                                                                                indexArgument, 
                                                                                arrayAccessType, 
                                                                                _creatorDataPack );
  }

  private Argument createArgument( ArrayLengthAccess arrayLengthAccess ) {
    ILValue array = arrayLengthAccess.getArray();
    // The length is always typed as the dialect's integer type, whatever the array's own type.
    VariableArgument arrayArg = this.createVariableArgument( array );
    IModelGeneralType intType = UTypes.getIntegerType( _settings.getLanguageDialect() );
    return new ArrayLengthArgument( arrayArg, intType );
  }

  private Argument createArgument( ArrayInitExpression arrayInitExpr ) {
    ISimpleExpression[] values = arrayInitExpr.getValues();
    Argument[] argumentValues = new Argument[values.length];
    // Conversion is all-or-nothing: the first element that fails makes the whole initializer yield
    // null. An empty initializer gives an ArrayInitArgument with no values.
    for( int i = 0; i < values.length; i++ ) {
      Argument argumentValue = this.getArgument( values[i] );
      if( argumentValue == null ) {
        Logger.INSTANCE.warn( "UTA cannot create argument!" );
        return null;
      }
      argumentValues[i] = argumentValue;
    }
    return new ArrayInitArgument( argumentValues, arrayInitExpr.getTypeOperand() );
  }

  private Argument createArgument( TypeOperatorExpression expression ) {
    Operator operator = expression.getOperator();
    // Only the class-literal operator is supported; any other type operator yields null.
    if( operator.equals( Operator.CLASS ) ) {
      return new ClassTypeArgument( expression.getTypeOperand() );
    }
    Logger.INSTANCE.warn( "UTA not supported type operator: " + operator );
    return null;
  }

  private Argument createArgument( ThisReference thisReference ) {
    ThisReferenceArgumentStack thisRefArgStack = _creatorDataPack.getThisReferenceArgumentStack();
    Argument thisReferenceArgument = _creatorDataPack.getThisReferenceArgumentStack()
                                                     .peekThisReferenceArgumentFromStack();
    // On an empty stack a new this argument is created and pushed, so the first this reference
    // seeds the stack.
    if( thisReferenceArgument == null ) {
      return thisRefArgStack.createAndPushOnStackThisReferenceArgument( thisReference );
    }
    if( thisReferenceArgument instanceof ThisReferenceArgument ) {
      ThisReferenceArgument thisArg = (ThisReferenceArgument)thisReferenceArgument;
      IModelGeneralType thisArgumentOnTopOfStackType = thisArg.getType();
      IModelGeneralType currentThisReferenceType = thisReference.getType();
      // When the top of the stack has a different type, and the current this type is assignable
      // from the stacked type as UModelGeneralType.isAssignableFrom reports it, the top is popped
      // and replaced by a fresh argument for the current reference.
      if( !thisArgumentOnTopOfStackType.equals( currentThisReferenceType ) ) {
        if( UModelGeneralType.isAssignableFrom( currentThisReferenceType,
                                                thisArgumentOnTopOfStackType ) ) {
          thisRefArgStack.popThisReferenceArgumentFromStack();
          return thisRefArgStack.createAndPushOnStackThisReferenceArgument( thisReference );
        }
      }
    }
    // Otherwise a deep clone of the stack top is returned, so the caller does not hold the
    // instance that stays on the stack.
    return (Argument)UDeepCloning.getClone( thisReferenceArgument );
  }

  /**
   * The default presentation is the type name followed by "()" with no parameters, so a type named
   * Foo gives "Foo()". Subclasses override this method to supply constructor data.
   */
  protected Argument createArgument( AllocationExpression allocationExpression ) {
    String sPresentation = UModelGeneralType.getName( allocationExpression.getTypeOperand() )
                           + "()";
    return createAllocationExpressionArgument( allocationExpression,
                                               sPresentation,
                                               Argument.EMPTY );
  }

  /**
   * Final shared helper for every allocation. It prefixes "new ", so "Foo()" becomes "new Foo()".
   */
  protected final AllocationArgument createAllocationExpressionArgument( AllocationExpression allocationExpression,
                                                                         String ctorPresentation,
                                                                         Argument[] params ) {
    StringBuilder sb = new StringBuilder();
    sb.append( "new" ).append( ' ' );
    sb.append( ctorPresentation );
    String sPresentation = sb.toString();

    IModelGeneralType type = allocationExpression.getTypeOperand();
    // For the "cpp" dialect the argument is typed as a pointer to the allocated type, because a
    // C++ new expression yields a pointer.
    if( "cpp".equals( type.getLanguageDialect().getId() ) ) {
      type = type.getPointerType();
    }
    // The trace stack size at this point becomes the allocation's sequence number, and the
    // allocation is then recorded on the same trace.
    AllocationArgument result = new AllocationArgument( type, sPresentation, params,
                                                        _creatorDataPack.getTrace().getTraceStackSize() );
    _creatorDataPack.getTrace().putAllocationArgument( result );
    return result;
  }

}
