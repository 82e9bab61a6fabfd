package com.ellelia.xtest.scontrol.internal.vss;

/**
 * Wrapper that extends Exception by a flag indicated that exception might be treated as
 * explainable.
 */
public final class VSSException extends Exception
{

  private static final long serialVersionUID = 1L;

  /**
   * Set once at construction and reported by isExplainable.
   */
  private final boolean _bExplainable;

  public VSSException( String sMessage, Throwable tCause, boolean bExplainable )
  {
    super( sMessage, tCause );
    _bExplainable = bExplainable;
  }

  public VSSException( String sMessage, boolean bExplainable )
  {
    super( sMessage );
    _bExplainable = bExplainable;
  }

  public VSSException( Throwable tCause, boolean bExplainable )
  {
    super( tCause );
    _bExplainable = bExplainable;
  }

  /**
   * Returns <b>true</b> if this exception should be treated as explainable.
   * @return <b>true</b> if this exception should be treated as explainable
   */
  public boolean isExplainable()
  {
    return _bExplainable;
  }
}
