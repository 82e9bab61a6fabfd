package com.ellelia.xtest.cpp.flowanalyzer.analysis;

import com.ellelia.xtest.cpp.flowanalyzer.language.CppGeneralTypeFactory;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppFunctionGeneralType;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppLanguage;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppModelFileFactory;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgConditionSupplement;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgDynamicInit;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgExprNode;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgExprNodeVariantInit;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgExprNodeVariantObjectLifeTime;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgExprNodeVariantOperation;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgExprNodeVariantSizeofInfo;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgField;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgNewDeleteSupplement;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgRoutine;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgScope;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgStatement;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgThrowSupplement;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgVariable;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.an_expr_node_kind_tag;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.an_expr_operator_kind_tag;
import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.RWCfg;
import com.ellelia.xtest.flowanalysis.cfg.building.CfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.building.UCfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCall.ComponentsBundle;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.GraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.GraphCreationProblemException;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.INamedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.LanguageModelException;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses expression records of the IL dump into graph elements. An expression becomes the
 * elements of its side effects (definitions, calls, branches of the logical and conditional
 * operators), appended to the given graph, and a simple value: a constant, a variable or object
 * (lvalue), or a temporary holding the value of an operation.
 * <p>
 * C++ references are addresses: a variable or result of a reference type holds the address of the
 * object it refers to, its uses are dereferences, and binding a reference takes the address of
 * the object.
 */
public final class ExpressionParser {

  private ExpressionParser() {}

  /**
   * Returns the simple value of the expression, appending the elements of its side effects; null
   * for an expression of no value (a call of a void function, a throw, a delete).
   */
  public static ITyped parse( ICfgBuildingContext ctx, IEdgExprNode expr, IRWCfg subCfg ) {
    try {
      return parseValue( ctx, expr, subCfg );
    } catch( GraphCreationException | LanguageModelException e ) {
      // the statement parser turns the statement into unprocessed code
      throw new IllegalStateException( e.getMessage(), e );
    }
  }

  /**
   * Like {@link #parse}, with the failures to parse the expression as they are.
   */
  static ITyped parseValue( ICfgBuildingContext ctx, IEdgExprNode expr, IRWCfg subCfg )
    throws GraphCreationException, LanguageModelException
  {
    IExpression expression = parseExpression( ctx, expr, subCfg );
    // The record's type, not the expression's, types the temporary of an operation.
    return toTyped( ctx, expression, getType( ctx, expr ), subCfg, ctx.getRangeFactory().getSourceLocation( expr ) );
  }

  /**
   * Parses the expression of an expression statement: its value is used only when reading it can
   * fail (a dereference, an array element, an operation), so a temporary is defined with it.
   */
  public static void parseAndUse( ICfgBuildingContext ctx, IRWCfg subCfg, IEdgExprNode expr, SourceLocation sourceLocation )
  {
    try {
      IExpression expression = parseExpression( ctx, expr, subCfg );
      // a variable or a constant is read without effect
      if( expression == null || expression instanceof ISimpleLValue
          || ( expression instanceof ITyped && !( expression instanceof ILValue ) ) ) {
        return;
      }
      // An operation has no type of its own, so the type of the record is used; a void value is
      // not stored.
      IModelGeneralType type = expression instanceof ITyped ? ((ITyped)expression).getType() : getType( ctx, expr );
      if( type == null || type.isVoid() ) {
        return;
      }
      CfgBuilder builder = ctx.getBuilder();
      subCfg.append( builder.createDefinition( builder.createTemporaryVariable( type ), expression, true, false, sourceLocation ) );
    } catch( Throwable e ) {
      GraphProducer.createUnprocessedCodeElement( ctx, sourceLocation, e, subCfg );
    }
  }

  /**
   * Returns the object the expression designates; an expression of no object gets a temporary.
   */
  public static ILValue parseLValue( ICfgBuildingContext ctx, IEdgExprNode expr, IRWCfg subCfg )
    throws GraphCreationException, LanguageModelException
  {
    ITyped value = parseValue( ctx, expr, subCfg );
    return toLValue( ctx, value, getType( ctx, expr ), subCfg, ctx.getRangeFactory().getSourceLocation( expr ) );
  }

  /**
   * Returns the model type of the expression.
   */
  public static IModelGeneralType getType( ICfgBuildingContext ctx, IEdgExprNode expr ) {
    IModelGeneralType type = expr == null ? null : CppGeneralTypeFactory.getType( expr.getType(), ctx.getParseContext() );
    // The type is never null: an expression without a record or a known type is typed as int.
    return type == null ? CppLanguage.INT_TYPE : type;
  }

  // -------------------------------------------------------------------------------------------
  // values
  // -------------------------------------------------------------------------------------------

  /**
   * Returns the expression as a simple value: an operation is assigned to a temporary.
   */
  static ITyped toTyped( ICfgBuildingContext ctx, IExpression expression, IModelGeneralType type, IRWCfg subCfg,
                         SourceLocation location ) {
    if( expression == null || expression instanceof ITyped ) {
      // A null expression gives null; a simple value is returned unchanged.
      return (ITyped)expression;
    }
    CfgBuilder builder = ctx.getBuilder();
    TemporaryVariable temporary = builder.createTemporaryVariable( type );
    temporary.setSourceLocation( location );
    subCfg.append( builder.createDefinition( temporary, expression, true, false, location ) );
    return temporary;
  }

