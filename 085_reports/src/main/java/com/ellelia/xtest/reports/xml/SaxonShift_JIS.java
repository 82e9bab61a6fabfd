package com.ellelia.xtest.reports.xml;

import com.icl.saxon.charcode.PluggableCharacterSet;

/**
 * Shift_JIS character set for Saxon, registered with the "encoding.Shift_JIS" property.
 * The NBSP character (160) and surrogate characters are treated as outside the character set.
 */

public class SaxonShift_JIS implements PluggableCharacterSet {

  public static final String SHIFT_JIS_PROPERTY = "encoding.Shift_JIS";

  @Override
  public final boolean inCharset(int c) {
    // NBSP is reported as outside the set so it gets escaped rather than written as a raw byte.
    if (c == 160) { // remove NBSP
      return false;
    }
    // The range 55296 to 57343 covers UTF-16 surrogate code units, which cannot be encoded on
    // their own.
    if (c >= 55296 && c <= 57343) { // remove surrogates
      return false;
    }
    return true;
  }

  public String getEncodingName() {
    return "Shift_JIS";
  }
}
