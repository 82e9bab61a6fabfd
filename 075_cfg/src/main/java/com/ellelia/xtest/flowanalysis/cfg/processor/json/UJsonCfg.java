/*
 * Maps CFG model objects to short string kinds stored under a "kind" field, and maps those strings
 * back to new objects when reading. There are four families: exception blocks, visibility scopes,
 * control flow elements and expressions. Each has a get...Kind method that matches the object's
 * exact runtime class name and a createNew... method that reads "kind" from an ICfgReadProcessor
 * and picks a constructor. Both sides use the same private constants, so the constant values are
 * the stored format, and a kind produced by a getter is recognized by the matching creator.
 * Unrecognized classes give "UNKNOWN" with a warning, while unrecognized kinds or exceptions
 * during reading give null.
 */
package com.ellelia.xtest.flowanalysis.cfg.processor.json;

import com.ellelia.xtest.flowanalysis.cfg.Logger;
import com.ellelia.xtest.flowanalysis.cfg.dumper.VariableWrapper;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROAcquireLockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROAssert;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROCatchBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.RODeallocation;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.RODefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROFinallyBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROJumpInFlow;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROLocalScope;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.RONoOp;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROReleaseLockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROScopeBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROSwitchStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROThrowStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROTryBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROUnprocessedCodeElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.BooleanConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.CharConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.DecimalConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.FixedPointConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.NamedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.StaticVariableInitializationGuard;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.ExtendingCastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.InstanceofOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.TypeOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.DefaultValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.CatchBlockParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;

public class UJsonCfg
{
  /**
   * Every get...Kind method returns this string for an unrecognized class, and no creator has a
   * branch for it. An entry written with this kind therefore reads back as a warning and null.
   */
  private static final String _UNKNOWN                         = "UNKNOWN";

  /**
   * Control flow element kinds. Readers compare them with equals against stored data, so changing
   * a value stops existing data from being recognized. "Call" is also the value of
   * _EXPR_METHOD_CALL.
   */
  private static final String _THROW                           = "Throw";
  private static final String _UNPROCESSED                     = "Unprocessed";
  private static final String _LOCK_RELEASE                    = "LockRelease";
  private static final String _LOCK_ACQUIRE                    = "LockAcquire";
  private static final String _SCOPE_END                       = "ScopeEnd";
  private static final String _SCOPE_START                     = "ScopeStart";
  private static final String _NOOP                            = "NoOp";
  private static final String _CALL                            = "Call";
  private static final String _JUMP                            = "Jump";
  private static final String _DEALLOCATION                    = "Deallocation";
  private static final String _DEFINITION                      = "Definition";
  private static final String _RETURN                          = "Return";
  private static final String _SWITCH                          = "Switch";
  private static final String _IF                              = "If";
  private static final String _ASSERT                          = "Assert";

