package com.ellelia.xtest.common;

import com.ellelia.xtest.common.text.UString;

import java.util.regex.Pattern;

/**
 * Utilities for JDK versions.
 */

public final class UJDK {

  /**
   * The older release numbers use the "1.x" form, so 1.4 is the first release with asserts.
   */
  public static final double JDK_VERSION_WITH_ASSERTS = 1.4;
  public static final String FLAG_ENABLE_ASSERTIONS = "-ea"; //$NON-NLS-1$
  public static final String JAVA_VERSION = "java.version"; //$NON-NLS-1$

  /**
   * JDK versions from major release to minor release.
   * Format is 0xXXYYZZZZ
   * 0xXX - major release
   * 0xYY - minor release
   * 0xZZZZ - maintenance
   */
  //@formatter:off
  public static final int JDK1_1 = 0x00010000;
  /**
   * Each constant is the release number shifted left by 16, the same form jdkVersionToInteger
   * returns, so they can be compared directly.
   */
  public static final int JDK1_2 = 0x00020000;
  public static final int JDK1_3 = 0x00030000;
  public static final int JDK1_4 = 0x00040000;
  public static final int JDK1_5 = 0x00050000;
  public static final int JDK1_6 = 0x00060000;
  public static final int JDK1_7 = 0x00070000;
  public static final int JDK1_8 = 0x00080000;    
  public static final int JDK9 = 0x00090000;
  public static final int JDK10 = 0x000A0000; 
  public static final int JDK11 = 0x000B0000; 
  public static final int JDK12 = 0x000C0000; 
  public static final int JDK13 = 0x000D0000;
  public static final int JDK14 = 0x000E0000; 
  public static final int JDK15 = 0x000F0000;
  public static final int JDK16 = 0x00100000;
  public static final int JDK17 = 0x00110000;
  //@formatter:on
  public static final String VERSION1_0 = "1.0"; //$NON-NLS-1$
  public static final String VERSION1_1 = "1.1"; //$NON-NLS-1$
  public static final String VERSION1_2 = "1.2"; //$NON-NLS-1$
  public static final String VERSION1_3 = "1.3"; //$NON-NLS-1$
  public static final String VERSION1_4 = "1.4"; //$NON-NLS-1$
  public static final String VERSION1_5 = "1.5"; //$NON-NLS-1$
  public static final String VERSION1_6 = "1.6"; //$NON-NLS-1$
  public static final String VERSION1_7 = "1.7"; //$NON-NLS-1$
  private static final String VERSION_SPACE = "version "; //$NON-NLS-1$

  private UJDK() {
  }

  /**
   * Returns true if JDK version is 1.6 or higher.
   *
   * @return true if JDK version is 1.6 or higher.
   */
  public static boolean isJdk1_6orHigher() {
    if( jdkVersionToInteger( System.getProperty( JAVA_VERSION ) ) >= JDK1_6 ) {
      return true;
    }
    return false;
  }

  /**
   * Returns true if JDK version is 9 or higher.
   * 
   * @return true if JDK version is 9 or higher.
   */
  public static boolean isJdk9orHigher() {
    if( jdkVersionToInteger( System.getProperty( JAVA_VERSION ) ) >= JDK9 ) {
      return true;
    }
    return false;
  }

  /**
   * Returns true if JDK version is 16 or higher.
   *
   * @return true if JDK version is 16 or higher.
   */
  public static boolean isJdk16orHigher() {
    if( jdkVersionToInteger( System.getProperty( JAVA_VERSION ) ) >= JDK16 ) {
      return true;
    }
    return false;
  }

  /**
   * Converts JDK version to integer number.
   *
   * @param sJDKVersion JDK version as a string, e.g. 1.4
   * @return Integer number.
   */
  public static long jdkVersionToInteger( String sJDKVersion ) {
    if( sJDKVersion != null && sJDKVersion.length() > 0 ) {
      // Legacy "1.x" strings keep only the single digit after "1.", so "1.8.0_292" becomes 8 and
      // gives 0x00080000.
      if( sJDKVersion.length() >= 3 && sJDKVersion.charAt( 0 ) == '1' && sJDKVersion.charAt( 1 ) == '.' ) {
        sJDKVersion = sJDKVersion.substring( 2, 3 );
      }
      else {
        // Modern strings keep the part before the first '.', or if there is none, before the first
        // '-': "17.0.2" gives 17 and "11-ea" gives 11.
        int nIndex = sJDKVersion.indexOf( '.' );
        if( nIndex != -1 ) {
          sJDKVersion = sJDKVersion.substring( 0, nIndex );
        }
        else {
          nIndex = sJDKVersion.indexOf( '-' );
          if( nIndex != -1 ) {
            sJDKVersion = sJDKVersion.substring( 0, nIndex );
          }
        }
      }
      try {
        // The result has the same layout as the JDKx constants, so "9" becomes 0x00090000.
        return Integer.parseInt( sJDKVersion ) << 16;
      }
      catch( NumberFormatException nfe ) {
        Logger.getLogger().warn( nfe );
      }
    }
    // Null, empty or non-numeric input gives 0, which is below every JDK constant.
    return 0;
  }

