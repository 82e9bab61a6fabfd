/*
 * Flow element marking the point where a lock is acquired on entering a synchronized region. The
 * locked and original expressions are kept by SynchElement; this class only routes both visitor
 * kinds to their overloads for this type.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.IAcquireLockElement;
import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;

/**
 * Represents acquisition of lock (start synchronized enter)
 */
public final class AcquireLockElement
  extends SynchElement
  implements IAcquireLockElement
{
  private static final long serialVersionUID = 1;



  public AcquireLockElement (SourceLocation elementLocation,
                             ChangeableBlock block,
                             ISimpleExpression locked,
                             ISimpleExpression originalLockedExpression)
  {
    super(elementLocation, block, locked, originalLockedExpression);
  }





  @Override
  public void accept(ICfgElementVisitor visitor) {
    // Double dispatch: the visitor selects its overload for this element type.
    visitor.visit(this);
  }

  @Override
  public void accept(IPathElementVisitor visitor) {
    visitor.visit(this);
  }
}
