/*
 * Holds the visibility scope shared by read-only scope start and scope end elements. The scope is
 * set in one of two ways: the copying constructor takes it from a source boundary, or
 * readControlFlowElement loads it. initialize then swaps it for the storage's optimized scope
 * before the superclass initialization runs. processControlFlowElement writes the scope under the
 * "scope" key after the superclass fields, and the reader loads it back under the same key after
 * them. A boundary accesses no values, reports no thrown types and acts as its own CFG element.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IScopeBoundary;
import com.ellelia.xtest.flowanalysis.api.cfg.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.USimpleExpression;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Internal base class for all read-only Scope Start and Scope End CFE implementations.
 */
abstract class ROScopeBoundary extends ROSimpleFlowElement implements IScopeBoundary {
  
  private static final long serialVersionUID = -6409436952551659396L;

  /**
   * Scope this boundary opens or closes; null until a constructor or the reader sets it.
   */
  private VariableVisibilityScope _scope = null;
  
  private static final String _SCOPE = "scope"; //$NON-NLS-1$
  
  protected ROScopeBoundary(){}
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void readControlFlowElement( ICfgReadProcessor reader ) {
    super.readControlFlowElement( reader );
    
    // Read after the superclass fields, matching the order in which processControlFlowElement
    // writes them.
    _scope = reader.readScope( _SCOPE );
  }

  ROScopeBoundary( IScopeBoundary source ) {
    // A boundary accesses no values, so an empty simple-expression list is passed up.
    super( source, USimpleExpression.EMPTY );
    
    _scope = source.getScope();
  }
  
  /**
   * {@inheritDoc}
   */
  public final VariableVisibilityScope getScope() {
    return _scope;
  }

  /**
   * {@inheritDoc}
   */
  public final IControlFlowElement getCfgElement() {
    return this;
  }
  
  /**
   * {@inheritDoc}
   */
  public void initialize( IFAElementsStorage storage, IControlFlowElement source ) {
    // Replaces the scope copied from the source with the storage's optimized counterpart, then
    // lets the superclass initialize the rest.
    _scope = storage.getOptimizedScope( _scope );
    super.initialize( storage, source );
  }
  
  /**
   * {@inheritDoc}
   */
  public IModelGeneralType[] getThrownTypes() {
    return IModelGeneralType.EMPTY;
  }

  /**
   * {@inheritDoc}
   */
  public void processControlFlowElement( ICfgProcessor writer ) {
    super.processControlFlowElement( writer );
    
    writer.processScope( _scope, _SCOPE );
  }
}
