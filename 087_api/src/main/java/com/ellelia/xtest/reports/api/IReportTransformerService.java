package com.ellelia.xtest.reports.api;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

import java.io.File;
import java.io.IOException;

/**
 * Represents report transformers and allows execution of those.
 */
public interface IReportTransformerService extends IReportTransformerDescription,
                                                   IParasoftService {

  /**
   * Generates reports for a given transformer.
   * @param reportFile Report file to be transformed.
   * @param config Base config.
   * @return Generated reports.
   */
  public IReportGenerationResult generateReports( File reportFile,
                                                  ReportTransformerConfig config ) throws IOException;

  /**
   * Factory interface.
   */
  interface Factory extends IParasoftServiceFactory<IReportTransformerService, IParasoftServiceContext> {}
}
