package com.ellelia.xtest.scontrol.internal.serena.api9;

/**
 * Simple bean for holding Serena Dimensions information about client version and path to its
 * root directory.
 *
 */
public class DMRoot
{
  //////////////////////
  // Fields

  private final SerenaVersion _version;
  /**
   * Root directory of the Dimensions client; held as given, so a trailing separator is neither
   * added nor stripped here.
   */
  private final String _sDMRoot;


  //////////////////////
  // Methods

  public DMRoot( SerenaVersion version, String sDMRoot )
  {
    _version = version;
    _sDMRoot = sDMRoot;
  }


  public SerenaVersion getVersion()
  {
    return _version;
  }


  public String getDMRoot()
  {
    return _sDMRoot;
  }


  @Override
  public String toString()
  {
    // Renders as "[<version>]: <root>"; a null version or root prints as "null" instead of
    // failing.
    return new StringBuilder().append( '[' ).append( _version ).append( "]: " ).append( _sDMRoot ).toString();
  }
}