  /**
   * Returns the value as an object: a value that is no object is assigned to a temporary.
   */
  static ILValue toLValue( ICfgBuildingContext ctx, ITyped value, IModelGeneralType type, IRWCfg subCfg,
                           SourceLocation location ) {
    if( value instanceof ILValue ) {
      return (ILValue)value;
    }
    CfgBuilder builder = ctx.getBuilder();
    // A null value (an expression of no value) is replaced by an unknown value of the given type.
    TemporaryVariable temporary = builder.createTemporaryVariable( value == null ? type : value.getType() );
    temporary.setSourceLocation( location );
    subCfg.append( builder.createDefinition( temporary,
                                             value == null ? new UnknownTypedValue( type ) : value,
                                             true, false, location ) );
    return temporary;
  }

  /**
   * Returns the value of an object of a reference type: the object it refers to.
   */
  static ITyped dereferenceIfReference( ITyped value ) {
    if( value instanceof ILValue && isReference( value.getType() ) ) {
      // The reference variable holds an address, so its use is a dereference of that address.
      return PointerDeref.get( (ILValue)value );
    }
    return value;
  }

  static boolean isReference( IModelGeneralType type ) {
    IModelGeneralType stripped = UModelGeneralType.stripTypedefsVolatileConstAndAtomic( type );
    return stripped != null && stripped.isByRef();
  }

  /**
   * Returns the value to store into an object of the target type: the address of the object when
   * the target is a reference, the value itself otherwise.
   */
  static ITyped bind( ICfgBuildingContext ctx, IModelGeneralType targetType, ITyped value, IRWCfg subCfg,
                      SourceLocation location ) {
    // The value is stored as is when it is null, when the target is not a reference, or when the
    // value's own type is already a reference. Only a non-reference value bound to a reference has
    // its address taken.
    if( value == null || !isReference( targetType ) || isReference( value.getType() ) ) {
      return value;
    }
    return addressOf( ctx, value, targetType, subCfg, location );
  }

  /**
   * Returns the address of the object the value designates ("&*p" is "p").
   */
  static ITyped addressOf( ICfgBuildingContext ctx, ITyped value, IModelGeneralType addressType, IRWCfg subCfg,
                           SourceLocation location ) {
    if( value instanceof PointerDeref ) {
      return ((PointerDeref)value).getPointer();
    }
    ILValue object = toLValue( ctx, value, value.getType(), subCfg, location );
    // Without a requested type, the address type is derived as a pointer to the object's type.
    if( addressType == null ) {
      addressType = CppGeneralTypeFactory.getPointerType( object.getType() );
    }
    return toTyped( ctx, new UnaryOperatorExpression( UnaryOperator.ADDRESS, object ), addressType, subCfg, location );
  }

  /**
   * Returns the value standing for the address of a function: its pointer type tells the function.
   */
  static ITyped functionAddress( ICfgBuildingContext ctx, IEdgRoutine routine ) {
    IModelMethod method = CppModelFileFactory.getMethod( routine, ctx.getParseContext() );
    IModelGeneralType functionType = CppGeneralTypeFactory.getFunctionType( method.getReturnGeneralType(),
                                                                            method.getParameterGeneralTypes(),
                                                                            UFlags.isVarargs( method.getFlags() ) );
    IModelGeneralType classType = method.getDeclaringType() == null ? null : method.getDeclaringType().toGeneralType();
    // A free function has a null class type. The method is passed so the pointer type identifies
    // this function.
    return new UnknownTypedValue( CppGeneralTypeFactory.getMemberPointerType( functionType, classType, method ) );
  }

  // -------------------------------------------------------------------------------------------
  // expressions
  // -------------------------------------------------------------------------------------------

  private static an_expr_node_kind_tag kind( IEdgExprNode expr ) {
    int kind = expr.getKind();
    // A kind outside the known range maps to enk_error, which parseExpression reports as not
    // supported instead of failing inside swigToEnum.
    return kind >= 0 && kind < an_expr_node_kind_tag.enk_last.swigValue() ? an_expr_node_kind_tag.swigToEnum( kind )
                                                                          : an_expr_node_kind_tag.enk_error;
  }

  private static an_expr_operator_kind_tag kind( IEdgExprNodeVariantOperation operation ) {
    int kind = operation.getKind();
    // A kind outside the known range maps to eok_error, which parseOperation reports as not
    // supported.
    return kind >= 0 && kind < an_expr_operator_kind_tag.eok_last.swigValue() ? an_expr_operator_kind_tag.swigToEnum( kind )
                                                                              : an_expr_operator_kind_tag.eok_error;
  }

