package com.ellelia.xtest.reports.internal.transformers;

/**
 * Transforms XML results into XML files with SATE format.
 */
public class SateReportTransformer extends AbstractXsltReportTransformer {

  ////////////////////////////// Constants /////////////////////////////////////////////////

  /**
   * Default transformer's id.
   */
  private static final String TRANSFORMER_ID = "sate"; //$NON-NLS-1$

  /**
   * Default report XSL file path part.
   */
  public static final String DEFAULT_REPORT_XSL_FILE_PATH_PART = "/com/ellelia/xtest/reports/xsl/sate.xsl"; //$NON-NLS-1$
  
  ///////////////////////////////// Constructor(s) /////////////////////////////////////////

  /**
   * Constructs a SATE report transformer used in this local context.
   */
  public SateReportTransformer() {
    // Unlike the other transformers, this path is used as given and not passed through
    // getIdeDependentXslName, and it already includes the .xsl suffix.
    super( DEFAULT_REPORT_XSL_FILE_PATH_PART );
  }

  //////////////////////// API methods - implementation of the IReportTransformer //////////

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName() {
    return Messages.SATE_TRANSFORMER_NAME;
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
  public String getReportFileExt() {
    // SATE output is XML, so the report gets the .xml extension.
    return "xml"; //$NON-NLS-1$
  }
}
