/*
 * Builds GitLab SAST reports through the XSLT base transformer, with the stylesheet path resolved
 * from a fixed path part and the service context when the object is constructed. As with SARIF,
 * transform wraps the base transformation in USast.initialize and USast.cleanup. The v14 variant
 * is decided on every getId and getReportNameSuffix call by reading the "report.format"
 * preference. With v14 active the id is "sast-gitlab-v14" and the name suffix is "v14"; otherwise
 * the id is "sast-gitlab" and the suffix is null.
 */
package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.api.IReportGenerationResult;
import com.ellelia.xtest.reports.internal.USast;
import com.ellelia.xtest.reports.transformers.TransformerXslUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.Properties;

import javax.xml.transform.TransformerFactory;

/**
 * The SAST report transformer module.
 */
public class SastReportTransformer extends AbstractXsltReportTransformer
{
   private final IParasoftServiceContext _context;

   /**
    * @param context  An application's service context.
    */
   public SastReportTransformer( IParasoftServiceContext context )
   {
      // The stylesheet is fixed at construction, while the v14 choice below is re-read on each
      // call, so later preference changes affect the id and suffix but not the stylesheet.
      super( TransformerXslUtil.resolveXslVersionPath( DEFAULT_REPORT_XSL_FILE_PATH_PART, context ) );
      _context = context;
   }

   @Override
   public String getDisplayName()
   {
      return  Messages.SAST_TRANSFORMER_NAME;
   }

   @Override
   public String getId()
   {
      // Example: with report.format set to "sast-gitlab-v14", this returns "sast-gitlab" + '-' +
      // "v14", which is "sast-gitlab-v14".
      if ( isSastV14() ) {
         return "sast-gitlab" + '-' + SAST_V14_REPORT_NAME_SUFFIX;
      }

      return "sast-gitlab";
   }

   @Override
   public IReportGenerationResult transform( String sXmlDocFileName, Properties originalParameters, File reportFile,
                                             TransformerFactory xsltFactory ) throws ReportException
   {
      USast.initialize(_context);
      try {
         return super.transform( sXmlDocFileName, originalParameters, reportFile, xsltFactory );
      } finally {
         // In finally so USast state is released even when the transformation fails.
         USast.cleanup();
      }
   }

   @Override
   public String getReportFileExt()
   {
      return SAST_FILE_EXTENSION;
   }
   
   @Override
   protected String getReportNameSuffix()
   {
      // Null when not v14, so the plain SAST report gets no extra name suffix from this class.
      return isSastV14() ? SAST_V14_REPORT_NAME_SUFFIX : null;
   }

   private boolean isSastV14() {
      // This is a substring test, so a list such as "xml,sast-gitlab-v14" matches, while
      // "sast-gitlab" alone, or an unset (null) property, yields false.
      String reportFormats = _context.getPreferences().getProperty("report.format");
      if (reportFormats != null && reportFormats.contains("sast-gitlab-v14")) {
         return true;
      }
      return false;
   }
   
   public static final String DEFAULT_REPORT_XSL_FILE_PATH_PART = "/com/ellelia/xtest/reports/xsl/main_sast";
   public static final String SAST_FILE_EXTENSION = "sast";
   private static final String SAST_V14_REPORT_NAME_SUFFIX = "v14";
}
