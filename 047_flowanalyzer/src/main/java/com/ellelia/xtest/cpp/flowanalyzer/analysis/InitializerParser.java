package com.ellelia.xtest.cpp.flowanalyzer.analysis;

import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgConstant;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgDynamicInit;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgInitializer;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgVariable;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.an_initializer_kind_tag;
import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;

/**
 * Parses the initializer of a variable declaration.
 */
public final class InitializerParser {

  private InitializerParser() {}

  /**
   * Appends the initialization of the variable: a constant (static initialization) or a dynamic
   * initialization. A variable declared without initializer needs no element.
   *
   * @return false when the initializer the kind asks for is not in the record (the initializer of
   *         a static local variable is kept with its scope), true otherwise
   */
  public static boolean parse( ICfgBuildingContext ctx, IEdgVariable variable, int initKind, IEdgInitializer initializer,
                               IRWCfg subCfg )
  {
    // The location is computed before the kind is checked, so a failure in either branch below can
    // be reported at the initializer range.
    SourceLocation location = ctx.getRangeFactory().getSourceLocation( variable.getInitializer_range() );
    if( initKind == an_initializer_kind_tag.initk_none.swigValue() ) {
      return true;
    }
    // Any throwable raised while parsing the initializer becomes an unprocessed-code element at
    // that range. The declaration then still counts as handled and true is returned.
    try {
      if( initKind == an_initializer_kind_tag.initk_static.swigValue() ) {
        IEdgConstant constant = initializer == null ? null : initializer.getConstant();
        // A static initialization without a constant record returns false, so the caller looks for
        // the initializer elsewhere.
        if( constant == null ) {
          return false;
        }
        ILValue target = ctx.getVariable( variable );
        ConstantParser.parseInto( ctx, target, constant, subCfg, location );
        return true;
      }
      if( initKind == an_initializer_kind_tag.initk_dynamic.swigValue() ) {
        IEdgDynamicInit dynamicInit = initializer == null ? null : initializer.getDynamic();
        if( dynamicInit == null ) {
          return false;
        }
        // No target lvalue is passed; the variable itself is handed over instead.
        DynamicInitParser.parse( ctx, null, variable, dynamicInit, subCfg, location );
        return true;
      }
    } catch( Throwable e ) {
      GraphProducer.createUnprocessedCodeElement( ctx, location, e, subCfg );
      return true;
    }
    // Any other initializer kind is reported as not found in the record.
    return false;
  }
}
