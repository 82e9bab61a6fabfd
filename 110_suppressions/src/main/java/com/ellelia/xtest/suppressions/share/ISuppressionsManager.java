package com.ellelia.xtest.suppressions.share;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.suppressions.ISuppression;
import com.ellelia.xtest.results.api.suppressions.ISuppressionResult;
import com.ellelia.xtest.results.api.suppressions.SuppressionsException;

import java.util.Collection;

/**
 * Looks up suppressions and creates or removes them for violations.
 */
public interface ISuppressionsManager{

  /**
   * Gets suppression associated with given violation.
   * 
   * @param violation
   *   violation object to get suppression
   * @return
   *    suppression associated with given violation object
   * @throws SuppressionsException
   */
  public ISuppression getFirstSuppression( IViolation violation ) throws SuppressionsException;

  /**
   * Method checks if given violation can be suppressed
   * (depends on violation type and context information).
   *
   * @param violation
   *    violation object to suppress
   * @return
   *    <code>true</code> if this violation can be suppressed <br>
   *    and <code>false</code> otherwise
   */
  public boolean canSuppress( IViolation violation );

  /**
   * Suppresses a collection of violations with given reason.
   *
   * @param violations
   *    collection of violations to suppress
   * @param sReason
   *    reason of suppressing the violations
   * @param monitor
   *    progress monitor
   */
  public ISuppressionResult suppress( Collection<IViolation> violations, String sReason, IProgressMonitor monitor );

  /**
   * Unsuppresses a collection of violations .
   *
   * @param violations
   *    collection of violations to unsuppress
   * @param monitor
   *    progress monitor
   */
  public ISuppressionResult unsuppress( Collection<IViolation> violations, IProgressMonitor monitor );

}
