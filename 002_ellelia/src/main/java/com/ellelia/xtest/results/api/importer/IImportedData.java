package com.ellelia.xtest.results.api.importer;

import com.ellelia.xtest.results.api.IResultLocation;

/**
 * The violations and rules read from a report.
 */
public interface IImportedData extends IViolationImportResult {

  /**
   * Returns the rules read from the report.
   */
  public IRulesImportHandler getRulesImportHandler();

  /**
   * Returns whether a location is in the scope of the report.
   */
  public boolean isInScope( IResultLocation resultLocation );

}
