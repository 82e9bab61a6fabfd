package com.ellelia.xtest.common.parallel.java;

import java.util.Locale;

/**
 * Number of processors of this machine: asked from the system tools on Windows, macOS, Solaris
 * and AIX (see the {@link ICPUParser}s), taken from the Java runtime elsewhere.
 */
final class CPUSystemUtil {

  private static volatile Integer _NUM_PROCESSORS = null;

  private CPUSystemUtil() {
    // static helpers only
  }

  /**
   * @return the number of processors, at least 1
   */
  static int numProcessors() {
    // Not locked: concurrent first calls may each compute the count. The volatile field publishes
    // whichever value is written.
    if( _NUM_PROCESSORS == null ) {
      // The English locale keeps the lower-casing independent of the default locale.
      ICPUParser parser = createParser( System.getProperty( "os.name", "" ).toLowerCase( Locale.ENGLISH ) );
      int processors = (parser != null) ? parser.numProcessors() : Runtime.getRuntime().availableProcessors();
      // A parser result of 0 or less becomes 1.
      _NUM_PROCESSORS = Integer.valueOf( Math.max( processors, 1 ) );
    }
    return _NUM_PROCESSORS.intValue();
  }

  private static ICPUParser createParser( String sOsName ) {
    if( sOsName.startsWith( "windows" ) ) {
      return new Win32CPUParser();
    }
    if( sOsName.startsWith( "mac" ) ) {
      return new MacOSXCPUParser();
    }
    if( sOsName.startsWith( "sunos" ) || sOsName.startsWith( "solaris" ) ) {
      return new SolarisCPUParser();
    }
    if( sOsName.startsWith( "aix" ) ) {
      return new AIXCPUParser();
    }
    return null;
  }
}
