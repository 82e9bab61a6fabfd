/*
 * Sets up the shared XSLT transformer with the xunit stylesheet from the classpath, registers it
 * under the id "xunit", and gives its output files the "xml" extension.
 */
package com.ellelia.xtest.reports.internal.transformers;

public class XUnitReportTransformer extends AbstractXsltReportTransformer {

  private static final String TRANSFORMER_ID = "xunit";

  public static final String DEFAULT_REPORT_XSL_FILE_PATH_PART = "/com/ellelia/xtest/reports/xsl/xunit.xsl";

  public XUnitReportTransformer() {
    super(DEFAULT_REPORT_XSL_FILE_PATH_PART);
  }

  public String getDisplayName() {
    return Messages.XUNIT_TRANSFORMER_NAME;
  }

  public String getId() {
    return TRANSFORMER_ID;
  }

  @Override
  public String getReportFileExt() {
    return "xml";
  }
}
