/*
 * Converts flow-analysis graph objects to short string tags and back, for a JSON dump. There are
 * four pairs of methods: for exception blocks, variable visibility scopes, control-flow elements
 * and expressions. In each pair, the get method turns an object's exact runtime class into a tag,
 * and the create method reads the "kind" field from an ICfgReadProcessor and builds the matching
 * object. The two methods of a pair share only the private tag constants, so a tag written by a
 * getter is the text its factory tests for. Unknown classes give "UNKNOWN" with a warning, and
 * unknown tags or read errors give null after logging, so no getter or factory throws for these
 * cases.
 */
package com.ellelia.xtest.flowanalysis.api.dumping.json;

import com.ellelia.xtest.flowanalysis.api.cfg.CatchBlockParameterScope;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.api.cfg.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.api.cfg.building.ArrayInitValueProvider;
import com.ellelia.xtest.flowanalysis.api.cfg.building.DefaultValueProvider;
import com.ellelia.xtest.flowanalysis.api.cfg.building.UnknownValueProvider;
import com.ellelia.xtest.flowanalysis.api.cfg.building.VariableWrapper;
import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.ROAcquireLockElement;
import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.ROAssert;
import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.ROCatchBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.RODeallocation;
import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.RODefinition;
import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.ROFinallyBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.ROIfStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.ROJumpInFlow;
import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.ROLocalScope;
import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.ROMethodCall;
import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.RONoOp;
import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.ROReleaseLockElement;
import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.ROReturnStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.ROScopeBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.ROScopeEnd;
import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.ROScopeStart;
import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.ROSwitchStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.ROThrowStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.ROTryBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.ROUnprocessedCodeElement;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.AllocationExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ArrayInitExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ArrayLengthAccess;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.BinaryOperator;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.BooleanConstant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.CharConstant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.DecimalConstant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ExtendingCastOperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.FieldAccess;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.FixedPointConstant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.GlobalVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.InequalityOperator;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.InstanceofOperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IntegerConstant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.LocalVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.NamedVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.NullReference;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.Parameter;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.PointerDeref;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.StaticVariableInitializationGuard;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.StringConstant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ThisReference;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.TypeOperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.UnaryOperator;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.UnknownValue;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;

/**
 * All members are static and the only state is the constant tag table, so the methods can be
 * called in any order from any caller.
 */
public class UJsonCfg {

  /**
   * Returned by every get*Kind method when the runtime class matches none of its checks; no create
   * method has a branch for this text, so reading it back produces null and a warning.
   */
  private static final String _UNKNOWN = "UNKNOWN";

  /**
   * Tags for control-flow elements, written and read under the "kind" key; changing a value
   * changes both directions at once, so dumps written with the old text no longer read back.
   */
  private static final String _THROW = "Throw";
  private static final String _UNPROCESSED = "Unprocessed";
  private static final String _LOCK_RELEASE = "LockRelease";
  private static final String _LOCK_ACQUIRE = "LockAcquire";
  private static final String _SCOPE_END = "ScopeEnd";
  private static final String _SCOPE_START = "ScopeStart";
  private static final String _NOOP = "NoOp";
  private static final String _CALL = "Call";
  private static final String _JUMP = "Jump";
  private static final String _DEALLOCATION = "Deallocation";
  private static final String _DEFINITION = "Definition";
  private static final String _RETURN = "Return";
  private static final String _SWITCH = "Switch";
  private static final String _IF = "If";
  private static final String _ASSERT = "Assert";

