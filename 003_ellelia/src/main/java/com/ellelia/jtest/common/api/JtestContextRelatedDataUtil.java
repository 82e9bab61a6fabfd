package com.ellelia.jtest.common.api;

import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;

/**
 * Utility that allows to store data in context of Jtest running.
 */
public class JtestContextRelatedDataUtil {

  /**
   * Static helpers only; not meant to be instantiated.
   */
  private JtestContextRelatedDataUtil() {
  }

  /**
   * Sets occurred text report file to specified context.
   */
  public static void setTextReportFile( IParasoftServiceContext context, File textReportFile ) {
    IJtestContextRelatedDataCollectorService collector = getCollector( context );
    // With no collector service in the context the call does nothing.
    if( collector == null ) {
      return;
    }
    collector.setTextReportFile( textReportFile );
  }

  /**
   * Gets text report file stored in context.
   */
  public static File getTextReportFile( IParasoftServiceContext context ) {
    IJtestContextRelatedDataCollectorService collector = getCollector( context );
    // Null means either no collector service in the context or no report file stored yet.
    if( collector == null ) {
      return null;
    }
    return collector.getTextReportFile();
  }

  private static IJtestContextRelatedDataCollectorService getCollector( IParasoftServiceContext context ) {
    return ServiceUtil.getService( IJtestContextRelatedDataCollectorService.class, context );
  }
}
