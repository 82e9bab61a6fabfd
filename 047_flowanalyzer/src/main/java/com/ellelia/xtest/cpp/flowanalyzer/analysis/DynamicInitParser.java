package com.ellelia.xtest.cpp.flowanalyzer.analysis;

import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppLanguage;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppModelFileFactory;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgDynamicInit;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgDynamicInitVariantConstructor;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgVariable;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.a_dynamic_init_kind_tag;
import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.building.CfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCall.ComponentsBundle;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.GraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.DefaultValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.LanguageModelException;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the dynamic initializations of the IL dump: an object initialized by an expression, a
 * constructor call, zeros, a constant or an aggregate of non constant values.
 */
public final class DynamicInitParser {

  private DynamicInitParser() {}

  public static ITyped parse( ICfgBuildingContext ctx, ILValue lValue, IEdgVariable variable, IEdgDynamicInit dynamicInit,
                              IRWCfg subCfg, SourceLocation sourceLocation )
    throws GraphCreationException, LanguageModelException
  {
    return parse( ctx, lValue, variable, dynamicInit, subCfg, sourceLocation, false );
  }

  /**
   * Initializes the object; without an object given, the variable (or the variable the
   * initialization names) is initialized.
   *
   * @param bReturnValue the object is the value a function returns: the temporaries of the
   *          initializing expression are destroyed after the return
   * @return the initialized object
   */
  public static ITyped parse( ICfgBuildingContext ctx, ILValue lValue, IEdgVariable variable, IEdgDynamicInit dynamicInit,
                              IRWCfg subCfg, SourceLocation sourceLocation, boolean bReturnValue )
    throws GraphCreationException, LanguageModelException
  {
    CfgBuilder builder = ctx.getBuilder();
    // The object is found in this order: the given object, the given variable, the variable of the
    // initialization. Otherwise a temporary int is used, so the initializing code is still parsed.
    if( lValue == null ) {
      if( variable == null ) {
        variable = dynamicInit.getVariable();
      }
      if( variable != null ) {
        lValue = ctx.getVariable( variable );
      } else {
        lValue = builder.createTemporaryVariable( CppLanguage.INT_TYPE );
      }
    }
    IModelGeneralType type = lValue.getType();
    int kind = dynamicInit.getKind();
    // Kinds outside the enumeration (negative, or dik_last and above) are treated as dik_none and
    // define nothing.
    a_dynamic_init_kind_tag initKind = kind >= 0 && kind < a_dynamic_init_kind_tag.dik_last.swigValue()
                                       ? a_dynamic_init_kind_tag.swigToEnum( kind ) : a_dynamic_init_kind_tag.dik_none;
    switch( initKind ) {
      case dik_zero:
        parseZero( builder, lValue, type, subCfg, sourceLocation );
        break;
      case dik_constant:
      case dik_nonconstant_aggregate:
        // Without a constant, nothing is defined.
        if( dynamicInit.getConstant() != null ) {
          ConstantParser.parseInto( ctx, lValue, dynamicInit.getConstant(), subCfg, sourceLocation );
        }
        break;
      case dik_expression:
      case dik_bitwise_copy: {
        ITyped value = ExpressionParser.parse( ctx, dynamicInit.getExpression(), subCfg );
        // An expression that gives no value leaves the object unknown. Otherwise the value is
        // bound to the object's type first.
        subCfg.append( builder.createDefinition( lValue,
                                                 value == null ? new UnknownTypedValue( type )
                                                               : ExpressionParser.bind( ctx, type, value, subCfg, sourceLocation ),
                                                 true, false, sourceLocation ) );
        break;
      }
      case dik_constructor:
      case dik_class_result_via_ctor:
        parseConstructor( ctx, lValue, dynamicInit.getConstructor(), subCfg, sourceLocation );
        break;
      case dik_lambda:
        // A lambda's closure object gets an unknown value of its type.
        subCfg.append( builder.createDefinition( lValue, new UnknownTypedValue( type ), true, false, sourceLocation ) );
        break;
      case dik_none:
      default:
        break;
    }
    // A returned object keeps its temporaries alive; they are destroyed after the return, not
    // here.
    if( !bReturnValue ) {
      UDestructor.parseLifetimeObjectsDestructionsIfNeeded( ctx, subCfg, dynamicInit.getInit_expr_lifetime() );
    }
    // The result is the created temporary when no object or variable was named.
    return lValue;
  }

  private static void parseZero( CfgBuilder builder, ILValue lValue, IModelGeneralType type, IRWCfg subCfg,
                                 SourceLocation location ) {
    IModelGeneralType stripped = UModelGeneralType.stripTypedefsVolatileConstAndAtomic( type );
    // A type that cannot be resolved is left without a definition.
    if( stripped == null ) {
      return;
    }
    if( stripped.isArray() ) {
      // Every element of an array, in all dimensions, gets its default value. The lengths are
      // computed with int as their type.
      subCfg.append( builder.createDefinition( lValue,
                                               new ArrayInitExpression( type,
                                                                        ArrayInitExpression.getDimensionLengths( CppLanguage.INT_TYPE, stripped ),
                                                                        false, DefaultValueProvider.INSTANCE ),
                                               true, false, location ) );
    } else if( stripped.isPrimitive() || UModelGeneralType.isPointerOrByRef( stripped ) ) {
      // A bool gets false; other primitives, pointers and references get zero.
      subCfg.append( builder.createDefinition( lValue,
                                               UModelGeneralType.isBoolean( stripped ) ? UConstant.getLogicalConstant( type, false )
                                                                                       : UConstant.getZero( type ),
                                               true, false, location ) );
    } else {
      // Classes and other types are initialized by the default value provider.
      subCfg.append( builder.createDefinition( lValue, DefaultValueProvider.INSTANCE, true, false, location ) );
    }
  }

  /**
   * A constructor is called on the address of the object.
   */
  private static void parseConstructor( ICfgBuildingContext ctx, ILValue lValue, IEdgDynamicInitVariantConstructor constructor,
                                        IRWCfg subCfg, SourceLocation location )
    throws GraphCreationException, LanguageModelException
  {
    CfgBuilder builder = ctx.getBuilder();
    // With an unknown constructor, the object gets an unknown value and no call is made.
    if( constructor == null || constructor.getPtr() == null ) {
      subCfg.append( builder.createDefinition( lValue, new UnknownTypedValue( lValue.getType() ), true, false, location ) );
      return;
    }
    IModelMethod method = CppModelFileFactory.getMethod( constructor.getPtr(), ctx.getParseContext() );
    List<ISimpleExpression> parameters = new ArrayList<ISimpleExpression>();
    // The arguments are parsed into the graph before the call, so their evaluation comes first.
    GraphProducer.addParameters( parameters, method, constructor.getArgs(), ctx, subCfg );
    // The constructor runs on the address of the object, which becomes the target of the call.
    ITyped target = ExpressionParser.addressOf( ctx, lValue, null, subCfg, location );
    ctx.methodCalled( method );
    subCfg.append( builder.createMethodCall( location,
                                             new ComponentsBundle( method, target,
                                                                   parameters.toArray( new ISimpleExpression[parameters.size()] ),
                                                                   null ),
                                             true ) );
  }
}