  /**
   * Tags for expressions, in the same "kind" key but read by createNewExpression, so a value may
   * repeat a control-flow tag without clashing as long as each stream goes to its own factory.
   */
  private static final String _EXPR_TYPE_OPERATOR = "TypeOperator";
  private static final String _EXPR_ALLOCATION = "Alloc";
  private static final String _EXPR_ARRAY_INIT = "Init";
  private static final String _EXPR_CAST = "Cast";
  private static final String _EXPR_EXT_CAST = "ExtCast";
  private static final String _EXPR_INSTANCEOF = "InstanceOf";
  private static final String _EXPR_BINARY_OP = "BinaryOp";
  private static final String _EXPR_UNARY_OP = "UnaryOp";
  /**
   * Same text as _CALL; whether "Call" means an element or an expression depends only on which
   * factory reads it.
   */
  private static final String _EXPR_METHOD_CALL = "Call";
  private static final String _EXPR_ARRAY_LENGTH = "ArrayLen";
  private static final String _EXPR_ARRAY_ELEM_ACCESS = "ArrayAccess";
  private static final String _EXPR_FIELD_ACCESS = "FieldAccess";
  private static final String _EXPR_POINTER_DEREF = "PtrDeref";
  private static final String _EXPR_NAMED_VAR = "NamedVar";
  private static final String _EXPR_GLOBAL_VAR = "GlobalVar";
  private static final String _EXPR_STATIC_VAR_INIT_GUARD = "StaticInitGuard";
  private static final String _EXPR_LOCAL_VAR = "LocalVar";
  private static final String _EXPR_PARAMETER = "Param";
  private static final String _EXPR_TEMP_VAR = "Temp";
  private static final String _EXPR_THIS_REF = "This";
  private static final String _EXPR_VAR_WRAPPER = "VarWrapper";
  private static final String _EXPR_BOOL_CONST = "BoolConst";
  private static final String _EXPR_DECIMAL_CONST = "DEcimalConst";
  private static final String _EXPR_FIXED_POINT_CONST = "FixedPointConst";
  private static final String _EXPR_INT_CONST = "IntConst";
  private static final String _EXPR_CHAR_CONST = "CharConst";
  private static final String _EXPR_STRING_CONST = "StringConst";
  private static final String _EXPR_NULL_REF = "Null";
  private static final String _EXPR_UNKNOWN_TYPED_VALUE = "UnknownTypedValue";
  private static final String _EXPR_UNKNOWN_VALUE = "UnknownValue";
  private static final String _EXPR_DEFAULT_VALUE_PROVIDER = "DefaultValueProvider";
  private static final String _EXPR_UNKNOWN_VALUE_PROVIDER = "UnknownValueProvider";
  private static final String _EXPR_ARRAY_INIT_VALUE_PROVIDER = "ArrayInitValueProvider";

  /**
   * Tags for the four exception block classes handled by getBlockKind and createNewBlock.
   */
  private static final String _BLOCK_SCOPE = "Scope";
  private static final String _BLOCK_TRY = "Try";
  private static final String _BLOCK_CATCH = "Catch";
  private static final String _BLOCK_FINALLY = "Finally";

  /**
   * Tags for the three variable visibility scope classes handled by getScopeKind and
   * createNewScope.
   */
  private static final String _SCOPE_LOCAL = "Local";
  private static final String _SCOPE_CATCH_BLOCK = "CatchBlock";
  private static final String _SCOPE_METHOD_PARAM = "MethodParam";


  public static final String SOURCE_LOC_ELEM_DELIM = "#";


  /**
   * Compares the full runtime class name for equality, not instanceof, so only the four listed
   * classes match and a subclass of any of them gets "UNKNOWN" plus a warning; for example an
   * ROTryBlock instance yields "Try". A null block throws NullPointerException from getClass,
   * which nothing here catches.
   */
  public static String getBlockKind( IExceptionBlock block ) {
    String sClassName = block.getClass().getName();
    String sId = _UNKNOWN;
    if( ROScopeBlock.class.getName().equals( sClassName ) ) {
      sId = _BLOCK_SCOPE;
    } else if( ROTryBlock.class.getName().equals( sClassName ) ) {
      sId = _BLOCK_TRY;
    } else if( ROCatchBlock.class.getName().equals( sClassName ) ) {
      sId = _BLOCK_CATCH;
    } else if( ROFinallyBlock.class.getName().equals( sClassName ) ) {
      sId = _BLOCK_FINALLY;
    } else {
      Logger.INSTANCE.warn( "Unknown block class: " + sClassName );
    }

    return sId;
  }

