/*
 * Produces XUnit output by running one fixed stylesheet through AbstractXsltReportTransformer. The
 * output extension is "xml" and the id is "xunit". The stylesheet choice does not depend on the
 * IDE or on generation parameters.
 */
package com.ellelia.xtest.reports.internal.transformers;

import java.util.Properties;

/**
 * Generates XUnit reports.
 */
public class XUnitReportTransformer extends AbstractXsltReportTransformer {

  public XUnitReportTransformer() {
    // This full ".xsl" path is passed directly, with no IDE suffix added.
    super( DEFAULT_REPORT_XSL_FILE_PATH_PART );
  }

  /**
   * @see com.ellelia.xtest.reports.api.IReportTransformerService#getDisplayName()
   */
  public String getDisplayName() {
    return Messages.XUNIT_TRANSFORMER_NAME;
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
    return "xml";
  }

  /**
   * TransformerUtil.getReportTransformer finds this transformer by this id.
   */
  private final static String TRANSFORMER_ID = "xunit";

  public final static String DEFAULT_REPORT_XSL_FILE_PATH_PART = "/com/ellelia/xtest/reports/xsl/xunit.xsl";
}
