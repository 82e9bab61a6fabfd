package com.ellelia.xtest.flowanalysis.cfg.visitor;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;

/**
 * Receives lvalues children first; the two sides of a pointer dereference are not passed in.
 */
public interface ILValueVisitor {
  /**
   * Method is called in bottom-up traversal order.
   * It doesn't visits left and right parts of an pointer dereference lvalues.
   * @param lvalueElement
   */
  public void visit(ILValue lvalueElement);

  /**
   * Lets a visitor stop a traversal early; the reason is kept as the cause. It is unchecked, so
   * traversals that do not expect it just let it pass to whoever started them.
   */
  class LValueVisitException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LValueVisitException( Throwable cause ) {
      super( cause );
    }

    public LValueVisitException( String sMessage, Throwable cause ) {
      super( sMessage, cause );
    }
  }
}
