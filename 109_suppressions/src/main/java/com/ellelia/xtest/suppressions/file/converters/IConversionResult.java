package com.ellelia.xtest.suppressions.file.converters;

import com.ellelia.xtest.results.api.suppressions.file.IFileSuppressionFailure;
import com.ellelia.xtest.suppressions.file.SuppressionRecord;

import java.util.Collection;
import java.util.List;

/**
 * Result of conversion of local suppressions into file suppression {@link #getCreatedSuppressions()} suppression records} .
 * Some of suppression records cannot be converted. This information is stored in failures {@link #getConversionFailures()}.
 */
public interface IConversionResult {

  /**
   * @return representation of created file suppression records
   */
  Collection<SuppressionRecord> getCreatedSuppressions();

  /**
   * @return collection of occurred problems during conversion
   */
  List<IFileSuppressionFailure> getConversionFailures();
}
