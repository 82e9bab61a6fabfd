package com.ellelia.xtest.results.api.suppressions;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.results.api.IViolation;

import java.util.Collection;

/**
 * Service which allow adding or removing two sided (storage) suppressions.
 * 
 */
public interface IStorageSuppressionsService extends IWritableSuppressionsService {

  /**
   * Add storage suppressions for the specified violations.
   * 
   * @param supResults The violations for which suppressed data will be created.
   * @param sReason The suppression reason.
   * @param monitor The progres monitor.
   * @return If the suppression is successful.
   */
  public ISuppressionResult suppress(Collection<IViolation> supResults, String sReason,
      IProgressMonitor monitor);

  /**
   * Remove storage suppressions for the specified violations.
   * 
   * @param supResults The violations for which suppressed data will be removed.
   * @param monitor The progres monitor.
   * @return If the suppression removal is successful.
   */
  public ISuppressionResult unsuppress(Collection<IViolation> supResults, IProgressMonitor monitor);
}