  /**
   * Expression kinds, one per class matched in getExprKind. Each value is stored verbatim and
   * compared case-sensitively when read.
   */
  private static final String _EXPR_TYPE_OPERATOR              = "TypeOperator";
  private static final String _EXPR_ALLOCATION                 = "Alloc";
  private static final String _EXPR_ARRAY_INIT                 = "Init";
  private static final String _EXPR_CAST                       = "Cast";
  private static final String _EXPR_EXT_CAST                   = "ExtCast";
  private static final String _EXPR_INSTANCEOF                 = "InstanceOf";
  private static final String _EXPR_BINARY_OP                  = "BinaryOp";
  private static final String _EXPR_UNARY_OP                   = "UnaryOp";
  private static final String _EXPR_METHOD_CALL                = "Call";
  private static final String _EXPR_ARRAY_LENGTH               = "ArrayLen";
  private static final String _EXPR_ARRAY_ELEM_ACCESS          = "ArrayAccess";
  private static final String _EXPR_FIELD_ACCESS               = "FieldAccess";
  private static final String _EXPR_POINTER_DEREF              = "PtrDeref";
  private static final String _EXPR_NAMED_VAR                  = "NamedVar";
  private static final String _EXPR_GLOBAL_VAR                 = "GlobalVar";
  private static final String _EXPR_STATIC_VAR_INIT_GUARD      = "StaticInitGuard";
  private static final String _EXPR_LOCAL_VAR                  = "LocalVar";
  private static final String _EXPR_PARAMETER                  = "Param";
  private static final String _EXPR_TEMP_VAR                   = "Temp";
  private static final String _EXPR_THIS_REF                   = "This";
  private static final String _EXPR_VAR_WRAPPER                = "VarWrapper";
  private static final String _EXPR_BOOL_CONST                 = "BoolConst";
  /**
   * This capitalization is part of the stored format. Data holding "DecimalConst" would fail the
   * equals test and hit the unknown-kind branch of createNewExpression.
   */
  private static final String _EXPR_DECIMAL_CONST              = "DEcimalConst";
  private static final String _EXPR_FIXED_POINT_CONST          = "FixedPointConst";
  private static final String _EXPR_INT_CONST                  = "IntConst";
  private static final String _EXPR_CHAR_CONST                 = "CharConst";
  private static final String _EXPR_STRING_CONST               = "StringConst";
  private static final String _EXPR_NULL_REF                   = "Null";
  private static final String _EXPR_UNKNOWN_TYPED_VALUE        = "UnknownTypedValue";
  private static final String _EXPR_UNKNOWN_VALUE              = "UnknownValue";
  private static final String _EXPR_DEFAULT_VALUE_PROVIDER     = "DefaultValueProvider";
  private static final String _EXPR_UNKNOWN_VALUE_PROVIDER     = "UnknownValueProvider";
  private static final String _EXPR_ARRAY_INIT_VALUE_PROVIDER  = "ArrayInitValueProvider";

  /**
   * Exception block kinds, shared by getBlockKind, createNewBlock and isBlockKind. None of them
   * equals an element, expression or scope kind.
   */
  private static final String _BLOCK_SCOPE                     = "Scope";
  private static final String _BLOCK_TRY                       = "Try";
  private static final String _BLOCK_CATCH                     = "Catch";
  private static final String _BLOCK_FINALLY                   = "Finally";

  /**
   * Visibility scope kinds, shared by getScopeKind, createNewScope and isScopeKind. None of them
   * equals an element, expression or block kind.
   */
  private static final String _SCOPE_LOCAL                     = "Local";
  private static final String _SCOPE_CATCH_BLOCK               = "CatchBlock";
  private static final String _SCOPE_METHOD_PARAM              = "MethodParam";

  /**
   * Public delimiter string; nothing in this class reads it.
   */
  public static final String  SOURCE_LOC_ELEM_DELIM            = "#";

  /**
   * Tells whether the kind is written for control flow elements. "Call" is both a control flow
   * element and an expression kind; a call is only ever written as an element.
   */
  static boolean isCfeKind( String sKind )
  {
    // The fifteen strings tested here are exactly the fifteen that getCFEKind can return and
    // createNewCFE accepts. "UNKNOWN" gives false. A null kind also gives false, because each test
    // is written as constant.equals(sKind).
    return _ASSERT.equals( sKind ) || _IF.equals( sKind ) || _SWITCH.equals( sKind ) || _RETURN.equals( sKind )
      || _DEFINITION.equals( sKind ) || _DEALLOCATION.equals( sKind ) || _JUMP.equals( sKind )
      || _CALL.equals( sKind ) || _NOOP.equals( sKind ) || _SCOPE_START.equals( sKind )
      || _SCOPE_END.equals( sKind ) || _LOCK_ACQUIRE.equals( sKind ) || _LOCK_RELEASE.equals( sKind )
      || _UNPROCESSED.equals( sKind ) || _THROW.equals( sKind );
  }

  /**
   * Tells whether the kind is written for exception blocks.
   */
  static boolean isBlockKind( String sKind )
  {
    // Only the four block kinds give true. Null and "UNKNOWN" give false, since the constant is
    // always the receiver of equals.
    return _BLOCK_SCOPE.equals( sKind ) || _BLOCK_TRY.equals( sKind ) || _BLOCK_CATCH.equals( sKind )
      || _BLOCK_FINALLY.equals( sKind );
  }