  /**
   * Only the "kind" field is consumed here, and the new block is default-constructed, so it
   * carries no other data from the reader. For example, kind "Finally" yields a fresh
   * ROFinallyBlock.
   */
  public static IExceptionBlock createNewBlock( ICfgReadProcessor reader ) {
    IExceptionBlock block = null;
    try {
      String sId = reader.readString( "kind" );
      // A switch on a String throws NullPointerException when readString returns null; the catch
      // below logs it and null is returned.
      switch( sId ) {
        case _BLOCK_SCOPE:
          block = new ROScopeBlock();
          break;
        case _BLOCK_TRY:
          block = new ROTryBlock();
          break;
        case _BLOCK_CATCH:
          block = new ROCatchBlock();
          break;
        case _BLOCK_FINALLY:
          block = new ROFinallyBlock();
          break;
        // Unmatched tags, including "UNKNOWN", leave the block null, so the caller gets null as
        // well as the warning.
        default:
          Logger.INSTANCE.warn( "Unknown block kind: " + sId );
          break;
      }
    } catch( Exception e ) {
      Logger.INSTANCE.error( e );
    }

    return block;
  }

  /**
   * Same exact-name matching as getBlockKind: ROLocalScope gives "Local", CatchBlockParameterScope
   * gives "CatchBlock", MethodParameterScope gives "MethodParam", and anything else gives
   * "UNKNOWN" with a warning.
   */
  public static String getScopeKind( VariableVisibilityScope scope ) {
    String sClassName = scope.getClass().getName();
    String sId = _UNKNOWN;
    if( ROLocalScope.class.getName().equals( sClassName ) ) {
      sId = _SCOPE_LOCAL;
    } else if( CatchBlockParameterScope.class.getName().equals( sClassName ) ) {
      sId = _SCOPE_CATCH_BLOCK;
    } else if( MethodParameterScope.class.getName().equals( sClassName ) ) {
      sId = _SCOPE_METHOD_PARAM;
    } else {
      Logger.INSTANCE.warn( "Unknown scope class: " + sClassName );
    }

    return sId;
  }

  /**
   * Reads only "kind" and returns a default-constructed scope, or null after a warning for an
   * unknown tag, or null after logging when reading fails or the tag is null.
   */
  public static VariableVisibilityScope createNewScope( ICfgReadProcessor reader ) {
    VariableVisibilityScope scope = null;
    try {
      String sId = reader.readString( "kind" );
      switch( sId ) {
        case _SCOPE_LOCAL:
          scope = new ROLocalScope();
          break;
        case _SCOPE_CATCH_BLOCK:
          scope = new CatchBlockParameterScope();
          break;
        case _SCOPE_METHOD_PARAM:
          scope = new MethodParameterScope();
          break;
        default:
          Logger.INSTANCE.warn( "Unknown scope kind: " + sId );
          break;
      }
    } catch( Exception e ) {
      Logger.INSTANCE.error( e );
    }

    return scope;
  }

  /**
   * Each check compares the exact full class name and returns at once, so at most one branch can
   * match and the order of the checks does not change the result; for example an ROJumpInFlow
   * instance yields "Jump". An element of any other class, including a subclass, falls through to
   * the warning.
   */
  public static String getCFEKind( IControlFlowElement element ) {
    String sClassName = element.getClass().getName();
    if( ROAssert.class.getName().equals( sClassName ) ) {
      return _ASSERT;
    }
    if( ROIfStatement.class.getName().equals( sClassName ) ) {
      return _IF;
    }
    if( ROSwitchStatement.class.getName().equals( sClassName ) ) {
      return _SWITCH;
    }
    if( ROReturnStatement.class.getName().equals( sClassName ) ) {
      return _RETURN;
    }
    if( RODefinition.class.getName().equals( sClassName ) ) {
      return _DEFINITION;
    }
    if( RODeallocation.class.getName().equals( sClassName ) ) {
      return _DEALLOCATION;
    }
    if( ROJumpInFlow.class.getName().equals( sClassName ) ) {
      return _JUMP;
    }
    if( ROMethodCall.class.getName().equals( sClassName ) ) {
      return _CALL;
    }
    if( RONoOp.class.getName().equals( sClassName ) ) {
      return _NOOP;
    }
    if( ROScopeStart.class.getName().equals( sClassName ) ) {
      return _SCOPE_START;
    }
    if( ROScopeEnd.class.getName().equals( sClassName ) ) {
      return _SCOPE_END;
    }
    if( ROAcquireLockElement.class.getName().equals( sClassName ) ) {
      return _LOCK_ACQUIRE;
    }
    if( ROReleaseLockElement.class.getName().equals( sClassName ) ) {
      return _LOCK_RELEASE;
    }
    if( ROUnprocessedCodeElement.class.getName().equals( sClassName ) ) {
      return _UNPROCESSED;
    }
    if( ROThrowStatement.class.getName().equals( sClassName ) ) {
      return _THROW;
    }

    Logger.INSTANCE.warn( "Unknown CFE class: " + sClassName );
    return _UNKNOWN;
  }

