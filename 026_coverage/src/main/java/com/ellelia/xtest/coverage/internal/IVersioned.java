package com.ellelia.xtest.coverage.internal;

/**
 * Defines methods to obtain the version of an object.
 */
public interface IVersioned
{
  /**
   * Returns the version identifier for coverage report data which matches this object.
   */
  String getVersionIdInReport();

  /**
   * Returns 'true' if this version identifier of coverage report data is compatible with the given.
   */
  boolean isReportCompatible( String versionIdInReport, String versionInReport );

  /**
   * Returns the version for coverage report data.
   */
  String getVersionInReport();

  /**
   * Returns the version identifier for coverage storage data which matches this object.
   */
  String getVersionIdInStorage();

  /**
   * Returns 'true' if this version identifier of coverage storage data is compatible with the
   * given.
   */
  boolean isStorageCompatible( String versionIdInStorage, String versionInStorage );

  /**
   * Returns the version for coverage storage data.
   */
  String getVersionInStorage();

}