  /**
   * Tells whether the kind is written for variable visibility scopes.
   */
  static boolean isScopeKind( String sKind )
  {
    // Only the three scope kinds give true. Null and "UNKNOWN" give false, since the constant is
    // always the receiver of equals.
    return _SCOPE_LOCAL.equals( sKind ) || _SCOPE_CATCH_BLOCK.equals( sKind ) || _SCOPE_METHOD_PARAM.equals( sKind );
  }

  /**
   * Matches the exact runtime class name rather than using instanceof. A class extending
   * ROTryBlock, for example, has its own name, reaches the warning branch and gets "UNKNOWN". A
   * null block throws NullPointerException at getClass, and this method does not catch it.
   */
  public static String getBlockKind( IExceptionBlock block )
  {
    // Comparing names instead of Class objects also treats same-named classes from different class
    // loaders as equal.
    String sClassName = block.getClass().getName();
    String sId = _UNKNOWN;
    if( ROScopeBlock.class.getName().equals( sClassName ) )
    {
      sId = _BLOCK_SCOPE;
    }
    else if( ROTryBlock.class.getName().equals( sClassName ) )
    {
      sId = _BLOCK_TRY;
    }
    else if( ROCatchBlock.class.getName().equals( sClassName ) )
    {
      sId = _BLOCK_CATCH;
    }
    else if( ROFinallyBlock.class.getName().equals( sClassName ) )
    {
      sId = _BLOCK_FINALLY;
    }
    else
    {
      Logger.INSTANCE.warn( "Unknown block class: " + sClassName );
    }
    return sId;
  }

  /**
   * Only "kind" is read from the reader, and the block comes from its no-argument constructor, so
   * no further fields of the entry are read here. The result is null for an unknown kind (after a
   * warning) and for any exception (after it is logged), so callers must handle null. For example,
   * an entry with kind "Catch" yields a new ROCatchBlock, while kind "UNKNOWN" yields a warning
   * and null.
   */
  public static IExceptionBlock createNewBlock( ICfgReadProcessor reader )
  {
    try
    {
      String sId = reader.readString( "kind" );
      if( _BLOCK_SCOPE.equals( sId ) )
      {
        return new ROScopeBlock();
      }
      else if( _BLOCK_TRY.equals( sId ) )
      {
        return new ROTryBlock();
      }
      else if( _BLOCK_CATCH.equals( sId ) )
      {
        return new ROCatchBlock();
      }
      else if( _BLOCK_FINALLY.equals( sId ) )
      {
        return new ROFinallyBlock();
      }
      else
      {
        Logger.INSTANCE.warn( "Unknown block kind: " + sId );
      }
    }
    catch( Exception e )
    {
      // The exception is logged and not rethrown. Control falls through to return null, the same
      // result an unknown kind produces.
      Logger.INSTANCE.error( e );
    }
    return null;
  }

  /**
   * Works like getBlockKind. A MethodParameterScope gives "MethodParam", while any unlisted class,
   * including one extending a listed scope class, gives "UNKNOWN" with a warning. A null scope
   * throws NullPointerException here.
   */
  public static String getScopeKind( VariableVisibilityScope scope )
  {
    String sClassName = scope.getClass().getName();
    String sId = _UNKNOWN;
    if( ROLocalScope.class.getName().equals( sClassName ) )
    {
      sId = _SCOPE_LOCAL;
    }
    else if( CatchBlockParameterScope.class.getName().equals( sClassName ) )
    {
      sId = _SCOPE_CATCH_BLOCK;
    }
    else if( MethodParameterScope.class.getName().equals( sClassName ) )
    {
      sId = _SCOPE_METHOD_PARAM;
    }
    else
    {
      Logger.INSTANCE.warn( "Unknown scope class: " + sClassName );
    }
    return sId;
  }

