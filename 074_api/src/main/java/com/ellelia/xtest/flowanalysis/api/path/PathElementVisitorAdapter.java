package com.ellelia.xtest.flowanalysis.api.path;

import com.ellelia.xtest.flowanalysis.api.cfg.internal.ControlFlowVisitorAdapter;

/**
 * This is implementation of <code>IPathElementVisitor</code>, providing
 * no actions for any element. Clients may extend this class
 * and override behavior on particular and desired elements only.
 */
public class PathElementVisitorAdapter
  extends ControlFlowVisitorAdapter
  implements IPathElementVisitor {

  /**
   * Always returns <code>true</code>.
   */
  @Override
  public boolean preVisit( IPathElement element ) {
    // Accepting every element means subclasses get all visit calls unless they override this.
    return true;
  }

  /**
   * Does nothing.
   */
  @Override
  public void postVisit( IPathElement element ) {
    // do nothing.
  }

  /**
   * Does nothing.
   */
  @Override
  public void visit( MethodExit methodExit ) {
    // do nothing.
  }

  /**
   * Does nothing.
   */
  @Override
  public void visit( MethodEntering methodEntering ) {
    // do nothing.
  }

}
