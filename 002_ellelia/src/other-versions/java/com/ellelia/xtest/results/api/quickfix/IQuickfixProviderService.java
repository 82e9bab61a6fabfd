package com.ellelia.xtest.results.api.quickfix;

import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.services.api.IParasoftService;

import java.util.List;

/**
 * Results service quickfix provider interface.
 *
 */
public interface IQuickfixProviderService extends IParasoftService {

  /**
   * Determines if quickfixes are available for the specified violation.
   *
   * @param violation Violation to be tested.
   * @return <code>true</code> if there exists at least one quickfix for the specified violation,
   *         <code>false</code> otherwise.
   */
  public boolean hasQuickfixes(IViolation violation);

  /**
   * Gets the set of quickfixes for the specified violation.
   *
   * @param violation Violation.
   * @return Quickfixes object.
   */
  public List<IQuickfix> getQuickfixes(IViolation violation);

  /**
   * Gets a mapping of the quickfixes for the specified violations.
   *
   * @param violations Violations object.
   * @return Mapping of grouped quickfixes where the keys are the quickfixes and the
   *         values are the violations that can be fixed with a particular quickfix.
   */
  public QuickfixMap getQuickfixes(List<IViolation> violations);

}
