package com.ellelia.xtest.results.api.suppressions;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.results.api.IViolation;

import java.util.Collection;

/**
 * Interface of registered {@link ISuppressionsService} which can provide
 * service for suppressing tasks which needs to store results on an
 * external repository.
 * The getSuppression tasks will try to obtain the suppressions synchronously,
 * by retrieving them from any locally stored copy of the data. 
 */
public interface IStorageSuppressionsService<T extends ISuppressionResult> extends IWritableSuppressionsService {

  /**
   * Suppresses a violation.
   * An execution of this method will use asynchronous processing.
   * 
   * @param suppressables Collection of violations to suppress.
   * @param sComment Suppression comment
   * @param monitor progress monitor to know if this operation is canceled
   * @return A result that provides error status of the operation or null
   */
  public T suppress( Collection<IViolation> suppressables, String sComment, IProgressMonitor monitor );

  /**
   * Removes suppression from a violation.
   * An execution of this method will use asynchronous processing.
   * 
   * @param suppressables Collection of violations to unsuppress.
   * @param monitor progress monitor to know if this operation is canceled
   * @return A result that provides error status of the operation or null
   */
  public T unsuppress( Collection<IViolation> suppressables, IProgressMonitor monitor );

}
