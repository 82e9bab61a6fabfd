package com.ellelia.xtest.flowanalysis.cfg.element;

/**
 * Represents a portion of code that is not recognized/processed by the flow
 * analysis engine. Note that it should not alter the control flow (e.g. insert
 * bypass edge to the next element if the code portion stops execution)
 */
public interface IUnprocessedCodeElement
  extends ISimpleFlowElement, IPathElement
{
  /**
   * Marks the code portion as unrecognized and not processed in any way.
   */
  public static final int KIND_UNKNOWN = 1;

  /**
   * Marks the code portion as assembly-level code that cannot be processed.
   * In most cases it may not be deadly important for the business logic but
   * still this portion of code should not be analyzed in terms of possible bugs.
   */
  public static final int KIND_ASM = 2;

  /**
   * Returns a free-form text description of the code
   */
  public String getDescription();

  /**
   * Returns the kind of the code portion which may be any of
   * {@link #KIND_UNKNOWN} or {@link #KIND_ASM}
   */
  public int getKind();
}
