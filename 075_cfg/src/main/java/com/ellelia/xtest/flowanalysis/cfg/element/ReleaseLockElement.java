/*
 * Marks the release of a synchronization lock, holding the same data as its SynchElement base and
 * adding only dispatch for CFG and path visitors.
 */
package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;

/**
 * Represents a release of synchronization lock. This is the opposite of acquiring lock.
 *
 */
public class ReleaseLockElement extends SynchElement implements IReleaseLockElement {

  private static final long serialVersionUID = 1L;

  /**
   * The block given is the finally block containing this release; both lock expressions go to
   * SynchElement unchanged.
   */
  public ReleaseLockElement( SourceLocation elementLocation,
                             ChangeableBlock finallyBlock,
                             ISimpleExpression locked,
                             ISimpleExpression originalLockedExpression ) {
    super( elementLocation, finallyBlock, locked, originalLockedExpression );
  }

  /**
   * @see ICfgElementVisitor#visit(IReleaseLockElement)
   */
  @Override
  public void accept( ICfgElementVisitor visitor ) {
    // Dispatches to the visitor's IReleaseLockElement overload.
    visitor.visit( this );
  }

  @Override
  public void accept( IPathElementVisitor visitor ) {
    visitor.visit( this );
  }

}
