package com.ellelia.jtest.common.api;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

import java.io.File;

/**
 * Internal API allowing to collect data about Jtest settings and results during tool run.
 */
public interface IJtestContextRelatedDataCollectorService extends IParasoftService {
  
  /**
   * Sets text report file to collector.
   */
  public void setTextReportFile( File textReportFile );

  /**
   * Returns text report file that is stored in collector.
   */
  public File getTextReportFile();

  /**
   * Returns testing session information that is stored in collector
   */
  public ITestingSessionHistory getTestingSessionHistory();
  
  /**
   * Returns install directory of Jtest.
   */
  public File getInstallDir();

  /**
   * Factory type through which the service framework creates collectors for a given context.
   */
  public interface Factory extends IParasoftServiceFactory<IJtestContextRelatedDataCollectorService, IParasoftServiceContext>{
  }
}
