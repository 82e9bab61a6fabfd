package com.ellelia.xtest.suppressions.file.converters;

import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.suppressions.file.IFileSuppressionFailure;
import com.ellelia.xtest.suppressions.file.SuppressionRecord;

import java.util.Collection;
import java.util.List;

/**
 * Outcome of converting violations to suppression records: the records, the violations each one
 * covers, and the violations that could not be converted.
 */
public interface IViolToSuppConversionResult {

  /**
   * @param suppressionRecord created suppression
   * @return all violations which are suppressed by passed suppression
   */
  Collection<IViolation> getSuppressedViolations( SuppressionRecord suppressionRecord );

  /**
   * It may be different or equal to violations number selected by user because for each
   * violation at least one IFileSuppression is created, but for more than one violation
   * it is possible that IFileSuppression activates all of them. 
   * 
   * @return all created suppressions
   */
  Collection<SuppressionRecord> getCreatedSuppressions();

  /**
   * @return all conversion failures
   */
  List<IFileSuppressionFailure> getConversionFailures();
}
