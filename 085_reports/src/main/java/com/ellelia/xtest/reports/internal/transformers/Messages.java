/*
 * Holds localized strings for transformer display names and for XSL setup messages. The static
 * block has NLS.initMessages fill these public static fields when the class is first initialized.
 */
package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.common.nls.NLS;

public final class Messages extends NLS {
  public static String HTML_TRANSFORMER_NAME;
  public static String XML_TRANSFORMER_NAME;
  public static String SARIF_TRANSFORMER_NAME;
  public static String SARIF_FOR_AZURE_TRANSFORMER_NAME;
  public static String SAST_TRANSFORMER_NAME;
  public static String SATE_TRANSFORMER_NAME;
  public static String XUNIT_TRANSFORMER_NAME;
  public static String CPPUNIT_TRANSFORMER_NAME;
  public static String CSV_TRANSFORMER_NAME;
  public static String PDF_TRANSFORMER_NAME;
  public static String CUSTOM_XSL_TRANSFORMER_NAME;
  public static String NO_CUSTOM_XSL_FILE_SPECIFIED;
  public static String SPECIFIED_XSL_FILE_DOESNT_EXIST;
  public static String TEST_CONFIGURATION_ORIGIN;

  static {
    // This runs on class initialization, so the first read of any field triggers it, and fields
    // used before then do not exist.
    NLS.initMessages( Messages.class );
  }

  private Messages() {}
}
