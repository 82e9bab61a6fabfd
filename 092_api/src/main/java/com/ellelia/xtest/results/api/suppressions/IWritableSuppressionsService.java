package com.ellelia.xtest.results.api.suppressions;

import com.ellelia.xtest.results.api.IViolation;

import java.io.File;

/**
 * Common methods for Writable Suppressions Services.
 * See {@link ICommentSuppressionsService}, {@link IStorageSuppressionsService}.
 */
public interface IWritableSuppressionsService extends ISuppressionsService {

  /**
   * Returns suppression operation label.
   * 
   * @return the internationalized suppression operation label e.g. "Suppress in-file"
   */
  public String getLabel();

  /**
   * Checks if this supressions service is able to perform suppressions
   * for the given {@link IViolation} in the given file.
   * @param violation The {@link IViolation} to check.
   * @param  fExec executable file
   * @return <code>true</code> if this supressions service is able to perform suppressions
   *         for the given {@link IViolation} in the given file.
   */
  public boolean canSuppress( IViolation violation, File fExec );

}
