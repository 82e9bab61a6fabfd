/*
 * Prints a coverage report to the console once a results run ends. Opening a report and receiving
 * individual results do nothing. At close it looks up the coverage service, checks that coverage
 * is enabled for the service's session manager, and hands the context, manager and console to
 * CoverageConsoleWriter.
 */
package com.ellelia.xtest.reports.txt;

import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.coverage.api.ICoverageService;
import com.ellelia.xtest.coverage.api.ICoverageSessionManager;
import com.ellelia.xtest.reports.xml.CoverageReporterService;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.services.api.IControllerInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

public class CoverageConsoleReporterService implements IResultReporterService {

  private final IParasoftServiceContext _context;

  public CoverageConsoleReporterService( IParasoftServiceContext context ) {
    _context = context;
  }

  @Override
  public String getId() {
    return "CoverageConsoleReporter";
  }

  @Override
  public void openReport( IControllerInfo controllerInfo ) {/**/}

  @Override
  public void reportResult( IResult result, IProgressMonitor monitor ) {/**/}

  @Override
  public void closeReport( IProgressMonitor monitor ) {
    // Without a coverage service nothing is printed beyond this warning.
    ICoverageService service = ServiceUtil.getService( ICoverageService.class, _context );
    if (service == null) {
      Logger.getLogger().warn( "Coverage service is not available." );
      return;
    }
    ICoverageSessionManager manager = service.getSessionManager();
    // When coverage is off the console stays untouched; not even a header is written.
    if (!CoverageReporterService.isCoverageEnabled( manager )) {
      return;
    }
    IConsole console = ConsoleServiceUtil.getConsoleSafe( _context );
    CoverageConsoleWriter.write( _context, manager, console );
  }
}