  /**
   * Returns the expression (simple or an operation) of the record, appending the elements of its
   * side effects.
   */
  static IExpression parseExpression( ICfgBuildingContext ctx, IEdgExprNode expr, IRWCfg subCfg )
    throws GraphCreationException, LanguageModelException
  {
    if( expr == null ) {
      return null;
    }
    CfgBuilder builder = ctx.getBuilder();
    SourceLocation location = ctx.getRangeFactory().getSourceLocation( expr );
    IModelGeneralType type = getType( ctx, expr );
    switch( kind( expr ) ) {
      case enk_constant:
        return ConstantParser.parse( ctx, expr.getConstant(), subCfg );
      case enk_variable:
        return parseVariable( ctx, expr.getVariable() );
      case enk_routine:
        return functionAddress( ctx, expr.getRoutine() );
      case enk_operation:
        return parseOperation( ctx, expr, expr.getOperation(), type, subCfg, location );
      case enk_condition: {
        IEdgConditionSupplement condition = expr.getCondition();
        if( condition == null ) {
          // A missing supplement record yields an unknown value of the record's type instead of a
          // failure.
          return new UnknownTypedValue( type );
        }
        return parseCondition( ctx, condition, subCfg, location );
      }
      case enk_statement:
        return parseStatementExpression( ctx, expr.getStatement(), type, subCfg );
      case enk_new_delete:
        return parseNewDelete( ctx, expr.getNew_delete(), type, subCfg, location );
      case enk_throw:
        parseThrow( ctx, expr.getThrow_info(), subCfg, location );
        return null;
      case enk_temp_init:
      case enk_lambda: {
        IEdgDynamicInit init;
        // A lambda and a temporary initialization both create a temporary defined by a dynamic
        // initializer; only the place of the initializer differs.
        if( kind( expr ) == an_expr_node_kind_tag.enk_lambda ) {
          init = expr.getLambdaInit();
        } else {
          IEdgExprNodeVariantInit variant = expr.getInit();
          init = variant == null ? null : variant.getDynamic_init();
        }
        TemporaryVariable temporary = builder.createTemporaryVariable( type );
        temporary.setSourceLocation( location );
        if( init == null ) {
          // Without an initializer, the temporary is still defined, with an unknown value, so
          // later uses read a defined object.
          subCfg.append( builder.createDefinition( temporary, new UnknownTypedValue( type ), true, false, location ) );
          return temporary;
        }
        // The temporary is registered for this initializer before the initializer is parsed, so
        // parsing it finds the mapping already present.
        ctx.putTemporary( init, temporary );
        DynamicInitParser.parse( ctx, temporary, null, init, subCfg, location );
        return temporary;
      }
      case enk_sizeof:
        return parseSizeof( ctx, expr.getSizeof_info(), type );
      case enk_object_lifetime: {
        IEdgExprNodeVariantObjectLifeTime lifetime = expr.getObject_lifetime();
        if( lifetime == null ) {
          return new UnknownTypedValue( type );
        }
        IExpression result = parseExpression( ctx, lifetime.getExpr(), subCfg );
        ITyped value = toTyped( ctx, result, getType( ctx, lifetime.getExpr() ), subCfg, location );
        // The value is made simple before the destructions are appended, so an operation is
        // evaluated while the lifetime objects still exist.
        UDestructor.parseLifetimeObjectsDestructionsIfNeeded( ctx, subCfg, lifetime.getPtr() );
        return value;
      }
      case enk_generic_selection:
        return parseExpression( ctx, expr.getGenericResultExpression(), subCfg );
      case enk_const_eval_deferred:
        return parseExpression( ctx, expr.getConstEvalDeferredWrappedExpression(), subCfg );
      case enk_typeid:
        return new UnknownTypedValue( type );
      case enk_field:
        // A field designator is valid only as the second operand of a member selection, where
        // parseMemberSelection handles it.
        throw new GraphCreationProblemException( builder.getMethod(), "Field designator outside a member selection" ); //$NON-NLS-1$
      case enk_error:
      default:
        throw new GraphCreationProblemException( builder.getMethod(), "Expression kind '" + expr.getKind() //$NON-NLS-1$
                                                                      + "' is not supported yet." ); //$NON-NLS-1$
    }
  }

  private static ITyped parseVariable( ICfgBuildingContext ctx, IEdgVariable variable ) {
    if( variable == null ) {
      return null;
    }
    INamedVariable graphVariable = isThis( ctx, variable ) ? ctx.getBuilder().getThisReference() : ctx.getVariable( variable );
    return dereferenceIfReference( graphVariable );
  }

  private static boolean isThis( ICfgBuildingContext ctx, IEdgVariable variable ) {
    // The enclosing routines are searched from the current scope outward for their this parameter.
    for( IEdgScope scope = ctx.getScope(); scope != null; scope = scope.getParent() ) {
      if( scope.getRoutine() != null && variable.equals( scope.getRoutine().getThis_param_variable() ) ) {
        return true;
      }
    }
    // Otherwise a variable named "this" counts only inside a method of a class, and only when it
    // is declared in a routine scope.
    return "this".equals( variable.getName() ) && ctx.getBuilder().getMethod().getDeclaringType() != null //$NON-NLS-1$
           && variable.getParent_scope() != null && variable.getParent_scope().getRoutine() != null;
  }

  private static IExpression parseCondition( ICfgBuildingContext ctx, IEdgConditionSupplement condition, IRWCfg subCfg,
                                             SourceLocation location )
    throws GraphCreationException, LanguageModelException
  {
    IEdgScope scope = condition.getScope();
    if( scope != null ) {
      // The condition's declared variables are registered before its initializer and expression
      // are parsed, since both may refer to them.
      ctx.parseVariableDeclarations( scope, null, ctx.getBuilder().getMethod() );
    }
    IEdgDynamicInit init = condition.getDynamic_init();
    if( init != null ) {
      // The initializer is given no target.
      DynamicInitParser.parse( ctx, null, null, init, subCfg, location );
    }
    return parseExpression( ctx, condition.getExpr(), subCfg );
  }

  private static IExpression parseStatementExpression( ICfgBuildingContext ctx, IEdgStatement statement,
                                                       IModelGeneralType type, IRWCfg subCfg )
  {
    if( statement == null ) {
      return new UnknownTypedValue( type );
    }
    TemporaryVariable result = type.isVoid() ? null : ctx.getBuilder().createTemporaryVariable( type );
    // The temporary is pushed so that the last expression statement of the block can define it
    // (null for a void result). The pop is in a finally, so a failing statement still leaves the
    // stack balanced.
    ctx.pushVariableForResult( result );
    try {
      StatementParser.parse( ctx, statement, subCfg );
    } finally {
      ctx.popVariableForResult();
    }
    return result;
  }

