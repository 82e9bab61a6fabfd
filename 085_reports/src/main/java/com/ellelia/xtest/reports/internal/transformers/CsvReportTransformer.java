package com.ellelia.xtest.reports.internal.transformers;

/**
 * XSLT report transformer that creates CSV report
 *
 */
public class CsvReportTransformer extends AbstractXsltReportTransformer {

  /**
   * Used as the suffix in the output name when the report name ends in xml, e.g. "report_csv.xml".
   */
  public static final String TRANSFORMER_ID = "csv";

  /**
   * xsl file resource path
   */
  private static final String REPORT_XSL_FILE_PATH = "/com/ellelia/xtest/reports/xsl/csv_results_report.xsl";

  /**
   * file extension
   */
  private final static String CSV_FILE_EXTENSION = "csv";

  /**
   * constructor
   */
  public CsvReportTransformer() {
    super( REPORT_XSL_FILE_PATH );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getId() {
    return TRANSFORMER_ID;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName() {
    return Messages.CSV_TRANSFORMER_NAME;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public String getReportFileExt() {
    // The extension is returned without a dot; getReportFile inserts the separator.
    return CSV_FILE_EXTENSION;
  }

}