  /**
   * Uses constant.equals(sId) rather than a switch, so a null tag fails every test and reaches the
   * warning instead of throwing. The element is default-constructed and no further fields are read
   * here.
   */
  public static IControlFlowElement createNewCFE( ICfgReadProcessor reader ) {
    try {
      String sId = reader.readString( "kind" );
      if( _ASSERT.equals( sId ) ) {
        return new ROAssert();
      }
      if( _IF.equals( sId ) ) {
        return new ROIfStatement();
      }
      if( _SWITCH.equals( sId ) ) {
        return new ROSwitchStatement();
      }
      if( _RETURN.equals( sId ) ) {
        return new ROReturnStatement();
      }
      if( _DEFINITION.equals( sId ) ) {
        return new RODefinition();
      }
      if( _DEALLOCATION.equals( sId ) ) {
        return new RODeallocation();
      }
      if( _JUMP.equals( sId ) ) {
        return new ROJumpInFlow();
      }
      // Builds the control-flow form of a method call; the expression factory reads the same
      // "Call" text only when it is handed an expression stream.
      if( _CALL.equals( sId ) ) {
        return new ROMethodCall();
      }
      if( _NOOP.equals( sId ) ) {
        return new RONoOp();
      }
      if( _SCOPE_START.equals( sId ) ) {
        return new ROScopeStart();
      }
      if( _SCOPE_END.equals( sId ) ) {
        return new ROScopeEnd();
      }
      if( _LOCK_ACQUIRE.equals( sId ) ) {
        return new ROAcquireLockElement();
      }
      if( _LOCK_RELEASE.equals( sId ) ) {
        return new ROReleaseLockElement();
      }
      if( _UNPROCESSED.equals( sId ) ) {
        return new ROUnprocessedCodeElement();
      }
      if( _THROW.equals( sId ) ) {
        return new ROThrowStatement();
      }

      // Reached for any tag none of the tests matched, including null and "UNKNOWN"; control then
      // falls out of the try to the final return of null.
      Logger.INSTANCE.warn( "Unknown CFE kind: " + sId );
    } catch( Exception e ) {
      Logger.INSTANCE.error( e );
    }

    return null;
  }