  private static ITyped parseSizeof( ICfgBuildingContext ctx, IEdgExprNodeVariantSizeofInfo sizeof, IModelGeneralType type ) {
    IEdgExprNode operand = sizeof == null ? null : sizeof.getExpr();
    // A sizeof of a type, or an array component size that is not positive, is not computed and
    // gives an unknown.
    if( operand != null && !sizeof.getIs_type() ) {
      IModelGeneralType operandType = getType( ctx, operand );
      long size = UModelGeneralType.getArrayComponentSize( operandType );
      if( size > 0 ) {
        return IntegerConstant.get( type, BigInteger.valueOf( size ) );
      }
    }
    return new UnknownTypedValue( type );
  }

  private static IExpression parseNewDelete( ICfgBuildingContext ctx, IEdgNewDeleteSupplement newDelete,
                                             IModelGeneralType type, IRWCfg subCfg, SourceLocation location )
    throws GraphCreationException, LanguageModelException
  {
    CfgBuilder builder = ctx.getBuilder();
    if( newDelete == null ) {
      return new UnknownTypedValue( type );
    }
    if( !newDelete.getIs_new() ) {
      // The argument is parsed first, so its effects precede the destructor call and the
      // deallocation.
      ITyped deleted = parseValue( ctx, newDelete.getArg(), subCfg );
      IEdgDynamicInit destruction = newDelete.getDynamic_init();
      // The destructor runs on the pointed-to object before the deallocation is appended, matching
      // the order of delete. It is called only when the argument is an object, since only then can
      // it be dereferenced. A null argument gets no deallocation.
      if( destruction != null && destruction.getDestructor() != null && deleted instanceof ILValue ) {
        UDestructor.callDestructor( ctx, PointerDeref.get( (ILValue)deleted ), destruction.getDestructor(), subCfg, location );
      }
      if( deleted != null ) {
        subCfg.append( builder.createDeallocation( deleted, newDelete.getArray_delete(), location ) );
      }
      return null;
    }
    // the placement arguments are evaluated; the object lives where they say
    for( IEdgExprNode argument = newDelete.getArg(); argument != null; argument = argument.getNext() ) {
      parseValue( ctx, argument, subCfg );
    }
    IModelGeneralType allocatedType = CppGeneralTypeFactory.getType( newDelete.getType(), ctx.getParseContext() );
    if( allocatedType == null ) {
      // Without an allocated type in the record, the element type of the result pointer is used.
      allocatedType = UModelGeneralType.getElementType( type );
    }
    IExpression allocation;
    if( newDelete.getNumberOfElements() != null ) {
      ITyped count = parseValue( ctx, newDelete.getNumberOfElements(), subCfg );
      // An array new allocates an array of unknown size with the count as its only dimension.
      IModelGeneralType arrayType = UModelGeneralType.getArrayTypeOfUnknownSize( allocatedType );
      allocation = new ArrayInitExpression( arrayType, new ITyped[] { count }, false, UnknownValueProvider.getInstance() );
    } else {
      allocation = new AllocationExpression( allocatedType, UnknownValueProvider.getInstance() );
    }
    TemporaryVariable pointer = builder.createTemporaryVariable( type );
    pointer.setSourceLocation( location );
    subCfg.append( builder.createDefinition( pointer, allocation, true, false, location ) );
    IEdgDynamicInit init = newDelete.getDynamic_init();
    // The initializer runs for every non-placement new and for a placement new of a single object.
    // It is skipped only for a placement new of an array (placement and an element count both
    // present).
    if( init != null && !newDelete.getPlacement_new() || init != null && newDelete.getNumberOfElements() == null ) {
      DynamicInitParser.parse( ctx, PointerDeref.get( pointer ), null, init, subCfg, location );
    }
    return pointer;
  }

  private static void parseThrow( ICfgBuildingContext ctx, IEdgThrowSupplement throwInfo, IRWCfg subCfg,
                                  SourceLocation location )
    throws GraphCreationException, LanguageModelException
  {
    CfgBuilder builder = ctx.getBuilder();
    ITyped thrown = null;
    // Without an initializer the throw carries null. A missing type defaults to int.
    if( throwInfo != null && throwInfo.getDynamic_init() != null ) {
      IModelGeneralType type = CppGeneralTypeFactory.getType( throwInfo.getType(), ctx.getParseContext() );
      TemporaryVariable exception = builder.createTemporaryVariable( type == null ? CppLanguage.INT_TYPE : type );
      exception.setSourceLocation( location );
      DynamicInitParser.parse( ctx, exception, null, throwInfo.getDynamic_init(), subCfg, location );
      thrown = exception;
    }
    // a rethrow throws the exception being handled, which is not known here
    subCfg.append( builder.createThrowStatement( location, thrown ) );
  }

  // -------------------------------------------------------------------------------------------
  // operations
  // -------------------------------------------------------------------------------------------

  private static List<IEdgExprNode> operands( IEdgExprNodeVariantOperation operation ) {
    List<IEdgExprNode> result = new ArrayList<IEdgExprNode>();
    // The list keeps the order of the operand chain.
    for( IEdgExprNode operand = operation.getOperands(); operand != null; operand = operand.getNext() ) {
      result.add( operand );
    }
    return result;
  }

  private static IEdgExprNode operand( List<IEdgExprNode> operands, int index, CfgBuilder builder )
    throws GraphCreationProblemException
  {
    // The index is zero-based and the message one-based: index 1 on a one-operand list reports
    // "Missing operand 2".
    if( index >= operands.size() ) {
      throw new GraphCreationProblemException( builder.getMethod(), "Missing operand " + ( index + 1 ) ); //$NON-NLS-1$
    }
    return operands.get( index );
  }

