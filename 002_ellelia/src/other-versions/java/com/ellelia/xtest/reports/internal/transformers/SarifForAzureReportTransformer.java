/*
 * Builds SARIF reports tuned for Azure DevOps by reusing the plain SARIF transformer with two
 * stylesheet parameters forced to fixed values. transform copies the caller's parameters into a
 * new Properties object, sets Azure mode to "true" and skip-suppressed to "false", and hands the
 * result to the parent, which runs the SARIF stylesheet. The id and the report name suffix both
 * come from one constant, so the id is "sarif-azure".
 */
package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.common.preferences.PropertiesUtil;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.api.IReportGenerationResult;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.Properties;

import javax.xml.transform.TransformerFactory;

/**
 * A SARIF report transformer which parameters are set for Azure DevOps integration.
 */
public class SarifForAzureReportTransformer extends SarifReportTransformer
{
   private static final String SARIF_AZURE_MODE = "azure_devops_mode";
   private static final String SARIF_SKIP_SUPPRESSED = "skip_suppressed";
   private static final String SARIF_AZURE_REPORT_NAME_SUFFIX = "azure";
   
   /**
    * @param context  The service context.
    */
   public SarifForAzureReportTransformer( IParasoftServiceContext context )
   {
      super( context );
   }

   @Override
   public String getDisplayName()
   {
      return Messages.SARIF_FOR_AZURE_TRANSFORMER_NAME;
   }

   @Override
   public String getId()
   {
      return "sarif" + '-' + SARIF_AZURE_REPORT_NAME_SUFFIX; 
   }

   @Override
   public IReportGenerationResult transform(
      String sXmlDocFileName, Properties originalParameters, File reportFile, TransformerFactory xsltFactory
   ) throws ReportException
   {
      // The overrides below go onto this new object rather than onto originalParameters, so the
      // caller's Properties never receives the Azure keys from these calls.
      Properties params = new Properties();
      PropertiesUtil.safeCopyProperties( originalParameters, params );

      // setProperty replaces any value for the same key, so these two settings win over whatever
      // the caller passed for them.
      params.setProperty( SARIF_AZURE_MODE, Boolean.TRUE.toString() );
      params.setProperty( SARIF_SKIP_SUPPRESSED, Boolean.FALSE.toString() );
      
      // The parent's transform wraps this run in USarif initialize/cleanup, so that setup is not
      // repeated here.
      return super.transform( sXmlDocFileName, params, reportFile, xsltFactory );
   }

   @Override
   protected String getReportNameSuffix()
   {
      return SARIF_AZURE_REPORT_NAME_SUFFIX;
   }
}
