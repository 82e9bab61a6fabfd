/*
 * Runs the SARIF transformation with Azure DevOps mode on and suppressed-finding skipping off.
 * These settings override the caller's parameters through a copy, then the parent's transform runs
 * between USarif.initialize and USarif.cleanup.
 */
package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.common.preferences.PropertiesUtil;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.api.IReportGenerationResult;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.Properties;

/**
 * SARIF report transformer which works the same as {@link SarifReportTransformer} but runs the XSL in Azure DevOps mode.
 */
public class SarifForAzureReportTransformer extends SarifReportTransformer {

  public SarifForAzureReportTransformer( IParasoftServiceContext context ) {
    super( context );
  }

  private static final String SARIF_AZURE_MODE = "azure_devops_mode";
  private static final String SARIF_SKIP_SUPPRESSED = "skip_suppressed";

  @Override
  public String getDisplayName() {
    return Messages.SARIF_FOR_AZURE_TRANSFORMER_NAME;
  }

  @Override
  public String getId() {
    return "sarif-azure";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IReportGenerationResult transform( String sXmlDocFileName, Properties originalParameters, File reportFile ) throws ReportException {
    Properties params = new Properties();
    // Parameters are copied so the caller's Properties object is left unchanged.
    PropertiesUtil.safeCopyProperties( originalParameters, params );
    // Both values are set after the copy, so they override whatever the caller passed under these
    // keys.
    params.setProperty( SARIF_AZURE_MODE, Boolean.TRUE.toString() );
    params.setProperty( SARIF_SKIP_SUPPRESSED, Boolean.FALSE.toString() );
    return super.transform( sXmlDocFileName, params, reportFile );
  }
}
