/*
 * Runs an XSLT transform with one fixed stylesheet and writes the output with an "xml" extension.
 * The transformer id is "sate". Unlike HtmlReportTransformer, the stylesheet path is used as
 * given, without an IDE suffix, and no parameter changes the choice.
 */
package com.ellelia.xtest.reports.internal.transformers;

import java.util.Properties;

/**
 * Generates XML reports using the SATE stylesheet.
 */
public class SateReportTransformer extends AbstractXsltReportTransformer {

  public SateReportTransformer() {
    // The path already ends in ".xsl" and is passed without getIdeDependentXslName, so the
    // stylesheet is the same under every IDE.
    super(DEFAULT_REPORT_XSL_FILE_PATH_PART);
  }

  /**
   * @see com.ellelia.xtest.reports.api.IReportTransformerService#getDisplayName()
   */
  public String getDisplayName() {
    return Messages.SATE_TRANSFORMER_NAME;
  }

  /**
   * @see com.ellelia.xtest.reports.api.IReportTransformerService#getId()
   */
  public String getId() {
    return TRANSFORMER_ID;
  }

  /**
   * @see com.ellelia.xtest.reports.internal.transformers.AbstractReportTransformer#getReportExtension(Properties)
   */
  protected String getReportExtension(Properties reportParams) {
    // The extension is fixed, whatever reportParams holds.
    return "xml";
  }

  private final static String TRANSFORMER_ID = "sate";

  public final static String DEFAULT_REPORT_XSL_FILE_PATH_PART = "/com/ellelia/xtest/reports/xsl/sate.xsl";
}