  private static IExpression parseOperation( ICfgBuildingContext ctx, IEdgExprNode expr,
                                             IEdgExprNodeVariantOperation operation, IModelGeneralType type,
                                             IRWCfg subCfg, SourceLocation location )
    throws GraphCreationException, LanguageModelException
  {
    CfgBuilder builder = ctx.getBuilder();
    if( operation == null ) {
      return new UnknownTypedValue( type );
    }
    List<IEdgExprNode> operands = operands( operation );
    an_expr_operator_kind_tag kind = kind( operation );
    // The flag is set before the try and cleared in the finally. A failing operand then cannot
    // leave COMPILER_GENERATED set on elements appended later for other expressions.
    if( operation.getCompiler_generated() ) {
      builder.setFlagsToBeAppended( UCfeFlags.COMPILER_GENERATED );
    }
    try {
      switch( kind ) {
        case eok_assign: {
          ILValue target = parseLValue( ctx, operand( operands, 0, builder ), subCfg );
          ITyped value = parseValue( ctx, operand( operands, 1, builder ), subCfg );
          // A missing value becomes an unknown of the target type. bind turns it into an address
          // when the target is a reference. The target is returned because an assignment
          // designates its left operand.
          subCfg.append( builder.createDefinition( target, bind( ctx, target.getType(), value == null
            ? new UnknownTypedValue( target.getType() ) : value, subCfg, location ), false, false, location ) );
          return target;
        }
        case eok_add_assign:
        case eok_subtract_assign:
        case eok_multiply_assign:
        case eok_divide_assign:
        case eok_remainder_assign:
        case eok_shiftl_assign:
        case eok_shiftr_assign:
        case eok_and_assign:
        case eok_or_assign:
        case eok_xor_assign: {
          ILValue target = parseLValue( ctx, operand( operands, 0, builder ), subCfg );
          ITyped value = parseValue( ctx, operand( operands, 1, builder ), subCfg );
          BinaryOperator operator = getBinaryOperator( kind, target.getType() );
          subCfg.append( builder.createDefinition( target,
                                                   new BinaryOperatorExpression( operator, new ISimpleExpression[] { target, value } ),
                                                   false, false, location ) );
          return target;
        }
        case eok_add:
        case eok_subtract:
        case eok_multiply:
        case eok_divide:
        case eok_remainder:
        case eok_shiftl:
        case eok_shiftr:
        case eok_and:
        case eok_or:
        case eok_xor:
        case eok_eq:
        case eok_ne:
        case eok_lt:
        case eok_gt:
        case eok_le:
        case eok_ge:
        case eok_add_pointer_offset:
        case eok_subtract_pointer_offset:
        case eok_pointer_difference: {
          ITyped first = parseValue( ctx, operand( operands, 0, builder ), subCfg );
          ITyped second = parseValue( ctx, operand( operands, 1, builder ), subCfg );
          // The operator depends on the first operand's type: ">>" on an unsigned operand becomes
          // an unsigned shift. A missing first operand falls back to the result type.
          return new BinaryOperatorExpression( getBinaryOperator( kind, first == null ? type : first.getType() ),
                                               new ISimpleExpression[] { first, second } );
        }
        case eok_land:
        case eok_lor: {
          // Each operand gets a graph of its own so that the logical expression can evaluate the
          // second operand only when the first does not decide the result. Appending the second
          // operand's effects to subCfg would run them unconditionally.
          IRWCfg firstCfg = new RWCfg( builder );
          ITyped first = parseValue( ctx, operand( operands, 0, builder ), firstCfg );
          IRWCfg secondCfg = new RWCfg( builder );
          ITyped second = parseValue( ctx, operand( operands, 1, builder ), secondCfg );
          TemporaryVariable result = builder.createTemporaryVariable( type );
          UCfgBuilder.createLogicalExpression( kind == an_expr_operator_kind_tag.eok_land ? BinaryOperator.CONDITIONAL_AND
                                                                                            : BinaryOperator.CONDITIONAL_OR,
                                               new UCfgBuilder.ExpressionData( first, firstCfg,
                                                                               ctx.getRangeFactory().getSourceLocation( operands.get( 0 ) ) ),
                                               new UCfgBuilder.ExpressionData( second, secondCfg,
                                                                               ctx.getRangeFactory().getSourceLocation( operands.get( 1 ) ) ),
                                               builder, subCfg, result, true, location );
          return result;
        }
        case eok_negate:
          return new UnaryOperatorExpression( UnaryOperator.MINUS, parseValue( ctx, operand( operands, 0, builder ), subCfg ) );
        case eok_unary_plus:
          // Unary plus yields the operand's value unchanged.
          return parseValue( ctx, operand( operands, 0, builder ), subCfg );
        case eok_complement:
          return new UnaryOperatorExpression( UnaryOperator.COMPLEMENT, parseValue( ctx, operand( operands, 0, builder ), subCfg ) );
        case eok_not:
          return new UnaryOperatorExpression( UnaryOperator.NOT, parseValue( ctx, operand( operands, 0, builder ), subCfg ) );
        case eok_pre_incr:
        case eok_pre_decr: {
          ILValue target = parseLValue( ctx, operand( operands, 0, builder ), subCfg );
          return UCfgBuilder.createPrefixExpression( kind == an_expr_operator_kind_tag.eok_pre_incr ? UnaryOperator.INCREMENT
                                                                                                   : UnaryOperator.DECREMENT,
                                                     target, builder, subCfg, location );
        }
        case eok_post_incr:
        case eok_post_decr: {
          ILValue target = parseLValue( ctx, operand( operands, 0, builder ), subCfg );
          // The old value is copied only when the record says the result is used. Otherwise the
          // target itself is returned and no temporary is created.
          TemporaryVariable oldValue = expr.getResult_is_not_used() ? null : builder.createTemporaryVariable( target.getType() );
          UCfgBuilder.createPostfixExpression( kind == an_expr_operator_kind_tag.eok_post_incr ? UnaryOperator.INCREMENT
                                                                                              : UnaryOperator.DECREMENT,
                                               target, builder, subCfg, location, oldValue, true );
          return oldValue != null ? oldValue : target;
        }
        case eok_indirect: {
          ITyped pointer = parseValue( ctx, operand( operands, 0, builder ), subCfg );
          IModelGeneralType pointerType = pointer == null ? null : UModelGeneralType.stripTypedefsVolatileConstAndAtomic( pointer.getType() );
          // A function pointer is returned unchanged instead of dereferenced, so a later call sees
          // the pointer type and resolves through it.
          if( pointerType != null && pointerType.isPointer()
              && UModelGeneralType.stripTypedefs( pointerType.getElementType() ) instanceof CppFunctionGeneralType ) {
            // "*f" of a function pointer is the function, called through the pointer
            return pointer;
          }
          // A null pointer value is replaced by an unknown temporary before it is dereferenced.
          return dereferenceIfReference( PointerDeref.get( toLValue( ctx, pointer, type, subCfg, location ) ) );
        }
        case eok_address_of: {
          IEdgExprNode operand = operand( operands, 0, builder );
          // "&f" of a function yields the same function address as naming the function.
          if( kind( operand ) == an_expr_node_kind_tag.enk_routine ) {
            return functionAddress( ctx, operand.getRoutine() );
          }
          return addressOf( ctx, parseValue( ctx, operand, subCfg ), type, subCfg, location );
        }
        case eok_dot_field:
        case eok_points_to_field:
          return parseMemberSelection( ctx, kind == an_expr_operator_kind_tag.eok_points_to_field, operands, type, subCfg,
                                       location );
        case eok_subscript: {
          ITyped array = parseValue( ctx, operand( operands, 0, builder ), subCfg );
          ITyped index = parseValue( ctx, operand( operands, 1, builder ), subCfg );
          // The swap happens only when the first operand is not array-like and the second is. In
          // "a[i]" with a an array, nothing is swapped.
          if( array != null && !UModelGeneralType.isArrayOrPointerOrByRef( array.getType() ) && index != null
              && UModelGeneralType.isArrayOrPointerOrByRef( index.getType() ) ) {
            // "i[a]" is "a[i]"
            ITyped swapped = array;
            array = index;
            index = swapped;
          }
          return dereferenceIfReference( ArrayElementAccess.get( toLValue( ctx, array, type, subCfg, location ), index ) );
        }
        case eok_pm_field:
        case eok_points_to_pm_field:
        case eok_builtin_operation: {
          // Member-pointer selections and builtin operations are not modelled: the operands are
          // evaluated for their effects and the result is unknown.
          for( IEdgExprNode operand : operands ) {
            parseValue( ctx, operand, subCfg );
          }
          return new UnknownTypedValue( type );
        }
        case eok_cast:
        case eok_lvalue_cast:
        case eok_base_class_cast:
        case eok_derived_class_cast:
        case eok_dynamic_cast:
          return parseCast( ctx, operation, operand( operands, 0, builder ), type, subCfg, location );
        case eok_ref_to_pointer:
        case eok_pointer_to_ref:
          // References are addresses here, so converting between a reference and a pointer does
          // not change the value.
          return parseValue( ctx, operand( operands, 0, builder ), subCfg );
        case eok_call:
        case eok_virtual_call:
          return parseCall( ctx, expr, operation, operands, type, subCfg, location );
        case eok_question:
          return parseQuestion( ctx, operands, type, subCfg, location );
        case eok_comma: {
          // The left operand is handled as an expression statement. Its failures become
          // unprocessed code there and do not abort the right operand.
          parseAndUse( ctx, subCfg, operand( operands, 0, builder ), location );
          return parseExpression( ctx, operand( operands, 1, builder ), subCfg );
        }
        case eok_error:
        default:
          throw new GraphCreationProblemException( builder.getMethod(), "Operation kind '" + operation.getKind() //$NON-NLS-1$
                                                                        + "' is not supported yet." ); //$NON-NLS-1$
      }
    } finally {
      if( operation.getCompiler_generated() ) {
        builder.clearFlagsToBeAppended( UCfeFlags.COMPILER_GENERATED );
      }
    }
  }

