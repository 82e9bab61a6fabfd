package com.ellelia.xtest.reports.api;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

import java.io.File;
import java.io.IOException;

/**
 * Provider service giving ability to generate reports.
 */
public interface IReportsService extends IParasoftService {

  /**
   * Generates report in a given file using supplied reporter.
   * @param monitor Progress monitor.
   * @param reporterId ID of the reporter.
   * @param transformerId ID of the transformer.
   * @param sessionFile Session XML result file.
   * @param sReportFile Output report file.
   * @throws IOException If there is an input/output error.
   */
  public File generateReport( IProgressMonitor monitor, String reporterId, String transformerId,
                              File sessionFile, String sReportFile ) throws IOException;

  /**
   * Same as the five-argument overload, with an extra file name for the output; the returned File
   * is the generated report. The parameter is spelled transformerID here but carries the same
   * transformer ID.
   */
  File generateReport(IProgressMonitor monitor, String reporterId, String transformerID, File sessionFile, String sReportFile,
      String fileName) throws IOException;

  /**
   * Returns list of available transformers.
   * @return List of available transformers.
   */
  public IReportTransformerDescription[] getAvailableTransformers();

  /**
   * Factory interface.
   */
  interface Factory extends IParasoftServiceFactory<IReportsService, IParasoftServiceContext> {}
}