  /**
   * The reverse of getScopeKind. A CatchBlockParameterScope is written as "CatchBlock", and
   * reading an entry whose kind is "CatchBlock" returns a new CatchBlockParameterScope built
   * without the reader. Unknown kinds and exceptions both end in null, the first after a warning
   * and the second after logging.
   */
  public static VariableVisibilityScope createNewScope( ICfgReadProcessor reader )
  {
    try
    {
      String sId = reader.readString( "kind" );
      if( _SCOPE_LOCAL.equals( sId ) )
      {
        return new ROLocalScope();
      }
      else if( _SCOPE_CATCH_BLOCK.equals( sId ) )
      {
        return new CatchBlockParameterScope();
      }
      else if( _SCOPE_METHOD_PARAM.equals( sId ) )
      {
        return new MethodParameterScope();
      }
      else
      {
        Logger.INSTANCE.warn( "Unknown scope kind: " + sId );
      }
    }
    catch( Exception e )
    {
      Logger.INSTANCE.error( e );
    }
    return null;
  }

  /**
   * Each branch returns at once. Matching is on the exact class name, so at most one branch can
   * succeed and the order of the fifteen tests does not change the result. For example, an
   * ROMethodCall gives "Call", while any unlisted class gives "UNKNOWN" after a warning.
   */
  public static String getCFEKind( IControlFlowElement element )
  {
    String sClassName = element.getClass().getName();
    if( ROAssert.class.getName().equals( sClassName ) )
    {
      return _ASSERT;
    }
    else if( ROIfStatement.class.getName().equals( sClassName ) )
    {
      return _IF;
    }
    else if( ROSwitchStatement.class.getName().equals( sClassName ) )
    {
      return _SWITCH;
    }
    else if( ROReturnStatement.class.getName().equals( sClassName ) )
    {
      return _RETURN;
    }
    else if( RODefinition.class.getName().equals( sClassName ) )
    {
      return _DEFINITION;
    }
    else if( RODeallocation.class.getName().equals( sClassName ) )
    {
      return _DEALLOCATION;
    }
    else if( ROJumpInFlow.class.getName().equals( sClassName ) )
    {
      return _JUMP;
    }
    else if( ROMethodCall.class.getName().equals( sClassName ) )
    {
      return _CALL;
    }
    else if( RONoOp.class.getName().equals( sClassName ) )
    {
      return _NOOP;
    }
    else if( ROScopeStart.class.getName().equals( sClassName ) )
    {
      return _SCOPE_START;
    }
    else if( ROScopeEnd.class.getName().equals( sClassName ) )
    {
      return _SCOPE_END;
    }
    else if( ROAcquireLockElement.class.getName().equals( sClassName ) )
    {
      return _LOCK_ACQUIRE;
    }
    else if( ROReleaseLockElement.class.getName().equals( sClassName ) )
    {
      return _LOCK_RELEASE;
    }
    else if( ROUnprocessedCodeElement.class.getName().equals( sClassName ) )
    {
      return _UNPROCESSED;
    }
    else if( ROThrowStatement.class.getName().equals( sClassName ) )
    {
      return _THROW;
    }
    else
    {
      Logger.INSTANCE.warn( "Unknown CFE class: " + sClassName );
      return _UNKNOWN;
    }
  }

  /**
   * Maps each of the fifteen kinds from getCFEKind back to the class that produced it, using
   * no-argument constructors. Only "kind" is consumed from the reader here. An unknown kind
   * (including "UNKNOWN") or an exception from readString gives null, so the caller must check
   * before using the element.
   */
  public static IControlFlowElement createNewCFE( ICfgReadProcessor reader )
  {
    try
    {
      String sId = reader.readString( "kind" );
      if( _ASSERT.equals( sId ) )
      {
        return new ROAssert();
      }
      else if( _IF.equals( sId ) )
      {
        return new ROIfStatement();
      }
      else if( _SWITCH.equals( sId ) )
      {
        return new ROSwitchStatement();
      }
      else if( _RETURN.equals( sId ) )
      {
        return new ROReturnStatement();
      }
      else if( _DEFINITION.equals( sId ) )
      {
        return new RODefinition();
      }
      else if( _DEALLOCATION.equals( sId ) )
      {
        return new RODeallocation();
      }
      else if( _JUMP.equals( sId ) )
      {
        return new ROJumpInFlow();
      }
      else if( _CALL.equals( sId ) )
      {
        return new ROMethodCall();
      }
      else if( _NOOP.equals( sId ) )
      {
        return new RONoOp();
      }
      else if( _SCOPE_START.equals( sId ) )
      {
        return new ROScopeStart();
      }
      else if( _SCOPE_END.equals( sId ) )
      {
        return new ROScopeEnd();
      }
      else if( _LOCK_ACQUIRE.equals( sId ) )
      {
        return new ROAcquireLockElement();
      }
      else if( _LOCK_RELEASE.equals( sId ) )
      {
        return new ROReleaseLockElement();
      }
      else if( _UNPROCESSED.equals( sId ) )
      {
        return new ROUnprocessedCodeElement();
      }
      else if( _THROW.equals( sId ) )
      {
        return new ROThrowStatement();
      }
      else
      {
        Logger.INSTANCE.warn( "Unknown CFE kind: " + sId );
      }
    }
    catch( Exception e )
    {
      Logger.INSTANCE.error( e );
    }
    return null;
  }

