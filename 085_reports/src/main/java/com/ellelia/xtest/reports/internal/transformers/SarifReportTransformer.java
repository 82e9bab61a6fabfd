package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.api.IReportGenerationResult;
import com.ellelia.xtest.reports.internal.USarif;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.Properties;

/**
 * Transforms XML results into SARIF reports.
 */
public class SarifReportTransformer extends AbstractXsltReportTransformer{

  ////////////////////////////// Constants /////////////////////////////////////////////////

  /**
   * Default report XSL file path part.
   */
  public static final String DEFAULT_REPORT_XSL_FILE_PATH_PART = "/com/ellelia/xtest/reports/xsl/main_sarif"; //$NON-NLS-1$

  public static final String SARIF_FILE_EXTENSION = "sarif";

  /**
   * Kept so each transformation can initialize USarif with the context it was built for.
   */
  final IParasoftServiceContext _context;

  ///////////////////////////////// Constructor(s) /////////////////////////////////////////
  /**
   * Constructs a SARIF report transformer used in this local context.
   * @param context the service context used during transformation
   */
  public SarifReportTransformer( IParasoftServiceContext context ) {
    super( TransformerUtil.getIdeDependentXslName( DEFAULT_REPORT_XSL_FILE_PATH_PART ) );
    _context = context;
  }

  //////////////////////// API methods - implementation of the IReportTransformer //////////

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName() {
    return Messages.SARIF_TRANSFORMER_NAME;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getId() {
    return "sarif";
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public IReportGenerationResult transform( String sXmlDocFileName, Properties originalParameters, File reportFile ) throws ReportException
  {
    // USarif is set up for the run and cleaned up in finally, so its state is released even when
    // the transformation throws. Runs that overlap on shared state are not guarded here.
    USarif.initialize( _context );
    try {
      return super.transform( sXmlDocFileName, originalParameters, reportFile );
    } finally {
      USarif.cleanup();
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String getReportFileExt() {
    return SarifReportTransformer.SARIF_FILE_EXTENSION;
  }
}
