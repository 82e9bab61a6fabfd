package com.ellelia.xtest.reports.internal.transformers;

import java.util.Properties;

/**
 * Transformations to CppUnit XML report format.
 */
public class CppUnitReportTransformer extends AbstractXsltReportTransformer {

   private static final String TRANSFORMER_ID = "cppunit";

   /**
    * Resolves to "/com/ellelia/xtest/reports/xsl/cppunit.xsl", so renaming the identifier also
    * moves the stylesheet path.
    */
   public static final String DEFAULT_REPORT_XSL_FILE_PATH_PART = "/com/ellelia/xtest/reports/xsl/" + TRANSFORMER_ID + ".xsl";

   public CppUnitReportTransformer() {
      super(DEFAULT_REPORT_XSL_FILE_PATH_PART);
   }


   @Override
   public String getReportFileExt() {
      // The extension is fixed.
      return "xml";
   }

   public String getDisplayName() {
      return Messages.CPPUNIT_TRANSFORMER_NAME;
   }

   public String getId() {
      return TRANSFORMER_ID;
   }

}
