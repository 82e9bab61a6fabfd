package com.ellelia.xtest.flowanalysis.api.cfg.internal;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.ILValue;

/**
 * Callback invoked once per l-value.
 */
public interface ILValueVisitor {

  void visit( ILValue lValue );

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
