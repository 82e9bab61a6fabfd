package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.id.IIdentifiable;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Represents a control flow graph element that should be used during path
 * analysis.
 */
public interface IPathElement extends IIdentifiable
{
  /**
   * Return a CFG element used in construction of this element.
   */
  public IControlFlowElement getCfgElement();

  /**
   * Returns an array of all thrown types associated with this element or
   * {@link IModelGeneralType#EMPTY} if the element does not throw. This method
   * can return same type more than once or return a super type even if case an
   * element throws a sub type of it.
   */
  public IModelGeneralType[] getThrownTypes();

  /**
   * Invokes entry point for visitor pattern.
   */
  public void accept( IPathElementVisitor visitor );
}
