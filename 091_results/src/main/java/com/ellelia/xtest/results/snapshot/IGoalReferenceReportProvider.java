package com.ellelia.xtest.results.snapshot;

import com.ellelia.xtest.results.xapi.ResultsException;
import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

/**
 * Provides the reference report used when taking a goals snapshot.
 */
public interface IGoalReferenceReportProvider extends IParasoftService {

  /**
   * @return <code>true</code> when a reference report is to be used and can be read
   */
  public boolean isActive();

  /**
   * Reads the reference report.
   * 
   * @throws ResultsException when the reference report is not available
   */
  public IGoalReferenceReport calculateGoalReferenceReport() throws ResultsException;

  /**
   * Factory type that creates the provider as a service for a given service context.
   */
  public interface Factory extends IParasoftServiceFactory<IGoalReferenceReportProvider, IParasoftServiceContext> {}

}
