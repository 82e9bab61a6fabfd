package com.ellelia.xtest.reports.api;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * The interface for parasoft xtest report transformer service. 
 */
public interface IReportTransformerService extends IReportTransformerDescription, IParasoftService {

  /**
   * Factory for creating transformer services from a service context.
   */
  public interface Factory extends IParasoftServiceFactory<IReportTransformerService, IParasoftServiceContext> {

  }

  /**
   * Runs a specific reporter.
   * 
   * @param input is a location of file with XML report
   * @param output output location for the resulting files
   * @param settings reporting settings
   * @return information about report files in output directory 
   * @throws IOException if error occurs 
   */
  public IReportGenerationResult generateReports( File input, String output, Properties settings ) throws IOException;
  
}
