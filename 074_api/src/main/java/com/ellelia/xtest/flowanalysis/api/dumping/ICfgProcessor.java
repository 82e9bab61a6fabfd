/*
 * Visitor-style callback for handing a control-flow graph's stored data to a processor. Each
 * method receives one value together with the name it is stored under, with a separate method for
 * each kind of value and for single values versus arrays. Elements can be passed either whole
 * (processCfe) or as an id (processCfeId).
 */
package com.ellelia.xtest.flowanalysis.api.dumping;

import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.LoopDescriptor;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.SwitchCase;
import com.ellelia.xtest.flowanalysis.api.cfg.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IExpression;
import com.ellelia.xtest.language.api.IModelAtom;
import com.ellelia.xtest.language.api.models.IModelId;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

public interface ICfgProcessor {

  void processBlock( IExceptionBlock block, String name );

  void processBlockArray( IExceptionBlock[] blocks, String name );

  void processCfeArray( IControlFlowElement[] cfes, String name );

  void processCfe( IControlFlowElement cfe, String name );

  /**
   * Takes the same type as processCfe but is a distinct callback, so an implementation can tell a
   * reference to an element apart from the element itself.
   */
  void processCfeId( IControlFlowElement cfe, String name );

  void processCfeIdArray( IControlFlowElement[] cfes, String name );

  void processSwitchCaseArray( SwitchCase[] cases, String name );

  /**
   * The only callback without a name argument.
   */
  void processSwitchCase( SwitchCase _case );
  
  void processExprArray( IExpression[] exprs, String name );

  void processExpr( IExpression expr, String name );

  void processSourceLocation( SourceLocation location, String name );

  void processScope( VariableVisibilityScope scope, String name );

  void processModelIdArray( IModelId<? extends IModelAtom>[] ids, String name );

  void processModelId( IModelId<? extends IModelAtom> id, String name );

  /**
   * Keys are Integer; values may be any IExpression subtype.
   */
  void processIntExprMap( Map<Integer, ? extends IExpression> exprMap, String name );

  void processBigDecimal( BigDecimal value, String name );

  void processBigInteger( BigInteger value, String name );

  void processBoolean( boolean value, String name );

  void processInt( int value, String name );

  void processLong( long value, String name );

  void processIntArray( int[] value, String name );

  void processString( String value, String name );
  
  void processLoopDescriptor( LoopDescriptor loop, String name );

}
