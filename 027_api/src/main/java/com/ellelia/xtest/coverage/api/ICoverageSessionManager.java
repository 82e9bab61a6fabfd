package com.ellelia.xtest.coverage.api;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.coverage.api.results.ICoverageInfo;
import com.ellelia.xtest.coverage.api.results.ICoverageInfoBuilderFactory;
import com.ellelia.xtest.results.api.IResult;

import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Coverage session managers handle adding coverage to a single coverage
 * session.
 */
public interface ICoverageSessionManager {

  /** The main coverage session file version 1. */
  public static final String COVERAGE_REPORT_VER1          = Integer.toString( 1 );

  /** The main coverage session file version 2. */
  public static final String COVERAGE_REPORT_VER2          = Integer.toString( 2 );


  /**
   * Returns IDs for all registered coverage types.
   * @return collection of coverage type IDs
   */
  public List<String> getCoverageTypeIds();

  /**
   * Returns the detailed description of the coverage type.
   */
  public ICoverageTypeDescription getCoverageTypeDescription( String typeId );

  /**
   * Checks, if any coverage information is available in the current session.
   * @return {@code true} if coverage information is present, {@code false} otherwise
   */
  public boolean containsCoverageInfo();

  /**
   * Checks, if any coverage information for a given coverage type is available in the current session.
   */
  public boolean containsCoverageInfo( String typeId );

  /**
   * Adds a result to the coverage session. The result must contain coverage information.
   *
   * @param result
   *          the result containing coverage information
   *  @throws IllegalArgumentException
   *          if the result does not contain any coverage information
   */
  public void addResult( IResult result );

  /**
   * Adds coverage results to the session.
   */
  public void addCoverageResults( Iterator<? extends ICoverageInfo> infos );

  /**
   * Called when no more results will be added to the coverage session.
   *
   * Does not throw checked exceptions.
   */
  public void flush();

  /**
   * Clear the coverage session and discard any coverage information added
   * since the last flush.
   */
  public void clear();

  /**
   * Remove all relation between source path (resource file or classfile or runtime token) and
   * coverage data for given coverage type.
   * @param sourcePaths paths to resource file, class file or runtime tokens
   */
  public void removeCoverage( String typeId, Collection<String> sourcePaths );

  /**
   * Imports the coverage data from the given main coverage session report file.
   * The coverage data is merged with the current session data.
   *
   * @param sessionUrl the URL of the session file to import the data from
   * @param monitor a progress monitor to track the data import progress ({@code null} if no progress tracking is required)
   * @return the coverage import summary containing the results of the import operation
   */
  public ICoverageImportSummary importCoverage( URL sessionUrl, IProgressMonitor monitor );

  /**
   * Imports the coverage data from the given main coverage session report file.
   * The coverage data is merged with the current session data.
   *
   * @param sessionIS the input stream of the session file to import the data from
   * @param monitor a progress monitor to track the data import progress ({@code null} if no progress tracking is required)
   * @return the coverage import summary containing the results of the import operation
   */
  public ICoverageImportSummary importCoverage( InputStream sessionIS, IProgressMonitor monitor );

  /**
   * Exports the session coverage data to the given session file.
   *
   * @param sessionUrl the URL of the session file to export the data to
   * @param params the export parameters. If {@code null} default
   *          coverage export parameters are used
   * @param monitor a progress monitor to track the data export progress ({@code null} if no progress tracking is required)
   */
  public void exportCoverage( URL sessionUrl, Properties params, IProgressMonitor monitor );

  /**
   * Exports the session coverage data of the specified type to the given session file.
   *
   * @param sessionUrl the URL of the session file to export the data to
   * @param typeId the coverage type id of the data
   * @param params the export parameters. If {@code null} default
   *          coverage export parameters are used
   * @param monitor a progress monitor to track the data export progress ({@code null} if no progress tracking is required)
   */
  public void exportCoverage( URL sessionUrl, String typeId, Properties params, IProgressMonitor monitor );

  /**
   * Returns a coverage metrics provider for the session. Returns
   * {@code null} if there are no coverage results added to the current session.
   */
  public ICoverageMetricsProvider getMetricsProvider( String typeId );

  /**
   * Returns a coverage markers provider for the session. The {@code null} value is
   * returned if there are no coverage results added to the current session or
   * the current coverage session is restored from the session file.
   */
  public ICoverageMarkersProvider getMarkersProvider( String typeId );

  /**
   * Returns the data provider for the session. Returns {@code null} if there are no
   * coverage results added to the current session.
   */
  public ICoverageDataProvider getDataProvider( String typeId );

  /**
   * Returns the factory for the coverage info builders used with this session. The coverage info
   * objects passed to addCoverageResults must match the coverage type IDs registered with this
   * manager, as listed by getCoverageTypeIds. Otherwise the metrics, markers and data providers
   * for those types have nothing to report.
   */
  public ICoverageInfoBuilderFactory getCoverageInfoBuilderFactory();

  /**
   * Adds a coverage listener to the coverage session manager.
   *
   * @param listener
   *          the new listener
   */
  public void addCoverageListener( ICoverageListener listener );

  /**
   * Removes a coverage listener from the coverage session manager.
   *
   * @param listener
   *          the listener to remove
   */
  public void removeCoverageListener( ICoverageListener listener );


}
