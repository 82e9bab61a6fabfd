package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;

/**
 * Indicates lock acquisition of monitored object in section synchronized or at 
 * beginning of method enclosing within synchronized statement.
 */
public final class AcquireLockElement extends SynchElement 
  implements IAcquireLockElement {
  private static final long serialVersionUID = 1L;

  /**
   * Creates new synchronizer object.
   *
   * @param elementLocation - source location of this element or <code>null</code> for implicit statement
   * @param block - block that contains statement
   * @param locked - locked object
   * @param originalLockedExpression - original expression that points locked object (for construction implicit statements)
   */
  public AcquireLockElement( SourceLocation elementLocation,
                             ChangeableBlock block,
                             ISimpleExpression locked,
                             ISimpleExpression originalLockedExpression ) {
    // All lock data is held by SynchElement; this class only adds the double dispatch to visitors.
    super( elementLocation, block, locked, originalLockedExpression );
  }

  @Override
  public void accept( ICfgElementVisitor visitor ) {
    // Both accept overloads call visit(this), so the visitor picks its AcquireLockElement overload
    // at compile time.
    visitor.visit( this );
  }

  @Override
  public void accept( IPathElementVisitor visitor ) {
    visitor.visit( this );
  }

}
