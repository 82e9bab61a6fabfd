package com.ellelia.xtest.common.api.ai.recommendations;

import java.util.List;

/**
 * Data needed to get recommendation for a violation
 */
public class OpenAIRequestData
{
  /**
   * Violation data.
   */
  public final IAIViolationData violationData;
  /**
   * Source code lines around the violation
   */
  public final List<String> codeLines;

  /**
   * Stores both references as given; the list is kept, not copied here.
   */
  public OpenAIRequestData( IAIViolationData violationData, List<String> codeLines )
  {
    this.violationData = violationData;
    this.codeLines = codeLines;
  }
}
