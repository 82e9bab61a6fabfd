/*
 * Runs the SARIF stylesheet through the XSLT base transformer. The stylesheet name is chosen once
 * in the constructor, from a fixed path part passed through
 * TransformerXslUtil.getIdeDependentXslName. transform brackets the base transformation with
 * USarif.initialize using the stored context and USarif.cleanup, so the SARIF helper's setup
 * covers exactly one run. Subclasses that override transform to adjust parameters still go through
 * this bracket by calling super.
 */
package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.api.IReportGenerationResult;
import com.ellelia.xtest.reports.internal.USarif;
import com.ellelia.xtest.reports.transformers.TransformerXslUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.Properties;

import javax.xml.transform.TransformerFactory;

/**
 * Transformer for generating SARIF format reports
 */
public class SarifReportTransformer extends AbstractXsltReportTransformer
{
   /**
    * Kept only to be handed to USarif.initialize on every transform call.
    */
   final IParasoftServiceContext _context;

   /**
    * @param context  The service context.
    */
   public SarifReportTransformer( IParasoftServiceContext context )
   {
      super( TransformerXslUtil.getIdeDependentXslName( DEFAULT_REPORT_XSL_FILE_PATH_PART ) );
      _context = context;
   }

   @Override
   public String getDisplayName()
   {
      return  Messages.SARIF_TRANSFORMER_NAME;
   }

   @Override
   public String getId()
   {
      return "sarif";
   }

   @Override
   public IReportGenerationResult transform( String sXmlDocFileName, Properties originalParameters, File reportFile,
                                             TransformerFactory xsltFactory) throws ReportException
   {
      // initialize sits outside the try, so cleanup runs only after initialize has returned
      // normally.
      USarif.initialize(_context);
      try {
         return super.transform( sXmlDocFileName, originalParameters, reportFile, xsltFactory );
      } finally {
         // Placed in finally so cleanup also happens when the base transformation throws
         // ReportException.
         USarif.cleanup();
      }
   }

   @Override
   public String getReportFileExt()
   {
      return SARIF_FILE_EXTENSION;
   }

   /**
    * Given without an extension and resolved to the actual stylesheet name in the constructor.
    */
   public static final String DEFAULT_REPORT_XSL_FILE_PATH_PART = "/com/ellelia/xtest/reports/xsl/main_sarif";
   public static final String SARIF_FILE_EXTENSION = "sarif";
}
