package com.ellelia.xtest.results.api.quickfix;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.results.api.IViolation;

import java.util.List;

/**
 * Quickfix fix for violations interface.
 *
 */
public interface IQuickfix {

  /**
   * Gets a user readable name for this quickfix.
   *
   * @param violation Violation object.
   * @return Quickfix name.
   */
  public String getLabel(IViolation violation);

  /**
   * Gets a user readable description of the change that will be performed
   * on the input file.
   *
   * @param violation Violation object.
   * @return Description of the change that will be performed on the input file or
   * <code>null</code> if the quickfix does not propose any change.
   */
  public String getProposal(IViolation violation);

  /**
   * Checks if the fix result can be merged with the results of other fixes into
   * a single wizard page.
   *
   * @return <code>true</code> if the fix can be aggregated, or <code>false</code> otherwise.
   */
  public boolean isAggregable();

  /**
   * Gets the name of the group of quickfixes that use the same wizard page for aggregated fixes.
   *
   * @return Groupped fixes name or <code>null</code> if the fix should not be groupped with any other fix.
   */
  public String getGroupLabel();

  /**
   * Performs the quickfix and returns the result of quickfix execution.
   *
   * @param violations Violations object.
   * @param monitor A progress monitor or <code>null</code> if progress monitoring is not required.
   *
   * @return Quickfix execution result.
   */
  public IQuickfixStatus run(List<IViolation> violations, IProgressMonitor monitor);

}
