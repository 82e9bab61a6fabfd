/*
 * Holds human-readable transformer names and two custom-stylesheet error texts as public static
 * fields. The static initializer passes the class to NLS.initMessages. It runs once when the class
 * is initialized, which happens before any outside read of a field. The private constructor keeps
 * the class from being instantiated.
 */
package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.common.nls.NLS;

public final class Messages extends NLS {

  // human readable name for transformers
  public static String HTML_TRANSFORMER_NAME;
  public static String XML_TRANSFORMER_NAME;
  public static String SATE_TRANSFORMER_NAME;
  public static String XUNIT_TRANSFORMER_NAME;
  public static String CPPUNIT_TRANSFORMER_NAME;
  public static String CSV_TRANSFORMER_NAME;
  public static String PDF_TRANSFORMER_NAME;
  public static String CUSTOM_XSL_TRANSFORMER_NAME;
  public static String SARIF_TRANSFORMER_NAME;
  public static String SARIF_FOR_AZURE_TRANSFORMER_NAME;
  public static String SAST_TRANSFORMER_NAME;

  public static String NO_CUSTOM_XSL_FILE_SPECIFIED;
  public static String SPECIFIED_XSL_FILE_DOESNT_EXIST;

  /**
   * Private constructor prevents instantiation
   */
  private Messages() {
    // nothing
  }

  static {
    // A first read such as Messages.HTML_TRANSFORMER_NAME triggers this call.
    NLS.initMessages( Messages.class );
  }
}
