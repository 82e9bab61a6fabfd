/*
 * Describes a CppUnit XML report transformer: the constructor hands the superclass a fixed
 * cppunit.xsl stylesheet path, and the overrides supply its localized display name, the id
 * "cppunit" and the "xml" file extension.
 */
package com.ellelia.xtest.reports.transformers;

import com.ellelia.xtest.reports.internal.transformers.AbstractXsltReportTransformer;
import com.ellelia.xtest.reports.internal.transformers.Messages;

/**
 * Transformer to CppUnit XML report format.
 */
public class CppUnitReportTransformer extends AbstractXsltReportTransformer {

  private static final String TRANSFORMER_ID = "cppunit"; //NON-NLS-1$

  /**
   * Public, so other code can refer to the same stylesheet path the no-argument constructor passes
   * up.
   */
  public static final String DEFAULT_REPORT_XSL_FILE_PATH_PART =
      "/com/ellelia/xtest/reports/xsl/cppunit.xsl"; //NON-NLS-1$

  /**
   * Default constructor.
   */
  public CppUnitReportTransformer() {
    super( DEFAULT_REPORT_XSL_FILE_PATH_PART );
  }

  @Override
  public String getDisplayName() {
    return Messages.CPPUNIT_TRANSFORMER_NAME;
  }

  @Override
  public String getId() {
    return TRANSFORMER_ID;
  }

  @Override
  public String getReportFileExt() {
    return "xml"; //NON-NLS-1$
  }

}
