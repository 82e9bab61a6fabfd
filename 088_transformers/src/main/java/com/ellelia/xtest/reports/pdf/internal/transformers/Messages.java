/*
 * NLS.initMessages fills the public static message fields from a resource bundle when this class
 * loads.
 */
package com.ellelia.xtest.reports.pdf.internal.transformers;

import com.ellelia.xtest.common.nls.NLS;

public final class Messages extends NLS {

  public static String PDF_TRANSFORMER_NAME;

  private Messages() {
  }

  static {
    // initialize resource bundle
    NLS.initMessages(Messages.class);
  }
}
