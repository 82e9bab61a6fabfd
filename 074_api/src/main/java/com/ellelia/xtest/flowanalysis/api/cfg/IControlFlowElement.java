package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.flowanalysis.api.IIdentifiable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;

import java.io.Serializable;

/**
 * Control flow element represents a node in the CFG. It could be expression, 
 * declaration, etc.
 */
public interface IControlFlowElement extends IExceptionBlockElement, IIdentifiable, Serializable {
  
  /**
   * Empty array of CFEs.
   */
  public static final IControlFlowElement[] EMPTY = new IControlFlowElement[0];

  /**
   * This method returns variables, fields or any other values that 
   * are accessed or used by given element.
   * @return array of expressions being accessed or used by given element, 
   * may be empty, but not <code>null</code>
   */
  public ISimpleExpression[] getAccessedValues();
  
  /**
   * Returns additional expessions accessed by this element.
   * @return array of additional expressions accessed by this element
   */
  public ISimpleExpression[] getAdditionalAccessedValues();
  
  /**
   * Sets additional expessions accessed by this element.
   * @param expressions values accessed by this element
   */
  public void setAdditionalAccessedValues(ISimpleExpression[] expressions);
  
  /**
   * Gets reference to graph, that contains this element.
   * @return containing graph
   */
  public IMethodCfg getCfg();

  /**
   * Get flags of element.
   * @return element's flags
   */
  public long getFlags();

  /**
   * Gets next expression elements.
   * @return next elements
   */
  public IControlFlowElement[] getPossibleNextFlowElements();

  /**
   * Gets previous expression elements.
   * @return previous elements
   */
  public IControlFlowElement[] getPreviousFlowElements();
  
  /**
   * Sets previous expression elements.
   * @param previousElements new previous elements
   */
  public void setPreviousFlowElements(IControlFlowElement[] previousElements);

  /**Gets source location of this element.
   * @return source location of this element
   */
  public SourceLocation getSourceLocation();
  
  /**
   * Method that supports implementation of visitor pattern for control flow elements.
   * @param visitor code visitor
   */
  public void accept(ICfgElementVisitor visitor);
  
  /**
   * Gets descriptor of the loop this element belongs to.
   * @return descriptor of the loop this element belongs to, 
   * or <code>null</code> if this element is not inside any loop
   */
  public LoopDescriptor getLoopDescriptor();
  
  /**
   * Sets loop descriptor of the loop this element belongs to.
   * @param loopDescriptor descriptor of the loop this element belongs to
   */
  public void setLoopDescriptor(LoopDescriptor loopDescriptor);

  /**
   * Writes (marshalls) object represented by this interface to an external 
   * database, binary file or any arbitrary target using given 
   * <code>CfgProcessor</code> implementation.
   * @param writer the <code>ICfgProcessor</code> providing marshalling 
   * capabilities
   */
  public void processControlFlowElement(ICfgProcessor writer);
  
  /**
   * Reads (unmarshalls) object represented by this interface from an external 
   * database, binary file or any arbitrary target by using given 
   * <code>CfgReadProcessor</code> implementation.
   * @param reader the <code>CfgReadProcessor</code> providing unmarshalling 
   * capabilities
   */
  public void readControlFlowElement(ICfgReadProcessor reader);
}
