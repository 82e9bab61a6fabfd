package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.id.IIdentifiable;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;

import java.io.Serializable;

/**
 * Control flow element is a basic node in the control flow graph of a method.
 * Because flow elements are derived from the program code, each such element is
 * responsible for some part (perhaps small) of the method's semantics.
 */
public interface IControlFlowElement
  extends IExceptionBlockElement, IIdentifiable, Serializable
{
  /**
   * Empty array of flow elements.
   */
  public static final IControlFlowElement[] EMPTY = new IControlFlowElement[0];

  /**
   * Returns an array of expressions being used as operators or operands within
   * this flow element. For example, a flow element for an assignment statement
   * 'x=y+z' will return 'y' and 'z' here.
   */
  public ISimpleExpression[] getAccessedValues();

  /**
   * Returns an array of arbitrary internal expressions being used in this flow
   * element. Note that {@link #getAccessedValues()} provide the expressions
   * that are accessed as operands or operators, these only add to that.
   */
  public ISimpleExpression[] getAdditionalAccessedValues();

  /**
   * Saves an array of arbitrary internal expressions being used in this flow
   * element. They are accessed by using same method every time
   * {@link #getAdditionalAccessedValues()} is invoked.
   *
   * @see #getAdditionalAccessedValues()
   */
  public void setAdditionalAccessedValues( ISimpleExpression[] values );

  /**
   * Returns the containing method of this flow element.
   */
  public IMethodCfg getCfg();

  /**
   * Flags for the element representation.
   *
   * @see ControlFlowBuilder#getElementFlags(IControlFlowElement)
   */
  public long getFlags();

  /**
   * Returns an array of all possible descendant neighbors of this flow element
   * in the graph. Note that null or empty array is returned if there is no
   * descendant neighbor. For simple flow elements, only one valid element is
   * returned while for conditional flow element just true and false branches
   * lead to other elements.
   *
   * @see #getPreviousFlowElements()
   */
  public IControlFlowElement[] getPossibleNextFlowElements();

  /**
   * Returns an array of all ancestor neighbors of this flow element in the
   * graph or null/empty array if there is no ancestor. It is returned as a
   * shared reference, so callers should not modify it.
   */
  public IControlFlowElement[] getPreviousFlowElements();

  /**
   * Sets given array of flow elements as previous elements of this flow
   * element. You should not invoke this method, use
   * {@link ControlFlowBuilder#replaceElement(ControlFlowElement, ControlFlowElement)}
   * or {@link ControlFlowElement#addPreviousElement(ControlFlowElement)} instead.
   */
  public void setPreviousFlowElements( IControlFlowElement[] previousFlowElements );

  /**
  * Returns the source location associated with the represented program code
  * or null if it is not available.
  */
  public SourceLocation getSourceLocation();

  /**
   * Invokes entry point for visitor pattern.
   */
  public void accept( ICfgElementVisitor visitor );

  /**
   * Returns a loop descriptor or null if this element is not within a loop or no
   * descriptor was defined for this element.
   */
  public LoopDescriptor getLoopDescriptor();

  /**
   * Binds given loop descriptor to this element.
   *
   * @throws IllegalArgumentException if given descriptor is inconsistent with
   *         this element.
   */
  public void setLoopDescriptor( LoopDescriptor descriptor );

  /**
   * Lets a CFG processor act on this element. Each element type supplies its own handling, so the
   * processor never has to check the concrete type. Which processing happens is up to the
   * processor; this element only passes itself in.
   */
  public void processControlFlowElement( ICfgProcessor processor );

  /**
   * This is the read-only counterpart of processControlFlowElement. It hands this element to an
   * ICfgReadProcessor. Implementations should keep the two paths in step. A new element type needs
   * both methods, or the read and the write traversals will see different graphs.
   */
  public void readControlFlowElement( ICfgReadProcessor processor );
}
