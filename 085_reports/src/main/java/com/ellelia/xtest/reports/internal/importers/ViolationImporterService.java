/*
 * Imports quality-task violations by dispatching on the import type in the preferences:
 * "report.import" goes to the XML report importer and "dtp.import" to a new DTP importer. First it
 * logs the preferences at debug level and picks a test identifier adapter, using IDENTITY_ADAPTER
 * when no identifier service is registered. The service context given at construction is passed on
 * to either importer.
 */
package com.ellelia.xtest.reports.internal.importers;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.locations.IImportLocationMatcher;
import com.ellelia.xtest.reports.internal.importers.dtp.DtpViolationsImporter;
import com.ellelia.xtest.reports.internal.importers.xml.XmlReportViolationsImporter;
import com.ellelia.xtest.results.api.importer.IImportPreferences;
import com.ellelia.xtest.results.api.importer.IViolationImportResult;
import com.ellelia.xtest.results.xapi.IMatchingViolationImporter;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.testcases.api.ITestIdentifierService;

import java.util.Arrays;

class ViolationImporterService implements IMatchingViolationImporter {

  private final IParasoftServiceContext _context;

  ViolationImporterService( IParasoftServiceContext context ) {
    _context = context;
  }

  @Override
  public IViolationImportResult importViolations( IImportPreferences preferences, IProgressMonitor monitor ) {
    // Delegates with a null location matcher, which the chosen importer receives as is.
    return importViolations( preferences, null, monitor );
  }

  @Override
  public IViolationImportResult importViolations( IImportPreferences preferences,
                                                  IImportLocationMatcher locationMatcher,
                                                  IProgressMonitor monitor ) {
    logPreferences( preferences );

    // The service is looked up on each import rather than cached; when it is absent,
    // IDENTITY_ADAPTER is used instead.
    ITestIdentifierService idsService = ServiceUtil.getService( ITestIdentifierService.class );
    ITestIdentifierService.ITestIdentifierAdapter testIdentifierAdapter = ( null != idsService )
      ? idsService.getTestIdentifierAdapter()
      : ITestIdentifierService.IDENTITY_ADAPTER;

    String sImportType = preferences.getImportType();
    // The constant comes first, so a null import type falls through to the warning branch instead
    // of throwing.
    if( "report.import".equals( sImportType ) ) {

      return XmlReportViolationsImporter.importData( _context, preferences, locationMatcher, testIdentifierAdapter, monitor );

    } else if( "dtp.import".equals( sImportType ) ) {

      DtpViolationsImporter dtpImporter = new DtpViolationsImporter();
      return dtpImporter.importViolations( _context, preferences, locationMatcher, testIdentifierAdapter, monitor );

    } else {

      Logger.getLogger().warn( "Quality Tasks import failed. Unrecognized import type identifier: " + sImportType );
      // For an unknown type callers get null, not an empty result, so they must check for it.
      return null;
    }
  }

  /**
   * Builds one multi-line debug message. Null severities or priorities print as "null" through
   * Arrays.toString, and the projects line is added only when the id list is non-null.
   */
  private static void logPreferences( IImportPreferences prefs ) {
    String ls = IStringConstants.LINE_SEPARATOR;
    StringBuilder sb = new StringBuilder();

    sb.append( "Import preferences: " ).append( ls );
    sb.append( "   Filter: " ).append( prefs.getFilterId() ).append( ls );
    sb.append( "   Type: " ).append( prefs.getImportType() ).append( ls );
    sb.append( "   URL: " ).append( prefs.getReportURL() ).append( ls );
    sb.append( "   Author: " ).append( prefs.getAuthor() ).append( ls );

    int[] severities = prefs.getSeverities();
    sb.append( "   Severity: " ).append( Arrays.toString( severities ) ).append( ls );
    int[] priorities = prefs.getPriorities();
    sb.append( "   Priorities: " ).append( Arrays.toString( priorities ) ).append( ls );

    sb.append( "   Date: " ).append( prefs.getDueDate() ).append( ls );

    if( null != prefs.getProjectIds() ) {
      sb.append( "   Projects: " )
        .append( prefs.getProjectIds().size() ).append( ' ' )
        .append( prefs.getProjectIds() );
    }

    Logger.getLogger().debug( sb.toString() );
  }

}
