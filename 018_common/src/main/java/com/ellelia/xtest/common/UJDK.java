package com.ellelia.xtest.common;

import com.ellelia.xtest.common.text.UString;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * JDK-specific utility functions.
 */
public final class UJDK {

  /**
   * Flag that enables assertions within a java process.
   */
  public static final String FLAG_ENABLE_ASSERTIONS = "-ea"; //$NON-NLS-1$

  /**
   * The first JDK version that supports assertions.
   */
  public static final double JDK_VERSION_WITH_ASSERTS = 1.4;

  /**
   * System property key of the current Java version.
   */
  public static final String JAVA_VERSION = "java.version"; //$NON-NLS-1$

  /**
   * JDK Version 1.0 Standard final
   */
  public static final String VERSION1_0 = "1.0"; //$NON-NLS-1$

  /**
   * JDK Version 1.1 Standard
   */
  public static final String VERSION1_1 = "1.1"; //$NON-NLS-1$

  /**
   * JDK Version 1.2 Standard
   */
  public static final String VERSION1_2 = "1.2"; //$NON-NLS-1$

  /**
   * JDK Version 1.3 Standard final
   */
  public static final String VERSION1_3 = "1.3"; //$NON-NLS-1$

  /**
   * JDK Version 1.4 Standard final
   */
  public static final String VERSION1_4 = "1.4"; //$NON-NLS-1$

  /**
   * JDK Version 1.5 Standard final
   */
  public static final String VERSION1_5 = "1.5"; //$NON-NLS-1$

  /**
   * JDK Version 1.6 Standard final
   */
  public static final String VERSION1_6 = "1.6"; //$NON-NLS-1$

  /**
   * JDK Version 1.7 Standard final
   */
  public static final String VERSION1_7 = "1.7"; //$NON-NLS-1$

  /**
   * JDK Version 1.1
   */
  public static final int JDK1_1 = 0x00010000;

  /**
   * JDK Version 1.2
   */
  public static final int JDK1_2 = 0x00020000;

  /**
   * JDK Version 1.3
   */
  public static final int JDK1_3 = 0x00030000;

  /**
   * JDK Version 1.4
   */
  public static final int JDK1_4 = 0x00040000;

  /**
   * JDK Version 1.5
   */
  public static final int JDK1_5 = 0x00050000;

  /**
   * JDK Version 1.6
   */
  public static final int JDK1_6 = 0x00060000;

  /**
   * JDK Version 1.7
   */
  public static final int JDK1_7 = 0x00070000;

  /**
   * JDK Version 1.8
   */
  public static final int JDK1_8 = 0x00080000;

  /**
   * JDK Version 9
   */
  public static final int JDK9 = 0x00090000;

  /**
   * JDK Version 10
   */
  public static final int JDK10 = 0x000A0000;

  /**
   * JDK Version 11
   */
  public static final int JDK11 = 0x000B0000;

  /**
   * JDK Version 12
   */
  public static final int JDK12 = 0x000C0000;

  /**
   * JDK Version 13
   */
  public static final int JDK13 = 0x000D0000;

  /**
   * JDK Version 14
   */
  public static final int JDK14 = 0x000E0000;

  /**
   * JDK Version 15
   */
  public static final int JDK15 = 0x000F0000;

  /**
   * JDK Version 16
   */
  public static final int JDK16 = 0x00100000;

  /**
   * JDK Version 17
   */
  public static final int JDK17 = 0x00110000;

  private UJDK() {}

  /**
   * Checks if the current <code> java.version </code> is a version of (JDK)
   * version 1.6.
   * 
   * @return <code> TRUE </code> if this version is 1.6 (or a later version
   *         like 7.1), <code> FALSE </code> otherwise.
   */
  public static boolean isJdk1_6orHigher() {
    // The constants hold the major version in the upper 16 bits, so a plain >= compares majors;
    // for example "1.8.0_201" gives 8<<16, which is 0x80000 and >= JDK1_6.
    return jdkVersionToInteger( System.getProperty( JAVA_VERSION ) ) >= JDK1_6;
  }

