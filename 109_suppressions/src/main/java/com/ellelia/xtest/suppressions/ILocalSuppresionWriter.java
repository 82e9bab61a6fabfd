package com.ellelia.xtest.suppressions;

import com.ellelia.xtest.resource.api.IFile;
import com.ellelia.xtest.results.api.suppressions.file.IFileSuppressionImportResult;
import com.ellelia.xtest.suppressions.share.IStorableSuppression;

import java.util.Collection;

/**
 * Writes given collection of local suppressions to system dependent file system path. Returns {@link IFileSuppressionImportResult}
 * describing output of given operation.
 */
public interface ILocalSuppresionWriter {

  /**
   * Write local suppressions and returns operation result.
   * @param violationLocation file on which local suppression was posted
   * @param suppressionRecords given collection of local suppressed test suppression results
   * @param pattern suppression file location pattern
   */
  IFileSuppressionImportResult writeSuppression(IFile violationLocation, Collection<IStorableSuppression> suppressionRecords,
                                                String pattern);
}
