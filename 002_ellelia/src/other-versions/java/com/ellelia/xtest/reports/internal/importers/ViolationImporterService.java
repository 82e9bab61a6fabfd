/*
 * Routes a violation import request to either the XML report importer or the DTP importer, chosen
 * by the import type in the preferences. Before dispatching, it logs the preferences at debug
 * level. It also resolves a test identifier adapter from the service registry, falling back to the
 * identity adapter when the service is absent. An unrecognised type is logged as a warning and
 * yields null.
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

/**
 * Violations importer service.
 * 
 */
class ViolationImporterService implements IMatchingViolationImporter {

  // CTOR
  ViolationImporterService( IParasoftServiceContext context ) {
    _context = context;
  }

  //Object state
  private final IParasoftServiceContext _context;

  /*
   * Interface IMatchingViolationImporter
   */

  /**
   * Imports the violation results from the given URL and preferences.
   * 
   * @param prefs an instance of {@link IImportPreferences}
   * @param monitor a progress monitor (may be null)
   * 
   * @return the {@link IViolationImportResult} instance
   */
  @Override
  public IViolationImportResult importViolations( IImportPreferences prefs, IProgressMonitor monitor ) {
    // Delegates with a null location matcher.
    return importViolations( prefs, null, monitor );
  }

  @Override
  public IViolationImportResult importViolations(
      IImportPreferences prefs,
      IImportLocationMatcher locationMatcher,
      IProgressMonitor monitor ) {

    logPreferences( prefs );

    // The identity adapter is the default, so importers always receive a non-null adapter even
    // when no identifier service is registered.
    ITestIdentifierService.ITestIdentifierAdapter testIdentifierAdapter = ITestIdentifierService.IDENTITY_ADAPTER;
    ITestIdentifierService idsService = ServiceUtil.getService( ITestIdentifierService.class );
    if( idsService != null ) {
      testIdentifierAdapter = idsService.getTestIdentifierAdapter();
    }

    // The type is compared exactly and case-sensitively. A null type matches neither branch and
    // ends in the warning below.
    String sImportType = prefs.getImportType();
    if( "report.import".equals( sImportType ) ) { //$NON-NLS-1$
      return XmlReportViolationsImporter.importData( _context, prefs, locationMatcher, testIdentifierAdapter, monitor );
    }
    else if( "dtp.import".equals( sImportType ) ) { //$NON-NLS-1$
      // A new DTP importer is created for each import call, so no importer state carries over
      // between imports.
      DtpViolationsImporter dtpImporter = new DtpViolationsImporter();
      return dtpImporter.importViolations( _context, prefs, locationMatcher, testIdentifierAdapter, monitor );
    }

    Logger.getLogger().warn( "Quality Tasks import failed. Unrecognized import type identifier: " + sImportType );

    // Callers get null rather than an empty result for an unknown type.
    return null;
  }

  /**
   * Builds one multi-line debug message. Null arrays print as "null" through Arrays.toString. The
   * projects line shows the count followed by the ids and appears only when the project list is
   * non-null.
   */
  private static void logPreferences( IImportPreferences prefs ) {
    String ls = IStringConstants.LINE_SEPARATOR;
    StringBuilder sb = new StringBuilder();
    sb.append( "Import preferences: " ).append( ls ); //$NON-NLS-1$
    sb.append( "   Filter: " ).append( prefs.getFilterId() ).append( ls ); //$NON-NLS-1$
    sb.append( "   Type: " ).append( prefs.getImportType() ).append( ls ); //$NON-NLS-1$
    sb.append( "   URL: " ).append( prefs.getReportURL() ).append( ls ); //$NON-NLS-1$
    sb.append( "   Author: " ).append( prefs.getAuthor() ).append( ls ); //$NON-NLS-1$

    int[] severities = prefs.getSeverities();
    sb.append( "   Severity: " ).append( Arrays.toString( severities ) ).append( ls ); //$NON-NLS-1$
    int[] priorities = prefs.getPriorities();
    sb.append( "   Priorities: " ).append( Arrays.toString( priorities ) ).append( ls ); //$NON-NLS-1$

    sb.append( "   Date: " ).append( prefs.getDueDate() ).append( ls ); //$NON-NLS-1$

    if( prefs.getProjectIds() != null ) {
      sb.append( "   Projects: " ).append( prefs.getProjectIds().size() ).append( ' ' ).append( prefs.getProjectIds() ); //$NON-NLS-1$
    }

    Logger.getLogger().debug( sb.toString() );
  }

}
