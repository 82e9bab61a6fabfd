package com.ellelia.xtest.reports.api;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.IOException;

/**
 * Interface that should be implemented by various communication providers to enable them to broadcast report information about an completed session to
 * various destinations through "publishReports" method.
 */
public interface IReportPublisherService extends IParasoftService {

  /**
   * Identifiers for email and disk publishing; getExpectedReportType can return such values.
   */
  public final static String EMAIL_REPORT = "email_report"; //$NON-NLS-1$
  public final static String DISK_REPORT = "disk_report"; //$NON-NLS-1$

  /**
   * Returns true if publishing is enabled in the given context.
   */
  public boolean isPublishEnabled( IParasoftServiceContext context );

  /**
   * Publish the final report via broadcasting communication channel.
   * 
   * @throws IOException is thrown if unable to publish report
   */
  public void publishReports( ReportPublishInfo rpi, IParasoftServiceContext context, IProgressMonitor monitor ) throws IOException;

  /**
   * Returns the expected report type that will be published.
   * 
   * @return the expected report type
   */
  public String getExpectedReportType();
  
}
