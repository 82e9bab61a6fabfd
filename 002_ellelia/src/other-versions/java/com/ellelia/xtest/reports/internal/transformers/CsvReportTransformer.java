/*
 * Configures the XSLT report transformer to write CSV: it uses the bundled CSV stylesheet, the id
 * "csv" and the extension "csv".
 */
package com.ellelia.xtest.reports.internal.transformers;

import java.util.Properties;

public class CsvReportTransformer extends AbstractXsltReportTransformer
{

  public static final String TRANSFORMER_ID = "csv";

  private static final String REPORT_XSL_FILE_PATH = "/com/ellelia/xtest/reports/xsl/csv_results_report.xsl";
  
  private static final String CSV_FILE_EXTENSION = "csv";

  public CsvReportTransformer()
  {
    super( REPORT_XSL_FILE_PATH );
  }
  
  @Override
  public String getId()
  {
    return TRANSFORMER_ID;
  }
  
  @Override
  public String getDisplayName()
  {
    return Messages.CSV_TRANSFORMER_NAME;
  }
  
  @Override
  protected String getReportExtension( Properties params )
  {
    return CSV_FILE_EXTENSION;
  }

}
