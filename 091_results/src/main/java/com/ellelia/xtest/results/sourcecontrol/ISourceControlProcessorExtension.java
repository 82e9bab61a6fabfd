package com.ellelia.xtest.results.sourcecontrol;

import com.ellelia.xtest.common.IntRange;
import com.ellelia.xtest.configuration.api.rules.RuleScope;
import com.ellelia.xtest.results.api.IViolation;

/**
 * Interface for extension of Source Control Processor Service.
 * Allow to adjust violation line range differently per source control repository.
 *
 */
public interface ISourceControlProcessorExtension {
  /**
   * Returns lines range for a given violation and scope.
   * May be used to adjust extended scopes.
   *
   * @param violation to calculate the blame scope for
   * @param scope for which blame is provided
   * @return lines ranges for given scope
   */
  public IntRange getScopeLinesRange(IViolation violation, RuleScope scope);
}
