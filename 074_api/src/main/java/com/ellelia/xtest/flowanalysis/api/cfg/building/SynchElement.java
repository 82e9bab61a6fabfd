/*
 * Holds the monitor expression of a synchronization point in the flow graph together with the
 * expression it came from. Both are set once at construction, and this class never changes them.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.ISynchElement;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * This class is used to store data of elements representing synchronization using <code>monitor</code> or similar value.
 */
public abstract class SynchElement extends SimpleFlowElement implements ISynchElement {

  private static final long serialVersionUID = 1L;

  /** Monitor or locked value. */
  private ISimpleExpression _locked = null;
  /**
   * The original monitor expression.
   */
  private ISimpleExpression _originalLockedExpression;


  protected SynchElement( SourceLocation elementLocation, ChangeableBlock containingBlock, ISimpleExpression locked,
      ISimpleExpression originalLockedExpression ) {
    super( elementLocation, containingBlock );
    _locked = locked;
    _originalLockedExpression = originalLockedExpression;
  }


  public final ISimpleExpression getLocked() {
    return _locked;
  }


  /**
   * The values this element reads are exactly those of the locked expression, so it depends on the
   * constructor having been given one.
   */
  public final ISimpleExpression[] getAccessedValues() {
    return _locked.getValues();
  }


  /**
   * Every call throws, so callers must not ask a synchronization element for its flow-graph
   * element.
   */
  @Override
  public final IControlFlowElement getCfgElement() {
    throw new UnsupportedOperationException();
  }


  /**
   * Entering or leaving a monitor reports no thrown types, so this returns the shared empty array.
   */
  @Override
  public IModelGeneralType[] getThrownTypes() {
    return IModelGeneralType.EMPTY;
  }


  @Override
  public ISimpleExpression getOriginalLockedExpression() {
    return _originalLockedExpression;
  }
}