  /**
   * Matches thirty-three classes by exact runtime name, so an unlisted class gets "UNKNOWN" with a
   * warning, even if it extends a listed class. ROMethodCall appears here as well as in
   * getCFEKind, and both return "Call" for it.
   */
  public static String getExprKind( IExpression expr )
  {
    String sClassName = expr.getClass().getName();
    if( TypeOperatorExpression.class.getName().equals( sClassName ) )
    {
      return _EXPR_TYPE_OPERATOR;
    }
    else if( AllocationExpression.class.getName().equals( sClassName ) )
    {
      return _EXPR_ALLOCATION;
    }
    else if( ArrayInitExpression.class.getName().equals( sClassName ) )
    {
      return _EXPR_ARRAY_INIT;
    }
    else if( CastOperatorExpression.class.getName().equals( sClassName ) )
    {
      return _EXPR_CAST;
    }
    else if( ExtendingCastOperatorExpression.class.getName().equals( sClassName ) )
    {
      return _EXPR_EXT_CAST;
    }
    else if( InstanceofOperatorExpression.class.getName().equals( sClassName ) )
    {
      return _EXPR_INSTANCEOF;
    }
    else if( BinaryOperatorExpression.class.getName().equals( sClassName ) )
    {
      return _EXPR_BINARY_OP;
    }
    else if( UnaryOperatorExpression.class.getName().equals( sClassName ) )
    {
      return _EXPR_UNARY_OP;
    }
    else if( ROMethodCall.class.getName().equals( sClassName ) )
    {
      // createNewExpression has no branch for this kind. An expression entry with kind "Call"
      // therefore reads back through that method as a warning and null.
      return _EXPR_METHOD_CALL;
    }
    else if( ArrayLengthAccess.class.getName().equals( sClassName ) )
    {
      return _EXPR_ARRAY_LENGTH;
    }
    else if( ArrayElementAccess.class.getName().equals( sClassName ) )
    {
      return _EXPR_ARRAY_ELEM_ACCESS;
    }
    else if( FieldAccess.class.getName().equals( sClassName ) )
    {
      return _EXPR_FIELD_ACCESS;
    }
    else if( PointerDeref.class.getName().equals( sClassName ) )
    {
      return _EXPR_POINTER_DEREF;
    }
    else if( NamedVariable.class.getName().equals( sClassName ) )
    {
      return _EXPR_NAMED_VAR;
    }
    else if( GlobalVariable.class.getName().equals( sClassName ) )
    {
      return _EXPR_GLOBAL_VAR;
    }
    else if( StaticVariableInitializationGuard.class.getName().equals( sClassName ) )
    {
      return _EXPR_STATIC_VAR_INIT_GUARD;
    }
    else if( LocalVariable.class.getName().equals( sClassName ) )
    {
      return _EXPR_LOCAL_VAR;
    }
    else if( Parameter.class.getName().equals( sClassName ) )
    {
      return _EXPR_PARAMETER;
    }
    else if( TemporaryVariable.class.getName().equals( sClassName ) )
    {
      return _EXPR_TEMP_VAR;
    }
    else if( ThisReference.class.getName().equals( sClassName ) )
    {
      return _EXPR_THIS_REF;
    }
    else if( VariableWrapper.class.getName().equals( sClassName ) )
    {
      return _EXPR_VAR_WRAPPER;
    }
    else if( BooleanConstant.class.getName().equals( sClassName ) )
    {
      return _EXPR_BOOL_CONST;
    }
    else if( DecimalConstant.class.getName().equals( sClassName ) )
    {
      return _EXPR_DECIMAL_CONST;
    }
    else if( FixedPointConstant.class.getName().equals( sClassName ) )
    {
      return _EXPR_FIXED_POINT_CONST;
    }
    else if( IntegerConstant.class.getName().equals( sClassName ) )
    {
      return _EXPR_INT_CONST;
    }
    else if( CharConstant.class.getName().equals( sClassName ) )
    {
      return _EXPR_CHAR_CONST;
    }
    else if( StringConstant.class.getName().equals( sClassName ) )
    {
      return _EXPR_STRING_CONST;
    }
    else if( NullReference.class.getName().equals( sClassName ) )
    {
      return _EXPR_NULL_REF;
    }
    else if( UnknownTypedValue.class.getName().equals( sClassName ) )
    {
      return _EXPR_UNKNOWN_TYPED_VALUE;
    }
    else if( UnknownValue.class.getName().equals( sClassName ) )
    {
      return _EXPR_UNKNOWN_VALUE;
    }
    else if( DefaultValueProvider.class.getName().equals( sClassName ) )
    {
      return _EXPR_DEFAULT_VALUE_PROVIDER;
    }
    else if( UnknownValueProvider.class.getName().equals( sClassName ) )
    {
      return _EXPR_UNKNOWN_VALUE_PROVIDER;
    }
    else if( ArrayInitValueProvider.class.getName().equals( sClassName ) )
    {
      return _EXPR_ARRAY_INIT_VALUE_PROVIDER;
    }
    else
    {
      Logger.INSTANCE.warn( "Unknown expression class: " + sClassName );
      return _UNKNOWN;
    }
  }

