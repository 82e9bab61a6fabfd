/*
 * Passes the generated report XML through without transforming it. generateReports wraps the given
 * file in a ReportInfo whose second argument is null and returns it as the result, so both the id
 * and the file extension are "xml".
 */
package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.reports.api.IReportGenerationResult;
import com.ellelia.xtest.reports.api.IReportTransformerService;
import com.ellelia.xtest.reports.api.ReportTransformerConfig;
import com.ellelia.xtest.reports.internal.ReportInfo;

import java.io.File;
import java.io.IOException;

/**
 * Report transformer specialized for 'xml' format. Will not do anything.
 */
public class XMLReportTransformer implements IReportTransformerService {

  public String getDisplayName() {
    return Messages.XML_TRANSFORMER_NAME;
  }

  public String getId() {
    return "xml";
  }

  /**
   * The config argument is ignored, and the same reportXMLFile object comes back inside the
   * result.
   */
  public IReportGenerationResult generateReports( File reportXMLFile, ReportTransformerConfig reportTransformerConfig )
      throws IOException {
    //don't do any transformation, return resulting XML
    return new ReportGenerationResult(new ReportInfo(reportXMLFile, null));
  }

  public String getReportFileExt() {
    return "xml";
  }
}
