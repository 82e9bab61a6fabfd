package com.ellelia.xtest.reports.api;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

import java.io.IOException;

/**
 * Service publishing generated reports.
 */
public interface IReportPublisherService extends IParasoftService {
  
  /**
   * Check if publisher is enabled for execution
   * @return boolean
   */
  public boolean isPublishEnabled();

  /**
   * @param context {@link ReportPublishConfig} context.
   */
  public void publishReports( IReportInfo report, ReportPublishConfig context, IProgressMonitor monitor ) throws IOException;
  
  /**
   * @return Type of report expected by this publisher.
   */
  public ReportType getExpectedReportType();
  
  /**
   * Factory through which IReportPublisherService instances are obtained; it takes a plain
   * IParasoftServiceContext, so a publisher gets no report-specific settings at creation and reads
   * them from ReportPublishConfig when publishing.
   */
  interface Factory extends IParasoftServiceFactory<IReportPublisherService, IParasoftServiceContext> {}
}
