package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.api.IReportGenerationResult;
import com.ellelia.xtest.reports.internal.USast;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.Properties;

/**
 * Transforms XML results into SAST reports.
 */
public class SastReportTransformer extends AbstractXsltReportTransformer {

  ////////////////////////////// Constants /////////////////////////////////////////////////

  /**
   * Default report XSL file path part.
   */
  public static final String DEFAULT_REPORT_XSL_FILE_PATH_PART = "/com/ellelia/xtest/reports/xsl/main_sast"; //$NON-NLS-1$

  public static final String SAST_FILE_EXTENSION = "sast";

  /**
   * Kept so each transformation can initialize USast with the context it was built for.
   */
  private final IParasoftServiceContext _context;

  ///////////////////////////////// Constructor(s) /////////////////////////////////////////
  /**
   * Constructs a SAST report transformer used in this local context.
   * @param context the service context used during transformation
   */
  public SastReportTransformer( IParasoftServiceContext context ) {
    super( TransformerUtil.getIdeDependentXslName( DEFAULT_REPORT_XSL_FILE_PATH_PART ) );
    _context = context;
  }

  //////////////////////// API methods - implementation of the IReportTransformer //////////

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName() {
    return Messages.SAST_TRANSFORMER_NAME;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getId() {
    // This id differs from the extension returned by getReportFileExt.
    return "sast-gitlab";
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public IReportGenerationResult transform( String sXmlDocFileName, Properties originalParameters, File reportFile ) throws ReportException
  {
    // USast lives only for this run; cleanup in finally runs even when the transformation fails.
    USast.initialize( _context );
    try {
      return super.transform( sXmlDocFileName, originalParameters, reportFile );
    } finally {
      USast.cleanup();
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String getReportFileExt() {
    return SastReportTransformer.SAST_FILE_EXTENSION;
  }
}
