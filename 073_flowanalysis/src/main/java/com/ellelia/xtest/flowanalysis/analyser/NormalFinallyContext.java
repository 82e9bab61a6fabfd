package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.element.IFinallyBlock;

/**
 * Context used when processing {@link IFinallyBlock} element after <tt>try</tt> or <tt>catch</tt> block
 * completion.
 */
public class NormalFinallyContext extends FinallyContext {

  /**
   * The default constructor.
   *
   * @param previousContext
   *            Previous flow path simulation context.
   * @param finallyBlock
   *            The {@code IFinallyBlock} to be processed for the context.
   */
  public NormalFinallyContext( AbstractFlowPathContext previousContext, IFinallyBlock finallyBlock ) {
    // Adds nothing; the type marks normal completion as opposed to an abrupt one.
    super( previousContext, finallyBlock );
  }

}
