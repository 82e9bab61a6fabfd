package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.dumper.VariableWrapper;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;

/**
 * Represents simple flow element, it is a convenient way of making so-called chains of control flow elements.
 * 
 */
abstract class ROSimpleFlowElement extends ROControlFlowElement implements ISimpleFlowElement {

  /**
   * Simple elements have at most one successor, exposed through getNextFlowElement.
   */
  private static final long serialVersionUID = -87403757034232288L;

  /**
   * Default constructor used for serialization mechanism.
   */
  ROSimpleFlowElement() {
  }

  /**
   * Constructs a clone of the given ISimpleFlowElement.
   * 
   * @param aSource ISimpleFlowElement to copy.
   * @param aAccessedValues expressions accessed within this element
   */
  ROSimpleFlowElement( ISimpleFlowElement aSource, ISimpleExpression[] aAccessedValues ) {
    // The additional accessed values from the source are unwrapped here, so subclasses pass only
    // their main accessed values.
    super( aSource, aAccessedValues, VariableWrapper.unwrapAll( aSource.getAdditionalAccessedValues() ) );
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.ISimpleFlowElement#getNextFlowElement()
   */
  @Override
  public final IControlFlowElement getNextFlowElement() {
    // Returns null when there is no successor, for example at the end of a chain; any successor
    // after the first is ignored.
    IControlFlowElement[] asNextCfes = getPossibleNextFlowElements();
    return asNextCfes.length == 0
        ? null
        : asNextCfes[0];
  }
}
