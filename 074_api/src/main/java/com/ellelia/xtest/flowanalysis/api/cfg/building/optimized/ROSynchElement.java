/*
 * Base for read-only synchronization elements that carry a lock expression. The copying
 * constructor unwraps the source's locked expression and keeps the source's original locked
 * expression unchanged. Only the lock is written under "lock" and read back, so on a loaded
 * element the original locked expression stays null. The element's id is the lock expression's id.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.ISynchElement;
import com.ellelia.xtest.flowanalysis.api.cfg.building.VariableWrapper;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.USimpleExpression;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Internal base class for all read-only Synch CFE implementations.
 */
abstract class ROSynchElement extends ROSimpleFlowElement implements ISynchElement {

  private static final long serialVersionUID = 1;
  
  private ISimpleExpression _locked = null;
  /**
   * Neither written by processControlFlowElement nor read back, so it is set only by the copying
   * constructor.
   */
  private ISimpleExpression _originalLockedExpression = null;
  
  private static final String _LOCK = "lock"; //$NON-NLS-1$
  
  protected ROSynchElement(){}
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void readControlFlowElement( ICfgReadProcessor reader ) {
    super.readControlFlowElement( reader );
    
    // The cast expects the expression stored under this key to be a simple expression.
    _locked = ( ISimpleExpression )reader.readExpression( _LOCK );
  }

  ROSynchElement( ISynchElement source ) {
    // The lock is kept in its own field, not among the accessed values, so the list passed up is
    // empty.
    super( source, USimpleExpression.EMPTY );
    
    _locked = VariableWrapper.unwrap( source.getLocked() );
    _originalLockedExpression = source.getOriginalLockedExpression();
  }
  
  /**
   * {@inheritDoc}
   */
  public final ISimpleExpression getLocked() {
    return _locked;
  }

  /**
   * {@inheritDoc}
   */
  public int getId() {
    // Requires _locked to have been set by the copying constructor or by reading.
    return _locked.getId();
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
  public IModelGeneralType[] getThrownTypes() {
    return IModelGeneralType.EMPTY;
  }
  
  /**
   * {@inheritDoc}
   */
  public void processControlFlowElement( ICfgProcessor writer ) {
    super.processControlFlowElement( writer );
    
    writer.processExpr( _locked, _LOCK );
  }
  
  /**
   * {@inheritDoc}
   */
  public ISimpleExpression getOriginalLockedExpression() {
    return _originalLockedExpression;
  }
}
