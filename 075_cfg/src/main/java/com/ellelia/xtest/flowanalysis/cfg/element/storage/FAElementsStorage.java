/*
 * Concrete storage that maps original flow elements to read-only copies by identity. The RO class
 * for each element is chosen by a visitor on the element's type. It also keeps optimized variable
 * scopes per original scope and exception blocks registered through add. Arrays of simple
 * expressions are deduplicated by content. Each lookup returns the cached replacement when there
 * is one. Element types the visitor does not handle come back unchanged.
 */
package com.ellelia.xtest.flowanalysis.cfg.element.storage;

import com.ellelia.xtest.common.collections.MultiMap;
import com.ellelia.xtest.flowanalysis.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IAcquireLockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IAssert;
import com.ellelia.xtest.flowanalysis.cfg.element.ICatchBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDeallocation;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IFinallyBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IJumpInFlow;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.INoOp;
import com.ellelia.xtest.flowanalysis.cfg.element.IReleaseLockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.element.ISwitchStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IThrowStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.ITryBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IUnprocessedCodeElement;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROAcquireLockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROAssert;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROCatchBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.RODeallocation;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.RODefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROFinallyBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROJumpInFlow;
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
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.common.Logger;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class FAElementsStorage extends AbstractFAElementsStorage {
  /**
   * Filled only through add; getExceptionBlock reads it but never stores the blocks it creates.
   */
  private final Map<ICfg, ICfg> _blocks = new IdentityHashMap<ICfg, ICfg>();
  private final Map<VariableVisibilityScope, VariableVisibilityScope> _scopes = new IdentityHashMap<VariableVisibilityScope, VariableVisibilityScope>();
  /**
   * Original element to RO copy, by identity; this is separate from the superclass's array cache
   * of the same name.
   */
  private final Map<IControlFlowElement, IControlFlowElement> _elements = new IdentityHashMap<IControlFlowElement, IControlFlowElement>();

  private final MultiMap<List<ISimpleExpression>, ISimpleExpression[]> _simpleExpressions = new MultiMap<List<ISimpleExpression>, ISimpleExpression[]>();

  @Override
  public IControlFlowElement getCFE( IControlFlowElement element ) {
    IControlFlowElement result = _elements.get( element );
    if( result != null ) {
      return result;
    }
    // For a type the builder does not handle, the result is null. The original is then returned
    // and nothing is cached, so later calls run the visitor again.
    result = createROCFE( element );
    if( result != null ) {
      _elements.put( element, result );
      return result;
    }
    return element;
  }

  public ISimpleExpression[] getSimpleExpressions( ISimpleExpression[] expressions ) {
    // Unlike getElements, entries are not mapped and empty arrays are not special-cased; only
    // equal contents are shared.
    return getCachedArray( _simpleExpressions, expressions );
  }

  public IExceptionBlock getExceptionBlock( IExceptionBlock block ) {
    // A registered target is returned as is, and the cast assumes it is an exception block.
    ICfg result = _blocks.get( block );
    if( result != null )
     {
      return (IExceptionBlock)result;
    }
    // Checks run in this order and the first match wins. A block that is not registered gets a new
    // RO copy on every call.
    if( block instanceof IScopeBlock ) {
      return new ROScopeBlock( this, (IScopeBlock)block );
    }
    if( block instanceof ITryBlock ) {
      return new ROTryBlock( this, (ITryBlock)block );
    }
    if( block instanceof IFinallyBlock ) {
      return new ROFinallyBlock( this, (IFinallyBlock)block );
    }
    if( block instanceof ICatchBlock ) {
      return new ROCatchBlock( this, (ICatchBlock)block );
    }
    // An unknown block type is logged and returned unchanged.
    Logger.INSTANCE.warn( "Unexpected exception block type: " + block.getClass() );
    return block;

  }

  public VariableVisibilityScope getOptimizedScope( VariableVisibilityScope scope ) {
    // Null passes through. Otherwise the scope's own getOptimizedScope runs once per original
    // scope, and this storage is passed to it.
    if( scope == null ) {
      return null;
    }
    VariableVisibilityScope result = _scopes.get( scope );
    if( result == null ) {
      result = scope.getOptimizedScope( this );
      _scopes.put( scope, result );
    }
    return result;
  }

  /**
   * Registers target as the replacement that getExceptionBlock returns for source.
   */
  public void add( ICfg source, ICfg target ) {
    _blocks.put( source, target );
  }

  /**
   * A new builder is used per element; if the element's accept calls none of the visit methods
   * below, the result is null.
   */
  private static ROControlFlowElement createROCFE( IControlFlowElement source ) {
    ROCfeBuilder builder = new ROCfeBuilder();
    source.accept( builder );
    return builder.getResult();
  }

  private static class ROCfeBuilder implements ICfgElementVisitor {
    private ROControlFlowElement _result = null;

    public ROControlFlowElement getResult() {
      return _result;
    }

    public void visit( IMethodCall methodCall ) {
      _result = new ROMethodCall( methodCall );
    }

    public void visit( ISwitchStatement switchStatement ) {
      _result = new ROSwitchStatement( switchStatement );
    }

    public void visit( IIfStatement ifStatement ) {
      _result = new ROIfStatement( ifStatement );
    }

    public void visit( IAssert assertElement ) {
      _result = new ROAssert( assertElement );
    }

    public void visit( IScopeStart scopeStart ) {
      _result = new ROScopeStart( scopeStart );
    }

    public void visit( IScopeEnd scopeEnd ) {
      _result = new ROScopeEnd( scopeEnd );
    }

    public void visit( IAcquireLockElement acquireLockElement ) {
      _result = new ROAcquireLockElement( acquireLockElement );
    }

    public void visit( IReleaseLockElement releaseLockElement ) {
      _result = new ROReleaseLockElement( releaseLockElement );
    }

    public void visit( IThrowStatement throwStatement ) {
      _result = new ROThrowStatement( throwStatement );
    }

    public void visit( IReturnStatement returnStatement ) {
      _result = new ROReturnStatement( returnStatement );
    }

    /**
     * A simple assignment is copied as an RODefinition.
     */
    public void visit( ISimpleAssignment definition ) {
      _result = new RODefinition( definition );
    }

    public void visit( IJumpInFlow jumpInFlow ) {
      _result = new ROJumpInFlow( jumpInFlow );
    }

    public void visit( INoOp noOp ) {
      _result = new RONoOp( noOp );
    }

    public void visit( IDeallocation deallocation ) {
      _result = new RODeallocation( deallocation );
    }

    /**
     * Unprocessed code gets an ROUnprocessedCodeElement, built from the element's description and
     * kind.
     */
    public void visit( IUnprocessedCodeElement unprocessedCodeElement ) {
      _result = new ROUnprocessedCodeElement( unprocessedCodeElement );
    }

  }
}
