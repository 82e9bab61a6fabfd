package com.ellelia.xtest.flowanalysis.common;

import java.util.Base64;

/**
 * Conversions between binary data and text.
 */
public final class Convert {

  private Convert() {
    // nothing to do
  }

  /**
   * @return the standard Base64 text of the given bytes
   */
  public static String toBase64String(byte[] aBytes) {
    // A null array throws; an empty array gives an empty string.
    return Base64.getEncoder().encodeToString(aBytes);
  }
}
