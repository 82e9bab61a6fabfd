package com.ellelia.xtest.reports.transformers;

import com.ellelia.xtest.reports.internal.transformers.AbstractParameterizableReportTransformer;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * An abstract report transformer that produces HTML content in output file.
 */
@SuppressWarnings("deprecation")
public abstract class AbstractHtmlBasedReportTransformer extends AbstractParameterizableReportTransformer {

  /**
   * Constructor.
   * 
   * @param context             service context
   * @param sDefaultXslFilePath path to the default XSL document
   */
  protected AbstractHtmlBasedReportTransformer( IParasoftServiceContext context,
                                                String sDefaultXslFilePath ) {
    // The path is handed to the parameterizable base, which uses it when no other stylesheet is
    // configured.
    super( context, sDefaultXslFilePath );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IParasoftServiceContext getContext() {
    // Overridden only to keep the inherited behaviour; the result is whatever the base class
    // holds.
    return super.getContext();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getDefaultReportXslFilePath() {
    // Returns the path given to the constructor through the base class, unchanged.
    return super.getDefaultReportXslFilePath();
  }
}
