package com.ellelia.jtest.controller.internal.preanalyser;

import com.ellelia.jtest.controller.api.configuration.IJtestApplicationContext;
import com.ellelia.jtest.controller.api.utdata.IUTDataToCoverageService;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.Collection;

/**
 * Pre-analysis of the input scope: hands the project files to the unit test data service, so the
 * unit test results are mapped to the tested code before the analyzers run.
 */
public class PreAnalysisHandler {

  private final IJtestApplicationContext _context;

  public PreAnalysisHandler( IJtestApplicationContext context ) {
    _context = context;
  }

  /**
   * @param inputs the project files of the scope
   * @param monitor progress of the pre-analysis
   */
  public void process( Collection<ITestableInput> inputs, IProgressMonitor monitor ) {
    // One unit of work. The finally block ticks and ends it even when there is no service or
    // processInput throws.
    monitor.startTask( 1 );
    try {
      IUTDataToCoverageService service = ServiceUtil.getService( IUTDataToCoverageService.class, _context );
      // Without the service, the inputs reach no unit test data handling, but the progress still
      // completes.
      if( service == null ) {
        Logger.getLogger().debug( "No unit test data service, pre-analysis skipped." ); //$NON-NLS-1$
        return;
      }
      service.processInput( inputs );
    } finally {
      monitor.tick();
      monitor.endTask();
    }
  }
}
