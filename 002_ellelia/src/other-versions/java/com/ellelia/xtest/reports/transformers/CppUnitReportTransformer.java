/*
 * Configures the XSLT report transformer base with the cppunit.xsl stylesheet path, the id
 * "cppunit" and a localized display name, and fixes the output extension.
 */
package com.ellelia.xtest.reports.transformers;

import com.ellelia.xtest.reports.internal.transformers.AbstractXsltReportTransformer;
import com.ellelia.xtest.reports.internal.transformers.Messages;

import java.util.Properties;

public class CppUnitReportTransformer extends AbstractXsltReportTransformer
{
  private static final String TRANSFORMER_ID = "cppunit"; //$NON-NLS-1$

  public final static String  DEFAULT_REPORT_XSL_FILE_PATH_PART = "/com/ellelia/xtest/reports/xsl/cppunit.xsl"; //$NON-NLS-1$

  public CppUnitReportTransformer()
  {
    super( DEFAULT_REPORT_XSL_FILE_PATH_PART );
  }

  public String getDisplayName()
  {
    return Messages.CPPUNIT_TRANSFORMER_NAME;
  }

  public String getId()
  {
    return TRANSFORMER_ID;
  }

  @Override
  protected String getReportExtension( Properties props )
  {
    // The extension is "xml" whatever the properties contain.
    return "xml"; //$NON-NLS-1$
  }
}
