/*
 * Checked exception raised by the BDF cache code, carrying a reason and, optionally, the
 * underlying cause.
 */
package com.ellelia.xtest.cpp.scope.bdf.cache;

public class BdfCacheException extends Exception
{
  public BdfCacheException(String reason)
  {
    super(reason);
  }

  public BdfCacheException(String reason, Throwable cause)
  {
    super(reason, cause);
  }

  private static final long serialVersionUID = -3561165491853618044L;
}
