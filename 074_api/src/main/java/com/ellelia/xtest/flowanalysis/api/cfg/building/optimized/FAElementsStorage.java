/*
 * Converts CFG elements, variable scopes and exception blocks into read-only counterparts and
 * memoizes them by object identity. getCFE dispatches each element through a visitor that builds
 * the matching read-only class; elements it produces nothing for are returned unchanged and are
 * not cached. Exception blocks are looked up first in a map that add fills, and otherwise a
 * read-only block of the matching kind is built with this storage. Scopes are asked to optimize
 * themselves against this storage, and the result is memoized. The class comment restricts an
 * instance to one thread.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.IMultiDefinitionCfe;
import com.ellelia.xtest.common.collections.MultiMap;
import com.ellelia.xtest.flowanalysis.api.cfg.IAcquireLockElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IAssert;
import com.ellelia.xtest.flowanalysis.api.cfg.ICatchBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IDeallocation;
import com.ellelia.xtest.flowanalysis.api.cfg.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.IFinallyBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.IIfStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.IJumpInFlow;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCall;
import com.ellelia.xtest.flowanalysis.api.cfg.INoOp;
import com.ellelia.xtest.flowanalysis.api.cfg.IReleaseLockElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IReturnStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.IScopeBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.IScopeEnd;
import com.ellelia.xtest.flowanalysis.api.cfg.IScopeStart;
import com.ellelia.xtest.flowanalysis.api.cfg.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.api.cfg.ISwitchStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.IThrowStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.ITryBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.IUnprocessedCodeElement;
import com.ellelia.xtest.flowanalysis.api.cfg.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Default {@code IFAElementsStorage} implementation. Storage tries to optimize FA control flow
 * elements for:
 * <ol>
 * <li>Reducing memory usage</li>
 * <li>Protects underlying AST structure (creates new instances  for CFG model)</li>
 * </ol>
 * 
 * <b>Notes</b>
 * <li> This class not thread safe, so should be created in context of one thread</li>
 * <li> Recommended to use/store instance for creation of one control flow context</li>
 */
public class FAElementsStorage extends AbstractFAElementsStorage {

  /**
   * Original-to-target block pairs registered through add. Keys are compared by identity, not
   * equals.
   */
  private final Map<ICfg, ICfg> _blocks = new IdentityHashMap<>();
  
  private final Map<VariableVisibilityScope, VariableVisibilityScope> _scopes = new IdentityHashMap<>();
  
  /**
   * Identity keyed, so two distinct but equal elements each get their own read-only copy.
   */
  private final Map<IControlFlowElement, IControlFlowElement> _elements = new IdentityHashMap<>();
  /**
   * Kept separate from the element-array cache in the base class, so expression arrays and element
   * arrays are shared only among their own kind.
   */
  private final MultiMap<List<ISimpleExpression>, ISimpleExpression[]> _simpleExpressions = new MultiMap<>();

  /**{@inheritDoc}*/
  @Override
  public IControlFlowElement getCFE( final IControlFlowElement source ) {

    IControlFlowElement result = _elements.get( source );
    if( result != null ) {
      return result;
    }

    // The result is cached only when a read-only element was built. Otherwise the source itself is
    // returned, and the builder runs again on the next call.
    result = createROCFE( source );
    if( result != null ) {
      _elements.put( source, result );
      return result;
    }

    return source;
  }

  /**{@inheritDoc}*/
  @Override
  public ISimpleExpression[] getSimpleExpressions( final ISimpleExpression[] aSimpleExpressions  ) {

    // The elements are not converted; only arrays with equal contents are shared.
    return getCachedArray( _simpleExpressions, aSimpleExpressions );
  }
  
