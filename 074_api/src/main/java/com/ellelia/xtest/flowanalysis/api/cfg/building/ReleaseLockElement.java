/*
 * Represents a lock release in the control flow graph, carrying its finally block plus the locked
 * expression and its original form, and sends visitors to their release-lock handler.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IReleaseLockElement;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;

/**
 * Implementation of {@link IReleaseLockElement}.
 */
public class ReleaseLockElement extends SynchElement implements IReleaseLockElement {

  private static final long serialVersionUID = 1L;

  /**
   * Constructs instance with values provided as arguments.
   */
  protected ReleaseLockElement( final SourceLocation elementLocation,
                                final ChangeableBlock finallyBlock,
                                final ISimpleExpression locked,
                                final ISimpleExpression originalLockedExpression ) {
    // All state is kept by the synchronization base; this class adds only visitor dispatch.
    super( elementLocation, finallyBlock, locked, originalLockedExpression );
  }

  @Override
  public void accept( final ICfgElementVisitor visitor ) {
    // Double dispatch: the static type of this selects the visitor's release-lock overload, for
    // graph and path visitors alike.
    visitor.visit( this );
  }

  @Override
  public void accept( final IPathElementVisitor visitor ) {
    visitor.visit( this );
  }

}