  private static BinaryOperator getBinaryOperator( an_expr_operator_kind_tag kind, IModelGeneralType firstOperandType ) {
    switch( kind ) {
      case eok_add:
      case eok_add_assign:
      case eok_add_pointer_offset:
        return BinaryOperator.PLUS;
      case eok_subtract:
      case eok_subtract_assign:
      case eok_subtract_pointer_offset:
      case eok_pointer_difference:
        return BinaryOperator.MINUS;
      case eok_multiply:
      case eok_multiply_assign:
        return BinaryOperator.TIMES;
      case eok_divide:
      case eok_divide_assign:
        return BinaryOperator.DIVIDE;
      case eok_remainder:
      case eok_remainder_assign:
        return BinaryOperator.REMAINDER;
      case eok_shiftl:
      case eok_shiftl_assign:
        return BinaryOperator.LEFT_SHIFT;
      case eok_shiftr:
      case eok_shiftr_assign:
        // The first operand's signedness selects the shift: unsigned gives a logical shift,
        // anything else an arithmetic one.
        return UModelGeneralType.isUnsigned( firstOperandType ) ? BinaryOperator.RIGHT_SHIFT_UNSIGNED
                                                                : BinaryOperator.RIGHT_SHIFT_SIGNED;
      case eok_and:
      case eok_and_assign:
        return BinaryOperator.AND;
      case eok_or:
      case eok_or_assign:
        return BinaryOperator.OR;
      case eok_xor:
      case eok_xor_assign:
        return BinaryOperator.XOR;
      case eok_eq:
        return BinaryOperator.EQUAL;
      case eok_ne:
        return BinaryOperator.NOT_EQUAL;
      case eok_lt:
        return InequalityOperator.LESS_THAN;
      case eok_gt:
        return InequalityOperator.GREATER_THAN;
      case eok_le:
        return InequalityOperator.LESS_THAN_OR_EQUAL;
      case eok_ge:
        return InequalityOperator.GREATER_THAN_OR_EQUAL;
      default:
        throw new IllegalArgumentException( kind.toString() );
    }
  }

