/*
 * Acts as the "xml" transformer without transforming anything. generateReports returns the input
 * XML file itself as the report. It ignores the output directory and the parameters, and adds no
 * developer reports.
 */
package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.reports.api.IReportGenerationResult;
import com.ellelia.xtest.reports.api.IReportTransformerService;
import com.ellelia.xtest.reports.internal.ReportInfo;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Noop generator of XML reports.
 */
public class XMLReportTransformer implements IReportTransformerService {

  /**
   * @see com.ellelia.xtest.reports.api.IReportTransformerService#getDisplayName()
   */
  public String getDisplayName() {
    return Messages.XML_TRANSFORMER_NAME;
  }

  /**
   * @see com.ellelia.xtest.reports.api.IReportTransformerService#getId()
   */
  public String getId() {
    return "xml";
  }

  /**
   * @see com.ellelia.xtest.reports.api.IReportTransformerService#generateReports(java.io.File,
   *      java.lang.String, java.util.Properties)
   */
  public IReportGenerationResult generateReports( File reportXMLFile, String sReportOutputDir, Properties params ) throws IOException {
    // The additional files are passed as null, unlike the empty array HtmlReportTransformer uses
    // when it has no parent directory.
    ReportInfo managerReportInfo = new ReportInfo( reportXMLFile, null );
    // No developer reports are added, so getDevelopers on this result returns an empty array.
    return new ReportGenerationResult( managerReportInfo );
  }
}