  /**
   * Exact class-name matching again, one early return per known class. ROMethodCall is tagged
   * "Call" here, the same text getCFEKind gives it, because the one class serves as both an
   * element and an expression.
   */
  public static String getExprKind( IExpression expr ) {
    String sClassName = expr.getClass().getName();
    if( TypeOperatorExpression.class.getName().equals( sClassName ) ) {
      return _EXPR_TYPE_OPERATOR;
    }
    if( AllocationExpression.class.getName().equals( sClassName ) ) {
      return _EXPR_ALLOCATION;
    }
    if( ArrayInitExpression.class.getName().equals( sClassName ) ) {
      return _EXPR_ARRAY_INIT;
    }
    if( CastOperatorExpression.class.getName().equals( sClassName ) ) {
      return _EXPR_CAST;
    }
    if( ExtendingCastOperatorExpression.class.getName().equals( sClassName ) ) {
      return _EXPR_EXT_CAST;
    }
    if( InstanceofOperatorExpression.class.getName().equals( sClassName ) ) {
      return _EXPR_INSTANCEOF;
    }
    if( BinaryOperatorExpression.class.getName().equals( sClassName ) ) {
      return _EXPR_BINARY_OP;
    }
    if( UnaryOperatorExpression.class.getName().equals( sClassName ) ) {
      return _EXPR_UNARY_OP;
    }
    if( ROMethodCall.class.getName().equals( sClassName ) ) {
      return _EXPR_METHOD_CALL;
    }
    if( ArrayLengthAccess.class.getName().equals( sClassName ) ) {
      return _EXPR_ARRAY_LENGTH;
    }
    if( ArrayElementAccess.class.getName().equals( sClassName ) ) {
      return _EXPR_ARRAY_ELEM_ACCESS;
    }
    if( FieldAccess.class.getName().equals( sClassName ) ) {
      return _EXPR_FIELD_ACCESS;
    }
    if( PointerDeref.class.getName().equals( sClassName ) ) {
      return _EXPR_POINTER_DEREF;
    }
    if( NamedVariable.class.getName().equals( sClassName ) ) {
      return _EXPR_NAMED_VAR;
    }
    if( GlobalVariable.class.getName().equals( sClassName ) ) {
      return _EXPR_GLOBAL_VAR;
    }
    // Matched by its own exact name, so it gets its own tag and is never reported as "GlobalVar".
    if( StaticVariableInitializationGuard.class.getName().equals( sClassName ) ) {
      return _EXPR_STATIC_VAR_INIT_GUARD;
    }
    if( LocalVariable.class.getName().equals( sClassName ) ) {
      return _EXPR_LOCAL_VAR;
    }
    if( Parameter.class.getName().equals( sClassName ) ) {
      return _EXPR_PARAMETER;
    }
    if( TemporaryVariable.class.getName().equals( sClassName ) ) {
      return _EXPR_TEMP_VAR;
    }
    if( ThisReference.class.getName().equals( sClassName ) ) {
      return _EXPR_THIS_REF;
    }
    // VariableWrapper and the three value providers come from the building package but are tagged
    // through the same expression table.
    if( VariableWrapper.class.getName().equals( sClassName ) ) {
      return _EXPR_VAR_WRAPPER;
    }
    if( BooleanConstant.class.getName().equals( sClassName ) ) {
      return _EXPR_BOOL_CONST;
    }
    if( DecimalConstant.class.getName().equals( sClassName ) ) {
      return _EXPR_DECIMAL_CONST;
    }
    if( FixedPointConstant.class.getName().equals( sClassName ) ) {
      return _EXPR_FIXED_POINT_CONST;
    }
    if( IntegerConstant.class.getName().equals( sClassName ) ) {
      return _EXPR_INT_CONST;
    }
    if( CharConstant.class.getName().equals( sClassName ) ) {
      return _EXPR_CHAR_CONST;
    }
    if( StringConstant.class.getName().equals( sClassName ) ) {
      return _EXPR_STRING_CONST;
    }
    if( NullReference.class.getName().equals( sClassName ) ) {
      return _EXPR_NULL_REF;
    }
    if( UnknownTypedValue.class.getName().equals( sClassName ) ) {
      return _EXPR_UNKNOWN_TYPED_VALUE;
    }
    if( UnknownValue.class.getName().equals( sClassName ) ) {
      return _EXPR_UNKNOWN_VALUE;
    }
    if( DefaultValueProvider.class.getName().equals( sClassName ) ) {
      return _EXPR_DEFAULT_VALUE_PROVIDER;
    }
    if( UnknownValueProvider.class.getName().equals( sClassName ) ) {
      return _EXPR_UNKNOWN_VALUE_PROVIDER;
    }
    if( ArrayInitValueProvider.class.getName().equals( sClassName ) ) {
      return _EXPR_ARRAY_INIT_VALUE_PROVIDER;
    }

    Logger.INSTANCE.warn( "Unknown expression class: " + sClassName );
    return _UNKNOWN;
  }

