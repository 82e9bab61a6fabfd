/*
 * Defines the one failure type that the converter's ConversionFailure reports. Its description is
 * the message string read from Messages when the enum constant is created.
 */
package com.ellelia.xtest.suppressions.file.converters;

import com.ellelia.xtest.results.api.suppressions.file.IFileSuppressionFailureType;

public enum EConversionFailureType implements IFileSuppressionFailureType {

  /**
   * Sole constant, returned by every ConversionFailure.getType.
   */
  CANNOT_CREATE_SUPPRESSION( Messages.FILE_SUPPRESSION_CANNOT_CREATE_SUPPRESSION_FAILURE_DESCRIPTION );

  //--- private ----------------------------------------------------------------------------//

  private final String _sDescription;

  private EConversionFailureType( String sDescription ) {
    _sDescription = sDescription;
  }

  /**
   * @return violation to suppression conversion failure type description
   */
  @Override
  public String getDescription() {
    return _sDescription;
  }
}
