package com.ellelia.xtest.results.api;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.services.api.IControllerInfo;
import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

/**
 * Service that reports the results of an analysis (to the console, a file, a server ...).
 */
public interface IResultReporterService extends IParasoftService {

  /**
   * Factory for creating the service.
   */
  public interface Factory extends IParasoftServiceFactory<IResultReporterService, IParasoftServiceContext> {
  }

  /**
   * Returns the id of this reporter.
   */
  public String getId();

  /**
   * Starts a report.
   * 
   * @param info information about the controller that runs the analysis
   */
  public void openReport( IControllerInfo info );

  /**
   * Reports one result.
   * 
   * @param result the result
   * @param monitor a progress monitor
   */
  public void reportResult( IResult result, IProgressMonitor monitor );

  /**
   * Ends the report.
   * 
   * @param monitor a progress monitor
   */
  public void closeReport( IProgressMonitor monitor );

}
