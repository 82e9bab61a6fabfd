package com.ellelia.xtest.common.langutil;

import org.apache.commons.lang.math.NumberUtils;

/// @cond
//This is utility for getting number from string
public class XNumberUtils
{
  /**
   * Delegates to commons-lang NumberUtils, so accepted formats such as hex and type suffixes
   * follow that library.
   */
  public static final boolean isNumber( String sNumber )
  {
    return NumberUtils.isNumber( sNumber );
  }

  /**
   * Callers should check isNumber first, since NumberUtils throws NumberFormatException on
   * unparseable text.
   */
  public static Number createNumber( String sNumber )
  {
    return NumberUtils.createNumber( sNumber );
  }
}
/// @endcond