  /**
   * Checks if the current <code> java.version </code> is a version of (JDK)
   * version 9.
   * 
   * @return <code> TRUE </code> if this version is 9 (or a later version
   *         like 9.1), <code> FALSE </code> otherwise.
   */
  public static boolean isJdk9orHigher() {
    return jdkVersionToInteger( System.getProperty( JAVA_VERSION ) ) >= JDK9;
  }

  /**
   * Checks if the current <code> java.version </code> is a version of (JDK)
   * version 16.
   * 
   * @return <code> TRUE </code> if this version is 16 (or a later version
   *         like 16.1), <code> FALSE </code> otherwise.
   */
  public static boolean isJdk16orHigher() {
    return jdkVersionToInteger( System.getProperty( JAVA_VERSION ) ) >= JDK16;
  }

  /**
   * Converts the JDK version string into an integer. <p> The format of the JDK
   * version string is <code> major . minor. micro_release-patch </code>, where
   * major, minor, micro and release are numbers and patch is a string like
   * beta-2, ea-5, etc. An example version is 1.3.1_02-beta-3
   * 
   * @param sVersion
   *          JDK version string
   * 
   * @return The integer corresponding to the <code> sVersion </code>. Returns
   *         0 if there is an error in parsing version string.
   */
  public static long jdkVersionToInteger( String sVersion ) {
    if( sVersion == null || sVersion.length() <= 0 ) {
      return 0;
    }
    // For "1.x" versions keep only the minor version number
    if( sVersion.length() >= 3 && sVersion.charAt( 0 ) == '1' && sVersion.charAt( 1 ) == '.' ) {
      sVersion = sVersion.substring( 2, 3 );
    }
    else {
      // Find index of first period, or else of first hyphen char.
      int nIndex = sVersion.indexOf( '.' );
      if( nIndex != -1 ) {
        // Chop off periods, underscores and patch version.
        sVersion = sVersion.substring( 0, nIndex );
      }
      else if( (nIndex = sVersion.indexOf( '-' )) != -1 ) {
        // Chop hyphen to get rid of patch version.
        sVersion = sVersion.substring( 0, nIndex );
      }
    }

    try {
      // The major goes into the upper 16 bits to match the JDK* constants, for example 11<<16 =
      // 0xB0000. A string like "17+35" does not parse and gives 0.
      return Integer.parseInt( sVersion ) << 16;
    }
    catch( NumberFormatException nfe ) {
      Logger.getLogger().warn( nfe );
      return 0;
    }
  }

  /**
   * Compares two Java versions.
   * 
   * @param fromVer
   *          first version to compare with
   * @param toVer
   *          second version to compare with
   * @return 1 if fromVer greater than toVer; 0 if those versions are equal; -1
   *         is fromVer lower than toVer
   * @throws IllegalArgumentException
   *           if at least one parameters is not valid Java version
   */
  public static int compareJavaVersions( String fromVer, String toVer )
    throws IllegalArgumentException {
    final String SPLIT = "[._]";
    // Everything except digits, '.' and '_' is removed first, so "1.8.0_201-b09" becomes
    // "1.8.0_20109".
    fromVer = UString.getNotNull( fromVer ).replaceAll( "\\+.*", "" ).replaceAll( "[^\\d_.]", "" );
    toVer = UString.getNotNull( toVer ).replaceAll( "\\+.*", "" ).replaceAll( "[^\\d_.]", "" );

    if( !Pattern.compile( "\\d+" ).matcher( fromVer ).find() ) {
      // Input with no digits becomes empty, and splitting "" gives one empty element, so the
      // length checks below never throw in practice.
      fromVer = "";
    }
    if( !Pattern.compile( "\\d+" ).matcher( toVer ).find() ) {
      toVer = "";
    }

    String[] fs = UString.getNotNull( fromVer ).split( SPLIT );
    String[] ts = UString.getNotNull( toVer ).split( SPLIT );
    if( fs.length < 1 ) {
      throw new IllegalArgumentException( fromVer );
    }
    if( ts.length < 1 ) {
      throw new IllegalArgumentException( toVer );
    }

    int[] fi = getIntArrayVersion( fs );
    int[] ti = getIntArrayVersion( ts );

    // Only the shared prefix is compared, so "1.8" and "1.8.0" count as equal. At most three
    // components are used, so "1.8.0_201" and "1.8.0_202" also count as equal.
    int s = (fi.length < ti.length) ? fi.length : ti.length;
    for( int i = 0; i < s; i++ ) {
      if( (fi[i] - ti[i]) != 0 ) {
        return ((fi[i] - ti[i]) > 0) ? 1 : -1;
      }
    }
    return 0;
  }