  /**
   * "o.f" selects the field of the object, "p-&gt;f" the field of the object the pointer points to.
   */
  private static ITyped parseMemberSelection( ICfgBuildingContext ctx, boolean bThroughPointer, List<IEdgExprNode> operands,
                                              IModelGeneralType type, IRWCfg subCfg, SourceLocation location )
    throws GraphCreationException, LanguageModelException
  {
    CfgBuilder builder = ctx.getBuilder();
    IEdgExprNode objectNode = operand( operands, 0, builder );
    IEdgExprNode memberNode = operand( operands, 1, builder );
    ILValue object;
    if( bThroughPointer ) {
      ITyped pointer = parseValue( ctx, objectNode, subCfg );
      object = PointerDeref.get( toLValue( ctx, pointer, type, subCfg, location ) );
    } else {
      object = parseLValue( ctx, objectNode, subCfg );
    }
    if( kind( memberNode ) == an_expr_node_kind_tag.enk_variable ) {
      // a static data member, selected through an object
      return parseVariable( ctx, memberNode.getVariable() );
    }
    IEdgField field = memberNode.getField();
    if( kind( memberNode ) != an_expr_node_kind_tag.enk_field || field == null ) {
      throw new GraphCreationProblemException( builder.getMethod(), "Member selection without a field" ); //$NON-NLS-1$
    }
    IModelField modelField = CppModelFileFactory.getField( field, ctx.getParseContext() );
    return dereferenceIfReference( FieldAccess.getInstanceFieldAccess( modelField, object ) );
  }

  private static IExpression parseCast( ICfgBuildingContext ctx, IEdgExprNodeVariantOperation operation, IEdgExprNode operand,
                                        IModelGeneralType type, IRWCfg subCfg, SourceLocation location )
    throws GraphCreationException, LanguageModelException
  {
    ITyped value = parseValue( ctx, operand, subCfg );
    if( value == null || type.isVoid() ) {
      // "(void)e" only evaluates e
      return value;
    }
    if( operation.getIs_reference_cast() ) {
      // the object is seen with another type: the address of the object converted to a pointer of
      // that type, dereferenced
      IModelGeneralType pointerType = CppGeneralTypeFactory.getPointerType( type );
      // A null address type makes addressOf derive a pointer to the value's type.
      ITyped address = addressOf( ctx, value, null, subCfg, location );
      ITyped converted = toTyped( ctx, new CastOperatorExpression( address, pointerType ), pointerType, subCfg, location );
      return PointerDeref.get( toLValue( ctx, converted, pointerType, subCfg, location ) );
    }
    // Types equal after stripping typedefs and qualifiers need no cast element.
    if( UModelGeneralType.areTypesEquivalent( UModelGeneralType.stripTypedefsVolatileConstAndAtomic( type ),
                                              UModelGeneralType.stripTypedefsVolatileConstAndAtomic( value.getType() ) ) ) {
      return value;
    }
    return new CastOperatorExpression( value, type );
  }

  private static IExpression parseQuestion( ICfgBuildingContext ctx, List<IEdgExprNode> operands, IModelGeneralType type,
                                            IRWCfg subCfg, SourceLocation location )
    throws GraphCreationException, LanguageModelException
  {
    CfgBuilder builder = ctx.getBuilder();
    ConditionalExpressionParser condition = new ConditionalExpressionParser( ctx, operand( operands, 0, builder ) );
    // The condition's elements come first, then the if statement with the branches. The condition
    // is finalized only after the if statement is appended, and that order must hold.
    subCfg.append( condition.getSubCfg() );
    // A void conditional has no result; each branch is then only evaluated for its effects.
    TemporaryVariable result = type.isVoid() ? null : builder.createTemporaryVariable( type );
    IRWCfg thenCfg = new RWCfg( builder );
    ITyped thenValue = parseValue( ctx, operand( operands, 1, builder ), thenCfg );
    if( result != null ) {
      thenCfg.append( builder.createDefinition( result, thenValue == null ? new UnknownTypedValue( type ) : thenValue,
                                                true, false, location ) );
    }
    IRWCfg elseCfg = new RWCfg( builder );
    ITyped elseValue = parseValue( ctx, operand( operands, 2, builder ), elseCfg );
    if( result != null ) {
      elseCfg.append( builder.createDefinition( result, elseValue == null ? new UnknownTypedValue( type ) : elseValue,
                                                true, false, location ) );
    }
    // An empty branch is passed as null rather than as an empty graph.
    subCfg.append( UCfgBuilder.createIfStatement( condition.getControlValue(), thenCfg.isEmpty() ? null : thenCfg,
                                                  elseCfg.isEmpty() ? null : elseCfg, builder, location ) );
    condition.finilizeSubCfg( subCfg );
    return result;
  }

  // -------------------------------------------------------------------------------------------
  // calls
  // -------------------------------------------------------------------------------------------

