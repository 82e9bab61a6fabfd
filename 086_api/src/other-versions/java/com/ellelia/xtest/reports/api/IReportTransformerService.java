package com.ellelia.xtest.reports.api;

import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

import java.io.File;
import java.io.IOException;

/**
 * Service used to transform Parasoft result data to final report format.
 */
public interface IReportTransformerService extends IReportTransformerDescription, IParasoftService {

  /**
   * @deprecated Use {@link #generateReports(File, ReportTransformerConfig, IConsole)}
   */
  @Deprecated
  IReportGenerationResult generateReports( File xResultDataFile, ReportTransformerConfig cfg ) throws IOException;

  /**
   * Generates reports; by default the console is ignored and the two-argument variant is used.
   */
  default IReportGenerationResult generateReports( File xResultDataFile, ReportTransformerConfig cfg, IConsole console )
    throws IOException {
    // Default delegates to the deprecated two-argument variant, dropping the console;
    // implementations that want console output must override this method.
    return generateReports( xResultDataFile, cfg );
  }

  /**
   * Factory type through which the service is obtained, typed to the generic service context.
   */
  interface Factory extends IParasoftServiceFactory<IReportTransformerService, IParasoftServiceContext> {}
}
