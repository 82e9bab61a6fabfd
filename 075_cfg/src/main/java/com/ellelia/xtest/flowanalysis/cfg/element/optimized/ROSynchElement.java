/*
 * Shared base for read-only synchronization elements, which keep the lock expression in a field of
 * their own and pass an empty main accessed-value list to the simple-flow base. The constructor
 * stores the source's lock after unwrapping it and keeps the source's original locked expression
 * unchanged. The lock is written and read under the "lock" key after the base data. These elements
 * throw nothing and report themselves as their CFG element.
 */
package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.dumper.VariableWrapper;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISynchElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.USimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

abstract class ROSynchElement extends ROSimpleFlowElement implements ISynchElement {

  private static final long serialVersionUID = 1L;

  private ISimpleExpression _locked = null;
  private ISimpleExpression _originalLockedExpression = null;

  /**
   * Default constructor used for serialization mechanism.
   */
  protected ROSynchElement() {
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement#readControlFlowElement(com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor)
   */
  @Override
  public void readControlFlowElement( ICfgReadProcessor aReader ) {
    super.readControlFlowElement( aReader );
    // The cast expects the stored expression to be an ISimpleExpression, as
    // processControlFlowElement wrote it from this same field.
    _locked = (ISimpleExpression)aReader.readExpression( _LOCK );
  }

  /**
   * Links source {@link ISynchElement} to this "synchronization element". Used by {@link FAElementsStorage}.
   * 
   * @param aSource IReadOnlyCfgElement to serialize
   */
  ROSynchElement( ISynchElement aSource ) {
    super( aSource, USimpleExpression.EMPTY );
    // The lock is unwrapped for the optimized graph, whereas the original locked expression below
    // is copied as it is.
    _locked = VariableWrapper.unwrap( aSource.getLocked() );
    _originalLockedExpression = aSource.getOriginalLockedExpression();
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.ISynchElement#getLocked()
   */
  @Override
  public final ISimpleExpression getLocked() {
    return _locked;
  }

  @Override
  public int getId() {
    // Uses only the lock's id and ignores the base id, so synchronization elements locking
    // expressions with the same id share an id whatever their subclass.
    return _locked.getId();
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.ROControlFlowElement#getCfgElement()
   */
  @Override
  public final IControlFlowElement getCfgElement() {
    return this;
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement#getThrownTypes()
   */
  @Override
  public IModelGeneralType[] getThrownTypes() {
    return IModelGeneralType.EMPTY;
  }

  private static final String _LOCK = "lock";

  @Override
  public void processControlFlowElement( ICfgProcessor aWriter ) {
    super.processControlFlowElement( aWriter );
    aWriter.processExpr( _locked, _LOCK );
  }

  @Override
  public ISimpleExpression getOriginalLockedExpression() {
    return _originalLockedExpression;
  }

}