  private static IExpression parseCall( ICfgBuildingContext ctx, IEdgExprNode expr, IEdgExprNodeVariantOperation operation,
                                        List<IEdgExprNode> operands, IModelGeneralType type, IRWCfg subCfg,
                                        SourceLocation location )
    throws GraphCreationException, LanguageModelException
  {
    CfgBuilder builder = ctx.getBuilder();
    IEdgExprNode callee = operand( operands, 0, builder );
    // The arguments are chained after the callee in the operand list.
    IEdgExprNode firstArgument = callee.getNext();
    IModelMethod method;
    ITyped targetObject = null;
    ITyped functionPointer = null;
    if( kind( callee ) == an_expr_node_kind_tag.enk_routine ) {
      method = CppModelFileFactory.getMethod( callee.getRoutine(), ctx.getParseContext() );
    } else if( isMemberFunctionSelection( callee ) ) {
      List<IEdgExprNode> selection = operands( callee.getOperation() );
      // isMemberFunctionSelection guarantees two operands with a routine in the second.
      method = CppModelFileFactory.getMethod( selection.get( 1 ).getRoutine(), ctx.getParseContext() );
      if( !UFlags.isStatic( method.getFlags() ) ) {
        // The object operand of "->" is already the pointer passed as the target. For "." its
        // address is taken.
        if( kind( callee.getOperation() ) == an_expr_operator_kind_tag.eok_points_to_field ) {
          targetObject = parseValue( ctx, selection.get( 0 ), subCfg );
        } else {
          targetObject = addressOf( ctx, parseValue( ctx, selection.get( 0 ), subCfg ), null, subCfg, location );
        }
      } else {
        // A static member function called through an object has no target; the object is only
        // evaluated for its effects.
        parseAndUse( ctx, subCfg, selection.get( 0 ), location );
      }
    } else {
      functionPointer = parseValue( ctx, callee, subCfg );
      method = getIndirectCallMethod( ctx, functionPointer, type );
    }
    List<ISimpleExpression> parameters = new ArrayList<ISimpleExpression>();
    GraphProducer.addParameters( parameters, method, firstArgument, ctx, subCfg );
    ctx.methodCalled( method );

    IModelGeneralType returnType = method.getReturnGeneralType();
    // A method without a return type takes the type of the call record.
    if( returnType == null ) {
      returnType = type;
    }
    TemporaryVariable result = null;
    // Both the declared type and the type without typedefs and qualifiers are checked, so a
    // typedef of void also yields no result temporary.
    if( !returnType.isVoid() && !UModelGeneralType.stripTypedefsVolatileConstAndAtomic( returnType ).isVoid() ) {
      result = builder.createTemporaryVariable( returnType );
      result.setSourceLocation( location );
    }
    if( functionPointer != null ) {
      // The function pointer is attached to the next element created, so this must stay right
      // before createMethodCall; any element created in between would take the pointer instead of
      // the call.
      builder.addAdditionalUsedValueInNextElement( functionPointer );
    }
    ComponentsBundle bundle = new ComponentsBundle( method, targetObject,
                                                    parameters.toArray( new ISimpleExpression[parameters.size()] ), result );
    MethodCall call = builder.createMethodCall( location, bundle, false,
                                                kind( operation ) == an_expr_operator_kind_tag.eok_virtual_call
                                                || operation.getIs_virtual_call() );
    subCfg.append( call );
    // A reference result holds an address, so the call's value is the object it refers to.
    return result == null ? null : dereferenceIfReference( result );
  }

  private static boolean isMemberFunctionSelection( IEdgExprNode callee ) {
    if( kind( callee ) != an_expr_node_kind_tag.enk_operation || callee.getOperation() == null ) {
      return false;
    }
    an_expr_operator_kind_tag kind = kind( callee.getOperation() );
    if( kind != an_expr_operator_kind_tag.eok_dot_field && kind != an_expr_operator_kind_tag.eok_points_to_field ) {
      return false;
    }
    List<IEdgExprNode> selection = operands( callee.getOperation() );
    // The size check keeps get(1) in range for a malformed selection.
    return selection.size() == 2 && kind( selection.get( 1 ) ) == an_expr_node_kind_tag.enk_routine
           && selection.get( 1 ).getRoutine() != null;
  }

  /**
   * A call through a function pointer calls a function not known while the graph is built: the
   * call is made to the artificial function of the type of the pointer, which has no graph.
   */
  private static IModelMethod getIndirectCallMethod( ICfgBuildingContext ctx, ITyped functionPointer,
                                                     IModelGeneralType resultType ) {
    IModelGeneralType pointerType = functionPointer == null ? null
                                                            : UModelGeneralType.stripTypedefsVolatileConstAndAtomic( functionPointer.getType() );
    IModelGeneralType functionType = pointerType == null ? null : pointerType.isPointer()
                                                                  ? UModelGeneralType.stripTypedefs( pointerType.getElementType() )
                                                                  : pointerType;
    // A pointer to member function is unwrapped to its function type.
    if( functionType instanceof com.ellelia.xtest.cpp.flowanalyzer.language.CppMemberPointerGeneralType ) {
      IModelGeneralType memberType = functionType.getElementType();
      functionType = UModelGeneralType.stripTypedefs( memberType );
    }
    if( functionType instanceof CppFunctionGeneralType ) {
      CppFunctionGeneralType function = (CppFunctionGeneralType)functionType;
      return UArtificialMethodsFactory.getIndirectCallMethod( function, ctx.getParseContext() );
    }
    // With no function type known, the artificial method has no parameters, is varargs, and
    // returns the type of the call record.
    CppFunctionGeneralType unknown = (CppFunctionGeneralType)CppGeneralTypeFactory.getFunctionType( resultType,
                                                                                                   IModelGeneralType.EMPTY,
                                                                                                   true );
    return UArtificialMethodsFactory.getIndirectCallMethod( unknown, ctx.getParseContext() );
  }
}
