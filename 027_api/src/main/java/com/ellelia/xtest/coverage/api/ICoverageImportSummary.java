package com.ellelia.xtest.coverage.api;

import com.ellelia.xtest.results.api.importer.IReportImportResult;

/**
 * The outcome of an import of coverage.
 */
public interface ICoverageImportSummary {

  /**
   * Returns the number of imported coverage infos.
   */
  public int getCount();

  /**
   * Returns the import result (its message and the session information read from the imported
   * file).
   */
  public IReportImportResult getImportResult();

  /**
   * Returns the error message of the import; empty if there was no error.
   */
  public String getErrorMessage();

  /**
   * Returns whether coverage of resources that changed since it was collected was found.
   */
  public boolean modifiedResourcesFound();

  /**
   * Returns whether coverage of resources that cannot be found was found.
   */
  public boolean missingResourcesFound();

  /**
   * Returns whether coverage of resources that are not supported was found.
   */
  public boolean unsupportedResourcesFound();

}