  /**
   * Unlike the other factories, most branches pass the reader to the chosen class's constructor,
   * so the expression is built from the dump rather than left empty. Any exception from readString
   * or from a constructor is logged and null is returned; a null tag makes the switch throw and
   * ends the same way.
   */
  public static IExpression createNewExpression( ICfgReadProcessor reader ) {
    try {
      String sId = reader.readString( "kind" );
      switch( sId ) {
        case _EXPR_TYPE_OPERATOR:
          return new TypeOperatorExpression( reader );
        case _EXPR_ALLOCATION:
          return new AllocationExpression( reader );
        case _EXPR_ARRAY_INIT:
          return new ArrayInitExpression( reader );
        case _EXPR_CAST:
          return new CastOperatorExpression( reader );
        case _EXPR_EXT_CAST:
          return new ExtendingCastOperatorExpression( reader );
        case _EXPR_INSTANCEOF:
          return new InstanceofOperatorExpression( reader );
        case _EXPR_BINARY_OP:
          BinaryOperator bop = BinaryOperator.AND;
          InequalityOperator iop = InequalityOperator.GREATER_THAN;
          return new BinaryOperatorExpression( reader );
        case _EXPR_UNARY_OP:
          UnaryOperator uop = UnaryOperator.ADDRESS;
          return new UnaryOperatorExpression( reader );
          //ROMethodCall is CFE and expression
        case _EXPR_ARRAY_LENGTH:
          return new ArrayLengthAccess( reader );
        case _EXPR_ARRAY_ELEM_ACCESS:
          // Returns the result of ArrayElementAccess.get for the freshly read object rather than
          // the object itself, so the caller may receive a different instance.
          return ArrayElementAccess.get( new ArrayElementAccess( reader ) );
        case _EXPR_FIELD_ACCESS:
          return new FieldAccess( reader );
        case _EXPR_POINTER_DEREF:
          return new PointerDeref( reader );
        case _EXPR_NAMED_VAR:
          return new NamedVariable( reader );
        case _EXPR_GLOBAL_VAR:
          // Both global variables and static initialization guards are passed through
          // GlobalVariable.getGlobalVariable, and its result is what is returned.
          return GlobalVariable.getGlobalVariable( new GlobalVariable( reader ) );
        case _EXPR_STATIC_VAR_INIT_GUARD:
          return GlobalVariable.getGlobalVariable( new StaticVariableInitializationGuard( reader ) );
        case _EXPR_LOCAL_VAR:
          return new LocalVariable( reader );
        case _EXPR_PARAMETER:
          return new Parameter( reader );
        case _EXPR_TEMP_VAR:
          return new TemporaryVariable( reader );
        case _EXPR_THIS_REF:
          // Only the type of the read ThisReference is kept; the returned object comes from
          // ThisReference.get for that type, not from the reader.
          return ThisReference.get( new ThisReference( reader ).getType() );
        case _EXPR_VAR_WRAPPER:
          return new VariableWrapper( reader );
        case _EXPR_BOOL_CONST:
          // Boolean, decimal and integer constants are passed through their class's get method,
          // while fixed-point, char and string constants below are returned exactly as
          // constructed.
          return BooleanConstant.get( new BooleanConstant( reader ) );
        case _EXPR_DECIMAL_CONST:
          return DecimalConstant.get( new DecimalConstant( reader ) );
        case _EXPR_FIXED_POINT_CONST:
          return new FixedPointConstant( reader );
        case _EXPR_INT_CONST:
          return IntegerConstant.get( new IntegerConstant( reader ) );
        case _EXPR_CHAR_CONST:
          return new CharConstant( reader );
        case _EXPR_STRING_CONST:
          return new StringConstant( reader );
        case _EXPR_NULL_REF:
          // Returns the shared INSTANCE without reading any further fields from the reader.
          return NullReference.INSTANCE;
        case _EXPR_UNKNOWN_TYPED_VALUE:
          return new UnknownTypedValue( reader );
        case _EXPR_UNKNOWN_VALUE:
          // Built with no reader argument, so nothing beyond "kind" is consumed for this tag.
          return new UnknownValue();
        case _EXPR_DEFAULT_VALUE_PROVIDER:
          // The default value provider comes back as its shared INSTANCE, and the unknown value
          // provider comes from getInstance; neither reads from the reader.
          return DefaultValueProvider.INSTANCE;
        case _EXPR_UNKNOWN_VALUE_PROVIDER:
          return UnknownValueProvider.getInstance();
        case _EXPR_ARRAY_INIT_VALUE_PROVIDER:
          // The array init value provider is the only provider built from the reader.
          return new ArrayInitValueProvider( reader );
        // Unmatched tags, including "UNKNOWN", log a warning and break out of the switch to the
        // final return of null.
        default:
          Logger.INSTANCE.warn( "Unknown expression kind: " + sId );
          break;
      }
    } catch( Exception e ) {
      Logger.INSTANCE.error( e );
    }

    return null;
  }

}
