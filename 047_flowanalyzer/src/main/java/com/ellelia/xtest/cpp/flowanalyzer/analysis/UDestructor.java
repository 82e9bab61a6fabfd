package com.ellelia.xtest.cpp.flowanalyzer.analysis;

import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppModelFileFactory;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgDynamicInit;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgObjectLifetime;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgRoutine;
import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.building.CfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCall.ComponentsBundle;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Appends the destructor calls of the objects whose lifetime ends: the variables of a block at
 * its end, the temporaries of a full expression after it.
 */
public final class UDestructor {

  private UDestructor() {}

  /**
   * Appends a destructor call for each object of the lifetime that has a destructor, in the
   * order of the destruction list (the reverse of the construction order).
   */
  public static void parseLifetimeObjectsDestructionsIfNeeded( ICfgBuildingContext ctx, IRWCfg subCfg,
                                                               IEdgObjectLifetime lifetime ) {
    // A null lifetime appends nothing.
    if( lifetime == null ) {
      return;
    }
    // At most 65536 entries of the destruction list are walked.
    int guard = 0;
    for( IEdgDynamicInit destruction = lifetime.getDestructions(); destruction != null && guard++ < 65536;
         destruction = destruction.getNext_in_destruction_list() ) {
      IEdgRoutine destructor = destruction.getDestructor();
      // Objects without a destructor are skipped, and so are those whose object cannot be resolved
      // below.
      if( destructor == null ) {
        continue;
      }
      ILValue object = getObject( ctx, destruction );
      if( object != null ) {
        callDestructor( ctx, object, destructor, subCfg, null );
      }
    }
  }

  private static ILValue getObject( ICfgBuildingContext ctx, IEdgDynamicInit destruction ) {
    if( destruction.getVariable() != null ) {
      return ctx.getVariable( destruction.getVariable() );
    }
    // A temporary is looked up under its own entry first, and under its master entry only if that
    // finds nothing.
    ILValue temporary = ctx.getTemporary( destruction );
    if( temporary == null && destruction.getMaster_entry() != null ) {
      temporary = ctx.getTemporary( destruction.getMaster_entry() );
    }
    return temporary;
  }

  /**
   * Destroys the temporaries of the expression of a return statement, after the return value is
   * set.
   */
  public static void parseReturnTemporary( ICfgBuildingContext ctx, IEdgDynamicInit dynamicInit, IRWCfg subCfg ) {
    if( dynamicInit != null ) {
      parseLifetimeObjectsDestructionsIfNeeded( ctx, subCfg, dynamicInit.getInit_expr_lifetime() );
    }
  }

  /**
   * Appends the (compiler generated) call of the destructor on the address of the object.
   */
  public static void callDestructor( ICfgBuildingContext ctx, ILValue object, IEdgRoutine destructor, IRWCfg subCfg,
                                     SourceLocation location ) {
    CfgBuilder builder = ctx.getBuilder();
    IModelMethod method = CppModelFileFactory.getMethod( destructor, ctx.getParseContext() );
    // The compiler-generated flag marks every element appended while it is set. The finally block
    // clears it even if building the call throws, so later elements are not marked.
    builder.setFlagsToBeAppended( UCfeFlags.COMPILER_GENERATED );
    try {
      ITyped target = ExpressionParser.addressOf( ctx, object, null, subCfg, location );
      // The destructor is recorded as called before its call element is appended.
      ctx.methodCalled( method );
      // The call passes the object's address as the target and no arguments.
      subCfg.append( builder.createMethodCall( location, new ComponentsBundle( method, target, new ISimpleExpression[0], null ),
                                               false ) );
    } finally {
      builder.clearFlagsToBeAppended( UCfeFlags.COMPILER_GENERATED );
    }
  }
}