  /**
   * Compares JAVA versions.
   *
   * @param sVersion1
   * @param sVersion2
   * @return 0 if versions are equal, 1 if Version1 > version2, -1 if version1 < version2
   * @throws IllegalArgumentException
   */
  public static int compareJavaVersions( String sVersion1, String sVersion2 )
    throws IllegalArgumentException {

    final String SPLIT = "[._]"; //$NON-NLS-1$

    // Every character except digits, '.' and '_' is removed, so "1.8.0_292-b10" becomes
    // "1.8.0_29210".
    String jdkVersion1 = UString.getNotNull( sVersion1 ).replaceAll( "\\+.*", "" ).replaceAll( "[^\\d_.]", "" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    Pattern patt1 = Pattern.compile( "\\d+" ); //$NON-NLS-1$
    java.util.regex.Matcher matc1 = patt1.matcher( jdkVersion1 );
    // An input with no digits is treated as empty, so the split below yields a single empty part
    // that parses to 0.
    if( !matc1.find() ) {
      jdkVersion1 = ""; //$NON-NLS-1$
    }
    String jdkVersion2 = UString.getNotNull( sVersion2 ).replaceAll( "\\+.*", "" ).replaceAll( "[^\\d_.]", "" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    Pattern patt2 = Pattern.compile( "\\d+" ); //$NON-NLS-1$
    java.util.regex.Matcher matc2 = patt2.matcher( jdkVersion2 );
    if( !matc2.find() ) {
      jdkVersion2 = ""; //$NON-NLS-1$
    }

    String sSubStrsVersion1[] = UString.getNotNull( jdkVersion1 ).split( SPLIT );
    String sSubStrsVersion2[] = UString.getNotNull( jdkVersion2 ).split( SPLIT );

    if( sSubStrsVersion1.length < 1 ) {
      throw new IllegalArgumentException( jdkVersion1 );
    }
    if( sSubStrsVersion2.length < 1 ) {
      throw new IllegalArgumentException( jdkVersion2 );
    }

    int aVersion1[] = getIntArrayVersion( sSubStrsVersion1 );
    int aVersion2[] = getIntArrayVersion( sSubStrsVersion2 );

    // only the parts present in both versions are compared
    int nSize = (aVersion1.length < aVersion2.length) ? aVersion1.length : aVersion2.length;
    for( int nIndex = 0; nIndex < nSize; nIndex++ ) {

      int nCompResult = aVersion1[nIndex] - aVersion2[nIndex];
      if( nCompResult != 0 ) {
        return nCompResult > 0 ? 1 : -1;
      }
    }
    return 0; //version1 == version2
  }

  /**
   * Transforms JAVA version property values to short string.
   * Returns the quoted part if present, otherwise the part after "version ".
   *
   * @param sLongVersionStr A version string.
   * @return Version representation.
   */
  public static String getVersionStr( String sLongVersionStr ) {

    sLongVersionStr = UString.getNotNull( sLongVersionStr );
    int nVersionStart = sLongVersionStr.indexOf( "\"" ); //$NON-NLS-1$
    int nVersionEnd = sLongVersionStr.lastIndexOf( "\"" ); //$NON-NLS-1$

    // Without a properly quoted part, the text after "version " is used, or else the whole string
    // is returned.
    if( nVersionStart < 0 || nVersionEnd < 0 || nVersionEnd <= nVersionStart ) {
      nVersionStart = sLongVersionStr.indexOf( VERSION_SPACE );
      if( nVersionStart >= 0 ) {
        return sLongVersionStr.substring( nVersionStart + VERSION_SPACE.length() );
      }

      return sLongVersionStr;
    }

    return sLongVersionStr.substring( nVersionStart + 1, nVersionEnd );
  }

  /**
   * Converts array of numbers in a string format to array of integer numbers
   *
   * @param asVersions Array of numbers in a string format
   * @return Array of integers
   */
  private static int[] getIntArrayVersion( String asVersions[] ) {

    // Only the first three parts count, so "1.8.0_45" compares as 1, 8, 0 and the update number is
    // ignored.
    final int MAX_VERSION_SIZE = 3;
    int nSize = (asVersions.length < MAX_VERSION_SIZE) ? asVersions.length : MAX_VERSION_SIZE;

    int aIntVersions[] = new int[nSize];
    for( int nIndex = 0; nIndex < aIntVersions.length; nIndex++ ) {
      try {
        aIntVersions[nIndex] = Integer.parseInt( asVersions[nIndex] );
      }
      catch( NumberFormatException nfe ) {
        // A part that does not parse, such as an empty one from "1..8", counts as 0.
        aIntVersions[nIndex] = 0;
      }
    }
    return aIntVersions;
  }

  /**
   * @return Java executable command depending on OS (java or java.exe).
   */
  public static String getJavaExecutableCommand() {
    if( USystem.isWindowsOS() ) {
      return "java.exe"; //$NON-NLS-1$
    }

    return "java"; //$NON-NLS-1$
  }

  /**
   * @return Path of the java executable of the current JRE.
   */
  public static String getCurrentJREExecutableCommand() {
    // Builds java.home/bin/java, with ".exe" added on Windows.
    String jrePath = System.getProperty( "java.home" ); //$NON-NLS-1$

    StringBuilder execBuilder = new StringBuilder();
    execBuilder.append( jrePath );
    execBuilder.append( IStringConstants.FILE_SEPARATOR );
    execBuilder.append( "bin" ); //$NON-NLS-1$
    execBuilder.append( IStringConstants.FILE_SEPARATOR );
    execBuilder.append( UJDK.getJavaExecutableCommand() );

    return execBuilder.toString();
  }

}
