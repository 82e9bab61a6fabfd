package com.ellelia.xtest.cpp.util;

import java.util.Locale;

/**
 * Tells the operating system the process runs on.
 */
public final class UArch {

  /**
   * Read once at class load. A missing property gives an empty name, so every check returns false.
   * English locale keeps the lowercasing independent of the default locale.
   */
  private static final String _OS_NAME = System.getProperty( "os.name", "" ).toLowerCase( Locale.ENGLISH ); //$NON-NLS-1$ //$NON-NLS-2$

  private UArch() {
    // do nothing
  }

  /**
   * @return <code>true</code> on any Windows system
   */
  public static boolean isWindowsOS() {
    return _OS_NAME.startsWith( "windows" ); //$NON-NLS-1$
  }

  /**
   * @return <code>true</code> on any Windows system
   */
  public static boolean archIsWindows() {
    return isWindowsOS();
  }

  /**
   * @return <code>true</code> on Linux
   */
  public static boolean archIsLinux() {
    return _OS_NAME.startsWith( "linux" ); //$NON-NLS-1$
  }

  /**
   * @return <code>true</code> on Solaris (SunOS)
   */
  public static boolean archIsSolaris() {
    return _OS_NAME.startsWith( "sunos" ) || _OS_NAME.startsWith( "solaris" ); //$NON-NLS-1$ //$NON-NLS-2$
  }
}