  /**
   * Unlike the other creators, most branches pass the reader to the constructor, so reading the
   * rest of the entry continues inside that constructor. Some branches hand the new object to a
   * static method of its class and return that method's result, which need not be the object just
   * built. Four kinds read nothing beyond "kind": the null reference, the unknown value and the
   * two value providers obtained without a reader. Any unknown kind or exception ends in null.
   */
  public static IExpression createNewExpression( ICfgReadProcessor reader )
  {
    try
    {
      String sId = reader.readString( "kind" );
      if( _EXPR_TYPE_OPERATOR.equals( sId ) )
      {
        return new TypeOperatorExpression( reader );
      }
      else if( _EXPR_ALLOCATION.equals( sId ) )
      {
        return new AllocationExpression( reader );
      }
      else if( _EXPR_ARRAY_INIT.equals( sId ) )
      {
        return new ArrayInitExpression( reader );
      }
      else if( _EXPR_CAST.equals( sId ) )
      {
        return new CastOperatorExpression( reader );
      }
      else if( _EXPR_EXT_CAST.equals( sId ) )
      {
        return new ExtendingCastOperatorExpression( reader );
      }
      else if( _EXPR_INSTANCEOF.equals( sId ) )
      {
        return new InstanceofOperatorExpression( reader );
      }
      else if( _EXPR_BINARY_OP.equals( sId ) )
      {
        final BinaryOperator bop = BinaryOperator.AND;
        final InequalityOperator iop = InequalityOperator.GREATER_THAN;
        return new BinaryOperatorExpression( reader );
      }
      else if( _EXPR_UNARY_OP.equals( sId ) )
      {
        final UnaryOperator uop = UnaryOperator.ADDRESS;
        return new UnaryOperatorExpression( reader );
      }
      else if( _EXPR_ARRAY_LENGTH.equals( sId ) )
      {
        return new ArrayLengthAccess( reader );
      }
      else if( _EXPR_ARRAY_ELEM_ACCESS.equals( sId ) )
      {
        // The new instance is only an argument here; the result is whatever ArrayElementAccess.get
        // returns for it.
        return ArrayElementAccess.get( new ArrayElementAccess( reader ) );
      }
      else if( _EXPR_FIELD_ACCESS.equals( sId ) )
      {
        return new FieldAccess( reader );
      }
      else if( _EXPR_POINTER_DEREF.equals( sId ) )
      {
        return new PointerDeref( reader );
      }
      else if( _EXPR_NAMED_VAR.equals( sId ) )
      {
        return new NamedVariable( reader );
      }
      else if( _EXPR_GLOBAL_VAR.equals( sId ) )
      {
        // Global variables are returned through GlobalVariable.getGlobalVariable rather than as
        // the instance just read.
        return GlobalVariable.getGlobalVariable( new GlobalVariable( reader ) );
      }
      else if( _EXPR_STATIC_VAR_INIT_GUARD.equals( sId ) )
      {
        // The static initialization guard goes through the same GlobalVariable.getGlobalVariable
        // call as plain globals, so its result also depends on that lookup.
        return GlobalVariable.getGlobalVariable( new StaticVariableInitializationGuard( reader ) );
      }
      else if( _EXPR_LOCAL_VAR.equals( sId ) )
      {
        return new LocalVariable( reader );
      }
      else if( _EXPR_PARAMETER.equals( sId ) )
      {
        return new Parameter( reader );
      }
      else if( _EXPR_TEMP_VAR.equals( sId ) )
      {
        return new TemporaryVariable( reader );
      }
      else if( _EXPR_THIS_REF.equals( sId ) )
      {
        // Only the type of the ThisReference read from the reader is used. The result comes from
        // ThisReference.get for that type, and the instance read is not returned.
        return ThisReference.get( new ThisReference( reader ).getType() );
      }
      else if( _EXPR_VAR_WRAPPER.equals( sId ) )
      {
        return new VariableWrapper( reader );
      }
      else if( _EXPR_BOOL_CONST.equals( sId ) )
      {
        // Boolean, decimal and integer constants go through their class's get method. Fixed-point,
        // char and string constants below are returned as constructed.
        return BooleanConstant.get( new BooleanConstant( reader ) );
      }
      else if( _EXPR_DECIMAL_CONST.equals( sId ) )
      {
        return DecimalConstant.get( new DecimalConstant( reader ) );
      }
      else if( _EXPR_FIXED_POINT_CONST.equals( sId ) )
      {
        return new FixedPointConstant( reader );
      }
      else if( _EXPR_INT_CONST.equals( sId ) )
      {
        return IntegerConstant.get( new IntegerConstant( reader ) );
      }
      else if( _EXPR_CHAR_CONST.equals( sId ) )
      {
        return new CharConstant( reader );
      }
      else if( _EXPR_STRING_CONST.equals( sId ) )
      {
        return new StringConstant( reader );
      }
      else if( _EXPR_NULL_REF.equals( sId ) )
      {
        // No further reads happen in this branch; the kind alone selects the shared
        // NullReference.INSTANCE.
        return NullReference.INSTANCE;
      }
      else if( _EXPR_UNKNOWN_TYPED_VALUE.equals( sId ) )
      {
        return new UnknownTypedValue( reader );
      }
      else if( _EXPR_UNKNOWN_VALUE.equals( sId ) )
      {
        // Built without the reader, unlike UnknownTypedValue above, so no fields beyond "kind" are
        // consumed for this entry.
        return new UnknownValue();
      }
      else if( _EXPR_DEFAULT_VALUE_PROVIDER.equals( sId ) )
      {
        // The shared DefaultValueProvider.INSTANCE is returned, and nothing more is read from the
        // entry.
        return DefaultValueProvider.INSTANCE;
      }
      else if( _EXPR_UNKNOWN_VALUE_PROVIDER.equals( sId ) )
      {
        // Obtained through getInstance instead of a field, but it likewise reads nothing beyond
        // "kind".
        return UnknownValueProvider.getInstance();
      }
      else if( _EXPR_ARRAY_INIT_VALUE_PROVIDER.equals( sId ) )
      {
        return new ArrayInitValueProvider( reader );
      }
      else
      {
        Logger.INSTANCE.warn( "Unknown expression kind: " + sId );
      }
    }
    catch( Exception e )
    {
      // Exceptions thrown by readString or by a constructor while reading its fields all land
      // here. After logging, the method returns null, so a failing entry never yields a partly
      // built expression.
      Logger.INSTANCE.error( e );
    }
    return null;
  }
}
