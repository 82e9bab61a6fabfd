package com.ellelia.xtest.common;

import java.io.File;

/**
 * Utilities for the run time environment. Static methods in this util simply
 * wrap/interpret the static settings defined in <code>java.io.File</code> (for
 * file system related systems such as fileSeparator et al) and those defined in
 * <code>java.lang.System</code>.
 */
public final class UArch {

  public final static String ARCH_WINDOWS = "win32"; //$NON-NLS-1$
  public final static String ARCH_LINUX = "linux"; //$NON-NLS-1$
  public final static String ARCH_MACOSX = "macosx"; //$NON-NLS-1$

  public final static String OS_NAME = "os.name"; //$NON-NLS-1$

  private UArch() {}

  /**
   * Tells if the underlying system file path separtor is the colon. This
   * indicate the underlying system is a variation of the unix-esque system.
   */
  public static boolean archIsUnix() {
    // The check relies on the path-list separator, not the OS name, so any ':' platform counts,
    // macOS included.
    return (File.pathSeparatorChar == ':');
  }

  /**
   * Tells if the underlying system file path separtor is the semicolon. This
   * indicates the underlying system is a variation of the Microsoft Windows
   * system.
   */
  public static boolean archIsWindows() {
    return (File.pathSeparatorChar == ';');
  }

  /**
   * Checks if the operating system name ends with "NT".
   * 
   * @return <code> TRUE </code> if Windows NT, <code> FALSE </code> otherwise.
   */
  public static boolean archIsNT() {
    // os.name is assumed to be set; if the property were absent, endsWith would throw
    // NullPointerException.
    return (System.getProperty( OS_NAME ).endsWith( "NT" )); //$NON-NLS-1$
  }

  public static boolean archIs2000() {
    return (System.getProperty( OS_NAME ).endsWith( "2000" )); //$NON-NLS-1$
  }

  public static boolean archIs95() {
    return (System.getProperty( OS_NAME ).endsWith( "95" )); //$NON-NLS-1$
  }

  public static boolean archIs98() {
    return (System.getProperty( OS_NAME ).endsWith( "98" )); //$NON-NLS-1$
  }

  public static boolean archIsLinux() {
    // This is an exact match, so only an os.name of exactly "Linux" counts.
    return ("Linux".equals( System.getProperty( OS_NAME ) )); //$NON-NLS-1$
  }

  public static boolean archIsMacOSX() {
    return ("Mac OS X".equals( System.getProperty( OS_NAME ) )); //$NON-NLS-1$
  }

  /**
   * Returns current architecture.
   * 
   * @return known architecture string in form of ARCH_* constant, or "unknown"
   */
  public static String getArch() {
    // Windows is tested first through the separator, so the os.name checks run only on
    // ':'-separator systems.
    if( archIsWindows() ) {
      return ARCH_WINDOWS;
    }
    else if( archIsLinux() ) {
      return ARCH_LINUX;
    }
    else if( archIsMacOSX() ) {
      return ARCH_MACOSX;
    }
    else {
      return "unknown"; //$NON-NLS-1$
    }
  }

  /**
   * This is the name of the variable the platform searches for native libraries, chosen once when
   * the class loads. It is public and not final, so it can be reassigned.
   */
  public static String ENV_PATH;

  static {
    if( UArch.archIsWindows() ) {
      ENV_PATH = "PATH"; //$NON-NLS-1$
    }
    else if( UArch.archIsMacOSX() ) {
      // Every non-Windows system other than macOS, including unknown ones, falls back to
      // LD_LIBRARY_PATH.
      ENV_PATH = "DYLD_LIBRARY_PATH"; //$NON-NLS-1$
    }
    else {
      ENV_PATH = "LD_LIBRARY_PATH"; //$NON-NLS-1$
    }
  }
}