  /**
   * Returns a minimal string representation from a long string version. If the
   * long Java version string cannot be reduced the long Java version string is
   * returned.
   * 
   * @param longVersionStr
   *          long Java version string
   * @return always a non-<code>null</code> value
   */
  public static String getVersionStr( String longVersionStr ) {
    longVersionStr = UString.getNotNull( longVersionStr );
    int iStart = longVersionStr.indexOf( "\"" );
    int iStop = longVersionStr.lastIndexOf( "\"" );

    if( iStart >= 0 && iStop >= 0 && iStop > iStart ) {
      // If quotes exist, the text between the first and last quote wins, for example `java version
      // "1.8.0_201"` gives 1.8.0_201.
      return longVersionStr.substring( iStart + 1, iStop );// text between the quotes
    }
    iStart = longVersionStr.indexOf( VERSION_SPACE );
    if( iStart >= 0 ) {
      // Without quotes, the text after the first "version " is returned, for example "openjdk
      // version 17" gives "17".
      return longVersionStr.substring( iStart + VERSION_SPACE.length() );//skip version
    }
    return longVersionStr;
  }

  private static int[] getIntArrayVersion( String[] asVersions ) {
    int MAX_VERSION_SIZE = 3;
    // This is capped at three components; parts that are not numbers, such as an empty string,
    // count as 0.
    int size = (asVersions.length < MAX_VERSION_SIZE) ? asVersions.length : MAX_VERSION_SIZE;
    int[] aIntVersions = new int[size];
    for( int i = 0; i < aIntVersions.length; i++ ) {
      try {
        aIntVersions[i] = Integer.parseInt( asVersions[i] );
      }
      catch( NumberFormatException nfe ) {
        aIntVersions[i] = 0;
      }
    }
    return aIntVersions;
  }

  private final static String VERSION_SPACE = "version ";

  /**
   * Returns java executable command (java or java.exe).
   * 
   * @return java executable name
   */
  public static String getJavaExecutableCommand() {
    if( USystem.isWindowsOS() ) {
      return "java.exe";
    }
    return "java";
  }

  /**
   * Returns full pathname of current JRE executable command.
   * For instance: C:\java\jdk160\bin\java.exe on Windows or /usr/lib/jvm/java/bin/java on Linux.
   * 
   * @return full pathname of current JRE executable command
   */
  public static String getCurrentJREExecutableCommand() {
    String jrePath = System.getProperty( "java.home" ); //$NON-NLS-1$
    StringBuilder execBuilder = new StringBuilder();
    execBuilder.append( jrePath );
    execBuilder.append( IStringConstants.FILE_SEPARATOR );
    execBuilder.append( "bin" ); //$NON-NLS-1$
    execBuilder.append( IStringConstants.FILE_SEPARATOR );
    execBuilder.append( getJavaExecutableCommand() );
    return execBuilder.toString();
  }

  /**
   * Returns full java command line with arguments for which current JVM was
   * originally started.
   * 
   * @return java command with arguments
   */
  public static String getCurrentJavaCommandLine() {
    RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
    List<String> arguments = new ArrayList<String>( runtimeMxBean.getInputArguments() );
    // The executable name is the bare command, not the full path, and the main class and program
    // arguments are not included. The result ends with a trailing space.
    arguments.add( 0, getJavaExecutableCommand() );
    StringBuffer buffer = new StringBuffer();
    Iterator<String> iter = arguments.iterator();
    while( iter.hasNext() ) {
      buffer.append( iter.next() ).append( ' ' );
    }
    return buffer.toString();
  }

}
