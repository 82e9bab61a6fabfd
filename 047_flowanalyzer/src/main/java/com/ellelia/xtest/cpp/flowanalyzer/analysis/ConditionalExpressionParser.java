package com.ellelia.xtest.cpp.flowanalyzer.analysis;

import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgExprNode;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgExprNodeVariantObjectLifeTime;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgObjectLifetime;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.an_expr_node_kind_tag;
import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.RWCfg;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.GraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;
import com.ellelia.xtest.language.api.LanguageModelException;

/**
 * Parses the condition of an if statement, a loop or a conditional expression: the elements
 * computing the condition go to a graph of their own and the control value is the simple value
 * the branch tests. The temporaries of the condition live until the branch is made; their
 * destruction is appended when the graph of the statement is finished.
 */
public class ConditionalExpressionParser {

  private final ICfgBuildingContext _ctx;
  private final IRWCfg _subCfg;
  private final ISimpleExpression _controlValue;
  private final IEdgObjectLifetime _lifetime;

  public ConditionalExpressionParser( ICfgBuildingContext ctx, IEdgExprNode expr )
    throws GraphCreationException, LanguageModelException
  {
    _ctx = ctx;
    // The elements computing the condition go into this separate graph, made with the builder of
    // the context.
    _subCfg = new RWCfg( ctx.getBuilder() );
    IEdgExprNode condition = expr;
    IEdgObjectLifetime lifetime = null;
    // An object lifetime node wraps the real condition. It is unwrapped so the condition itself is
    // parsed, and the lifetime is kept for finilizeSubCfg.
    if( expr != null && expr.getKind() == an_expr_node_kind_tag.enk_object_lifetime.swigValue() ) {
      IEdgExprNodeVariantObjectLifeTime variant = expr.getObject_lifetime();
      // With no variant, the wrapper itself is parsed and the lifetime stays null.
      if( variant != null ) {
        condition = variant.getExpr();
        lifetime = variant.getPtr();
      }
    }
    _lifetime = lifetime;
    ITyped value = ExpressionParser.parse( ctx, condition, _subCfg );
    // When parsing gives no value, the condition gets an unknown value of its type, so
    // getControlValue is never null.
    _controlValue = value != null ? value : new UnknownTypedValue( ExpressionParser.getType( ctx, condition ) );
  }

  public ISimpleExpression getControlValue() {
    return _controlValue;
  }

  public IRWCfg getSubCfg() {
    return _subCfg;
  }

  /**
   * Appends the destruction of the temporaries of the condition to the graph of the statement.
   */
  public void finilizeSubCfg( IRWCfg subCfg ) {
    UDestructor.parseLifetimeObjectsDestructionsIfNeeded( _ctx, subCfg, _lifetime );
  }
}
