package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Base class for all represented synchronization elements in the flow graph.
 */
public abstract class SynchElement extends SimpleFlowElement implements ISynchElement
{

  private static final long serialVersionUID = 1L;
  
  private ISimpleExpression _locked = null;
  private ISimpleExpression _originalLockedExpression;

  /**
   * Create an object with the provided parameters.
   * @param elementLocation A description of the element location in the program's source code.
   * @param containingBlock {@link IBlock} containing this element.
   * @param accessedElement A simple expression representing the accessed element.
   * @param originalLockedExpression the original locked expression.
   */
  protected SynchElement (
    final SourceLocation elementLocation,
    final ChangeableBlock containingBlock,
    final ISimpleExpression accessedElement,
    final ISimpleExpression originalLockedExpression)
  {
    super(elementLocation, containingBlock);
    // _locked may differ from the original locked expression: the two are kept separately so that
    // both stay available.
    _locked = accessedElement;
    _originalLockedExpression = originalLockedExpression;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public final ISimpleExpression getLocked () {
    return _locked;
  }
  
  /**
   * Return values returned by <code>getLocked()</code>
   */
  @Override
  public final ISimpleExpression [] getAccessedValues()
  {
    // Throws NullPointerException if the element was built with a null accessed element.
    return _locked.getValues();
  }

  /**
   * Not a suitable method for this class.
   * @throws UnsupportedOperationException
   */
  @Override
  public final IControlFlowElement getCfgElement () {
    // Synchronization elements carry no CFG element; callers must not ask for one.
    throw new UnsupportedOperationException ();
  }
  
  @Override
  public IModelGeneralType [] getThrownTypes ()
  {
    // Synchronization elements are reported as throwing no types.
    return IModelGeneralType.EMPTY;
  }

  
  /**
   * {@inheritDoc}
   */
  @Override
  public ISimpleExpression getOriginalLockedExpression ()
  {
    return _originalLockedExpression;
  }

}
