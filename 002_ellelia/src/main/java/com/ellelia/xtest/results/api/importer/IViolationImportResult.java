package com.ellelia.xtest.results.api.importer;

import com.ellelia.xtest.results.api.IViolation;

import java.util.Iterator;

/**
 * The violations read by an import, in the order they are read.
 */
public interface IViolationImportResult extends Iterator<IViolation> {

  /**
   * Returns the error message of the import, or <code>null</code> if there was no error.
   */
  public String getErrorMessage();

  /**
   * Returns the number of violations of the import.
   */
  public int getCount();

  /**
   * Returns the index of the violation returned last.
   */
  public int getIndex();

}