  /**{@inheritDoc}*/
  @Override
  public IExceptionBlock getExceptionBlock( final IExceptionBlock source ) {
    
    // Blocks registered through add are returned as their registered target. This method only
    // reads the map.
    final ICfg result = _blocks.get( source );
    if( result != null ) {
      return (IExceptionBlock)result;
    }

    // The kind checks run in order scope, try, finally, catch, so a block matching several kinds
    // gets the first one.
    if( source instanceof IScopeBlock ) {
      return new ROScopeBlock( this, (IScopeBlock)source );
    }
    if( source instanceof ITryBlock ) {
      return new ROTryBlock( this, (ITryBlock)source );
    }
    if( source instanceof IFinallyBlock ) {
      return new ROFinallyBlock( this, (IFinallyBlock)source );
    }
    if( source instanceof ICatchBlock ) {
      return new ROCatchBlock( this, (ICatchBlock)source );
    }

    // An unrecognized block kind is logged as a warning and returned as it is.
    Logger.INSTANCE.warn( "Unexpected exception block type: " + source.getClass() );
    return source;
  }
  
  /**{@inheritDoc}*/
  @Override
  public VariableVisibilityScope getOptimizedScope( final VariableVisibilityScope scope ) {

    if( scope == null ) {
      return null;
    }

    // A null scope gives null. Otherwise the scope builds its optimized form once per instance,
    // and later calls return that same object.
    VariableVisibilityScope result = _scopes.get( scope );
    if( result == null ) {
      result = scope.getOptimizedScope( this );
      
      _scopes.put( scope, result);
    }
    
    return result;
  }

  /**
   * Registers a replacement block, which getExceptionBlock then returns for that exact source
   * instance.
   */
  public void add( final ICfg source, final ICfg target ) {

    _blocks.put( source, target );
  }

  private static ROControlFlowElement createROCFE( final IControlFlowElement source ) {

    // Uses a fresh builder per call. It yields null when the element's accept calls none of the
    // builder's visit methods.
    final ROCfeBuilder builder = new ROCfeBuilder();
    source.accept( builder );

    return builder.getResult();
  }

  /**
   * Maps each element kind to its read-only class, built from the visited element. Each visit
   * overwrites the result, so the last call wins.
   */
  private static class ROCfeBuilder implements ICfgElementVisitor {

    private ROControlFlowElement _result = null;

    public ROControlFlowElement getResult() {

      return _result;
    }

    @Override
    public void visit( IMethodCall methodCall ) {

      _result = new ROMethodCall( methodCall );
    }

    @Override
    public void visit( ISwitchStatement switchStatement ) {

      _result = new ROSwitchStatement( switchStatement );
    }

    @Override
    public void visit( IIfStatement ifStatement ) {

      _result = new ROIfStatement( ifStatement );
    }

    @Override
    public void visit( IAssert assertElement ) {

      _result = new ROAssert( assertElement );
    }

    @Override
    public void visit( IScopeStart scopeStart ) {

      _result = new ROScopeStart( scopeStart );
    }

    @Override
    public void visit( IScopeEnd scopeEnd ) {

      _result = new ROScopeEnd( scopeEnd );
    }

    @Override
    public void visit( IAcquireLockElement acquireLockElement ) {

      _result = new ROAcquireLockElement( acquireLockElement );
    }

    @Override
    public void visit( IReleaseLockElement releaseLockElement ) {

      _result = new ROReleaseLockElement( releaseLockElement );
    }

    @Override
    public void visit( IThrowStatement throwStatement ) {

      _result = new ROThrowStatement( throwStatement );
    }

    @Override
    public void visit( IReturnStatement returnStatement ) {

      _result = new ROReturnStatement( returnStatement );
    }

    @Override
    public void visit( ISimpleAssignment definition ) {

      _result = new RODefinition( definition );
    }

    @Override
    public void visit( IMultiDefinitionCfe definition ) {

      _result = new ROMultiDefinition( definition );
    }

    @Override
    public void visit( IJumpInFlow jumpInFlow ) {

      _result = new ROJumpInFlow( jumpInFlow );
    }

    @Override
    public void visit( INoOp noOp ) {

      _result = new RONoOp( noOp );
    }

    @Override
    public void visit( IDeallocation deallocation ) {

      _result = new RODeallocation( deallocation );
    }

    @Override
    public void visit( IUnprocessedCodeElement unprocessedCodeElement ) {

      _result = new ROUnprocessedCodeElement( unprocessedCodeElement );
    }
  }

}
