package com.ellelia.xtest.lic.client.internal.validator;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.license.ArchInfo;
import com.ellelia.xtest.lic.client.LicenseStatus;
import com.ellelia.xtest.lic.client.internal.validator.tokens.TokenFilesStorage;
import com.ellelia.xtest.lic.client.internal.validator.tokens.TokenManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class validates local user license (static license typed in file).
 */
public class LocalLicenseValidator {

  /** Decoded password for last successful local license validation */
  private static final Map<String, DecodedPassword> DECODED_PASWORDS = new ConcurrentHashMap<>();

  /** Pseudo random generator multiplier */
  static final long PR_MULT = 1103515245L;

  /** Pseudo random generator increment */
  static final long PR_ADD = 12345L;

  /** 2 to the power of 31 */
  static final long PR_TWOTO31 = 2147483648L;

  /** Pseudo random generator mask */
  static final int PR_MASK = 2147483647;

  /** Current machine id */
  private final int _machineId;

  /** The controller id. May be null so should be immutable to keep valid */
  private final String _sControllerId;

  /** Should perform extended password checking */
  private boolean _bExtendedLicenseCheck = true;

  /** Last used feature */
  private String _sFeatureName = null;

  /** Last feature major version */
  private int _majorVersion = 0;

  /** Last feature minor version */
  private int _minorVersion = 0;

  /** Managers token file */
  private TokenManager _tokenManager = null;

  /**
   * Creates instance of local license validator with specified machine id.
   * @param machineId Unique id of machine. May be taken from {@link ArchInfo#getNetworkId()}.
   * @param sControllerId The controller id. May be null so should be immutable to keep valid
   */
  public LocalLicenseValidator( int machineId, String sControllerId ) {
    _machineId = machineId;
    _sControllerId = sControllerId;
    if( _sControllerId == null ) {
      Logger.getLogger().warnTrace(
        "License validator was created incorrectly with null controller id." );
    }
  }

  /**
   * Creates instance of local license validator with specified machine id and token files storage.
   * @param machineId Unique id of machine. May be taken from {@link ArchInfo#getNetworkId()}.
   * @param sControllerId The controller id. May be null so should be immutable to keep valid
   * @param bExtendedLicenseCheck If extended license check is enabled/disabled.
   * @param tokenFilesStorage Token files storage used to place acquired token files.
   */
  public LocalLicenseValidator( int machineId, String sControllerId,
      boolean bExtendedLicenseCheck, TokenFilesStorage tokenFilesStorage ) {
    this( machineId, sControllerId );
    _bExtendedLicenseCheck = bExtendedLicenseCheck;
    _tokenManager = new TokenManager( tokenFilesStorage );
  }

  /**
   * Sets extended license checking mode.
   * <p>
   * Default value is <code>true</code>. Call with argument <code>false</code> to disable extended license check and use
   * old license checking algorithm.
   * @param bExtendedLicenseCheck extended license check mode.
   */
  public synchronized void setExtendedLicenseCheck( boolean bExtendedLicenseCheck ) {
    _bExtendedLicenseCheck = bExtendedLicenseCheck;
  }

  /**
   * Validates local license for specified product and feature.
   * @param sFeatureName Feature name.
   * @param majorVersion Feature major version.
   * @param minorVersion Feature minor version.
   * @param password Password decoded from license file.
   * @return License status.
   */
  public synchronized LicenseStatus getLocalLicense( String sFeatureName,
      int majorVersion,
      int minorVersion,
      LocalLicensePassword password ) {
    _sFeatureName = sFeatureName;
    _majorVersion = majorVersion;
    _minorVersion = minorVersion;
    setLastDecodedPassword( null );

    //
    //  Find metadata for specified feature
    //
    Feature feature = ParaSoftFeatures.getFeature( _sFeatureName, _majorVersion, _minorVersion );
    if( feature == null ) {
      return LicenseStatus.INCORRECT;
    }

    //
    //  Find public key for specified product
    //
    ToolKey key = ParaSoftKeys.getToolKey( feature );
    if( key == null ) {
      return LicenseStatus.WRONG_VERSION;
    }

    if( _bExtendedLicenseCheck && !password.isExtendedPassword() ) {
      return LicenseStatus.INCORRECT;
    }

    //
    //  Decode password
    //
    DecodedPassword decodedPassword = null;
    try {
      decodedPassword =
        PasswordDecoder.decodePassword( password.getPassword().getBytes(), key.getPublicKey() );
    }
    catch( IOException ioe ) {
      Logger.getLogger().warn( ioe.getMessage() );
      return LicenseStatus.INCORRECT;
    }

    if( _bExtendedLicenseCheck ) {
      String sPasswordCheckSum = generateCheckSum( decodedPassword.getHashCode() );
      String sGeneratedCheckSum =
        generateCheckSum( '\u0001',
                          password.getPasswordPlainText(),
                          password.getPasswordSuffix() );
      //
      //  Ensure that check sums are not null
      //
      if( sPasswordCheckSum == null ) {
        Logger.getLogger().error( "Password hash code is null!" );
        return LicenseStatus.INCORRECT;
      }
      if( sGeneratedCheckSum == null ) {
        Logger.getLogger().error( "Generated hash code is null!" );
        return LicenseStatus.INCORRECT;
      }

      //
      //  Compare check sums
      //
      if( !sPasswordCheckSum.equalsIgnoreCase( sGeneratedCheckSum ) ) {
        Logger.getLogger().error(
          "Hash codes not match: [" + sPasswordCheckSum + "], [" + sGeneratedCheckSum + ']' );
        return LicenseStatus.INCORRECT;
      }
    }
    //
    //  Determine arch id to compare with
    //
    int thisArchId = ArchInfo.getArchId();
    if( decodedPassword.getArchId() == 0 ) {
      //ignore arch value for now
      thisArchId = decodedPassword.getArchId();
    }

    //
    //  Validate machine id
    //
    int serial = _machineId;
    if( decodedPassword.getMachineId() == 0xdeadbeef ) {
      Logger.getLogger().warn(
        "Deadbeef is no longer supported as special case. It becomes normal machine id." );
    }
    else if( ( decodedPassword.getMachineId() & 0x80000000 ) > 0 ) {
      serial = ArchInfo.getNetworkId();
    }
    //
    // Validate if license arch id valid and match current arch id
    //
    if( decodedPassword.getArchId() < 0 ||
        decodedPassword.getArchId() >= ArchInfo.ARCHSTR.length ) {
      Logger.getLogger().warn( "Incorrect arch id in license." );
      return LicenseStatus.INCORRECT;
    }
    else if( thisArchId != decodedPassword.getArchId() || serial != decodedPassword.getMachineId() ) {
      Logger.getLogger().warn( "Incorrect license machine." );
      return LicenseStatus.WRONG_MACHINE;
    }

    //
    //  Check if features match
    //
    setLastDecodedPassword( decodedPassword );
    int encodedFeature = feature.getEncodedFeautre();
    int decodedFeature = decodedPassword.getFeatures();
    if( encodedFeature != 0 && encodedFeature != ( encodedFeature & decodedFeature ) ) {
      Logger.getLogger().info( "No license for feature: " + sFeatureName );
      return LicenseStatus.NO_FEATURE;
    }

    //
    //  Check if license is for server only (feature bit)
    //
    if( ( decodedFeature & 512 ) > 0 ) {
      return LicenseStatus.VALID_ON_SERVER_ONLY;
    }

    //
    //  Check if license is for server only (license flag)
    //
    if( ( decodedPassword.getLicenseFlag() & 2 ) > 0 ) {
      return LicenseStatus.VALID_ON_SERVER_ONLY;
    }
    if( _tokenManager != null ) {
      //
      //  Check token
      //
      if( !_tokenManager.getToken( _machineId, feature, decodedPassword ) ) {
        return LicenseStatus.NO_MORE_TOKENS;
      }
    }

    return checkDate( decodedPassword, thisArchId, feature );
  }

  /**
   * Takes back token previously recieved by this or some other client/process.
   * @return <code>true</code> if token was release; <code>false</code> otherwise.
   */
  public boolean releaseToken( String sFeatureName,
                               int majorVersion,
                               int minorVersion,
                               LocalLicensePassword password ) {

    if( _tokenManager == null ) {
      Logger.getLogger().warn( "Cannot release token: token file not set." );
      return false;
    }

    //
    //  Find metadata for specified feature
    //
    Feature feature = ParaSoftFeatures.getFeature( sFeatureName, majorVersion, minorVersion );
    if( feature == null ) {
      Logger.getLogger().warn(
        "Cannot release token: unknown feature: " + sFeatureName + ' ' + majorVersion + '.'
            + minorVersion );
      return false;
    }

    //
    //  Find public key for specified product
    //
    ToolKey key = ParaSoftKeys.getToolKey( feature );
    if( key == null ) {
      Logger.getLogger().warn(
        "Cannot release token: no key for feature: " + sFeatureName + ' ' + majorVersion + '.'
            + minorVersion );
      return false;
    }

    try {
      DecodedPassword decodedPassword =
        PasswordDecoder.decodePassword( password.getPassword().getBytes(), key.getPublicKey() );
      return _tokenManager.releaseToken( _machineId, feature, decodedPassword );
    }
    catch( IOException ioe ) {
      Logger.getLogger().warn( ioe.getMessage() );
    }

    return false;
  }

  /**
   * Checks if date in the license is correct: license is not expired, no clock set smearing.
   * @param decodedPassword
   * @param archId
   * @param feature
   * @param bCheckClockSetBack
   * @return License status: {@link LicenseStatus#OK} for valid validation, or one of errors.
   */
  public static LicenseStatus checkDate( DecodedPassword decodedPassword,
                                         int archId,
                                         Feature feature,
                                         boolean bCheckClockSetBack ) {
    int passwd =
      genpass( decodedPassword.getMachineId(),
               decodedPassword.getBeginDate(),
               decodedPassword.getEndDate(),
               archId,
               decodedPassword.getMaxTokens(),
               decodedPassword.getDuration(),
               feature );
    if( passwd != decodedPassword.getPassword() ) {
      Logger.getLogger().warn( "Incorrect password field in license." );
      return LicenseStatus.INCORRECT;
    }

    LicenseStatus dateState =
      checkDateBoundaries( decodedPassword.getBeginDate(),
                           decodedPassword.getEndDate(),
                           bCheckClockSetBack );
    if( feature.getToolId() == 9 && dateState == LicenseStatus.CLOCK_SET_BACK ) {
      return LicenseStatus.OK;
    }

    return dateState;
  }

  /**
   * @see #checkDate(DecodedPassword, int, Feature, boolean)
   */
  private static LicenseStatus checkDate( DecodedPassword decodedPassword,
                                          int archId,
                                          Feature feature ) {
    return checkDate( decodedPassword, archId, feature, true );
  }

  /**
   * Checks if license is valid in boundaries. Boundaries are taken form the license in form of dates (beginning and
   * expiration) in compact format.
   * @param beginDate Start date in compact format.
   * @param endDate Expiration date in compact format.
   * @return License status.
   * @param bCheckClockSetBack If clock set back checking is enabled/disabled.
   */
  private static LicenseStatus checkDateBoundaries( int beginDate,
                                                    int endDate,
                                                    boolean bCheckClockSetBack ) {
    Calendar currentDate = Calendar.getInstance();
    int currentYear = currentDate.get( Calendar.YEAR );
    int currentDay = currentDate.get( Calendar.DAY_OF_YEAR );

    //
    //  Check start date
    //
    beginDate &= 0x00ffffff;
    if( beginDate > 0 ) {
      int day = beginDate & 0xffff;
      int year = 1900 + ( ( beginDate >> 16 ) & 0xff );

      if( currentYear < year ) {
        Logger.getLogger().warn( "License not valid until the year " + year );
        return LicenseStatus.NOT_YET_VALID;
      }
      else if( currentYear == year && currentDay < day ) {
        Logger.getLogger().warn(
          "License not valid for " + ( day - currentDay ) + "more day(s)." );
        return LicenseStatus.NOT_YET_VALID;
      }
    }

    //
    //  Check expiration date
    //
    endDate &= 0x00ffffff;
    if( endDate != 0x00ffffff ) {
      int day = endDate & 0xffff;
      int year = 1900 + ( ( endDate >> 16 ) & 0xff );
      if( currentYear > year ) {
        Logger.getLogger().warn( "License expired in the year " + year );
        return LicenseStatus.EXPIRED;
      }
      else if( currentYear == year ) {
        if( currentDay > day ) {
          Logger.getLogger().warn(
            "License expired  " + ( currentDay - day ) + "day(s) ago." );
          return LicenseStatus.EXPIRED;
        }
        else if( currentDay == day ) {
          Logger.getLogger().warn( "License will expire today" );
        }
      }
    }

    if( bCheckClockSetBack && isClockSetBack() ) {
      return LicenseStatus.CLOCK_SET_BACK;
    }

    return LicenseStatus.OK;
  }

  /**
   * Converts date in compact format to regular Java Date.
   * @param date Date in compact format.
   * @return {@link Date} object converted from compact date. Or null if compact date has special value which means
   * infinity.
   */
  public static Date toDate( int date ) {
    date &= 0x00ffffff;
    if( date != 0x00ffffff ) {
      int day = date & 0xffff;
      int year = 1900 + ( ( date >> 16 ) & 0xff );
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis( 0 ); // Time has no implication
      calendar.set( Calendar.YEAR, year );
      calendar.set( Calendar.DAY_OF_YEAR, day );
      return calendar.getTime();
    }
    return null;
  }

  /**
   * Generates password.
   * <p>
   * Notice: Do not change anything (including order) in this method, the result must match existing licenses.
   * @param serial
   * @param beginDate
   * @param date
   * @param archId
   * @param maxTokens
   * @param duration
   * @param license
   * @return generated password.
   */
  private static int genpass( int serial,
                              int beginDate,
                              int date,
                              int archId,
                              int maxTokens,
                              int duration,
                              Feature license ) {
    int tool = license.getToolId();
    int major = license.getMajor();
    int minor = license.getMinor();

    long seed = 13 * date + 11 * serial + 23 * ( archId + 1 ) + 7 * beginDate;
    if( maxTokens > 0 ) {
      seed = seed + ( duration * 3 + maxTokens * 17 );
    }
    seed = seed + tool;
    seed = seed + ( 5 * major + 7 * minor );

    long pr_aaa = 1103515245;
    long pr_bbb = 12345;
    long pr_randx = ( pr_aaa * seed + pr_bbb ) & 0x7FFFFFFF;
    double p = 100000.0;
    double d = pr_randx & 0xffffffffL;
    p = p * d / 2147483648.0;
    long pass = (long)p;
    if( pass == 0 ) {
      pass = 1;
    }
    int result = (int)pass;
    return result;
  }

  /**
   * Checks if there is clock set back.
   */
  private static boolean isClockSetBack() {
    long current = new Date().getTime() + 3600000L;
    List<String> paths = getPathsToCheckClock();

    boolean bClockSetBack = false;
    for( String sPath : paths ) {
      try {
        File file = new File( sPath );
        if( !file.isFile() ) {
          continue;
        }
        if( file.lastModified() > current ) {
          long currentTime = new Date().getTime();
          long lastModTime = file.lastModified();
          try {
            String sLogMessage = new StringBuilder()
              .append( "Clock set back detected: [" )
              .append( LogEncoder
                .doEncrypt( "CurrentTime: " + new Date( currentTime ).toString() + '\n' + "File: "
                    + file.getAbsolutePath() + " ModTime: " + new Date( lastModTime ).toString() ) )
              .append( ']' )
              .toString();

            Logger.getLogger().debug( sLogMessage );
          }
          catch( UnsupportedEncodingException uee ) {
            Logger.getLogger().warn( uee );
          }
          bClockSetBack = true;
        }
      }
      catch( SecurityException se ) {
        continue;
      }
    }
    return bClockSetBack;
  }

  /**
   * Fills array with list of files to check date.
   * @return paths to check clock for smearing.
   */
  private static List<String> getPathsToCheckClock() {
    List<String> paths = new ArrayList<>( 25 );
    if( !ArchInfo.isWindows() ) {
      String sRoot = "/bin/";
      for(
        String asCommand : new String[] {
          "ar",
          "cat",
          "chmod",
          "csh",
          "dirname",
          "env",
          "grep",
          "kill",
          "look",
          "make",
          "pwd",
          "rmdir",
          "sed",
          "tar",
          "time",
          "uname",
          "write" } ) {
        paths.add( sRoot + File.separator + asCommand );
      }
    }
    else {
      String sRoot = getWinSystemDir();
      if( sRoot != null ) {
        StringBuffer buffer = new StringBuffer( sRoot );
        buffer.append( File.separator );
        sRoot = buffer.toString();
        paths.add( sRoot + "vbscript.dll" );
        paths.add( sRoot + "mmsystem.dll" );
        paths.add( sRoot + "msvcrt.dll" );
        paths.add( sRoot + "ntdll.dll" );
        paths.add( sRoot + "advapi32.dll" );
        paths.add( sRoot + "share.exe" );
        paths.add( sRoot + "freecell.exe" );
      }
    }

    int count = 15;
    String sTmpDir = System.getProperty( "java.io.tmpdir" );
    if( sTmpDir != null ) {
      File dir = new File( sTmpDir );
      if( dir.isDirectory() ) {
        String[] sFiles = dir.list();
        if( sFiles != null ) {
          for( int i = 0; i < sFiles.length && i < count; ++i ) {
            paths.add( sTmpDir + File.separator + sFiles[i] );
          }
        }
      }
    }
    return paths;
  }

  /**
   * Sets decoded password for last succesfully validated license.
   * @param decodedPassword Decoded password.
   * @see #getLastDecodedPassword(String)
   */
  private void setLastDecodedPassword( DecodedPassword decodedPassword ) {
    if( _sControllerId == null ) {
      return;
    }
    if( decodedPassword == null ) {
      DECODED_PASWORDS.remove( _sControllerId );
    }
    else {
      DECODED_PASWORDS.put( _sControllerId, decodedPassword );
    }
  }

  /**
   * Returns decoded password for last succesfully validated license.
   * @return Decoded password.
   * @see #setLastDecodedPassword(DecodedPassword)
   */
  public static DecodedPassword getLastDecodedPassword( String sControllerId ) {
    return DECODED_PASWORDS.get( sControllerId );
  }

  /**
   * Generate hash code for password's part which is printed in plain text.
   * @param aHashCode Generated hash code part from the password.
   * @return check sum text, or <code>null</code> if hash code is missing or of unsupported version.
   */
  public static String generateCheckSum( byte[] aHashCode ) {
    if( aHashCode == null ) {
      Logger.getLogger().error( "Null hash code byte array!" );
      return null;
    }

    if( aHashCode.length != 12 ) {
      Logger.getLogger().error( "Incorrect hash code byte array! Length: " + aHashCode.length );
    }

    //
    //  First byte should tell algorithm used to generate hash code plain text part.
    //  And by now we support only one
    //
    int version = aHashCode[0];
    switch( version ) {
    case 1:
      StringBuffer sb = new StringBuffer();
      for( int i = 1; i < aHashCode.length; ++i ) {
        byte bytePart = aHashCode[i];
        if( bytePart == 0 ) {
          break;
        }
        sb.append( (char)aHashCode[i] );
      }
      return sb.toString().toUpperCase();
    default:
      Logger.getLogger().error(
        "Unsupported version of hash code: " + version + IStringConstants.LINE_SEPARATOR
            + "Make sure password is for correct tool and version." );
      break;
    }

    return null;
  }

  /**
   * Generate hash code for password's part which is printed in plain text with specified version
   * @param ver Version of hash code.
   * @param sPlainText Plain text part of the password.
   * @param sPasswordSuffix Password suffix.
   * @return check sum as upper case hex text.
   * @see PasswordDecoder
   */
  public static String generateCheckSum( char ver, String sPlainText, String sPasswordSuffix ) {

    int iHash = 0;

    int textLength = sPlainText.length();
    for( int idx = 0; idx < textLength; ++idx ) {
      char c = sPlainText.charAt( idx );
      iHash += ( idx % 31 + 1 ) * c;
    }

    int passLength = sPasswordSuffix.length();
    for( int idx = 0; idx < passLength; ++idx ) {
      char c = sPasswordSuffix.charAt( idx );
      iHash += ( idx % 31 + 1 ) * c;
    }

    return Integer.toHexString( iHash ).toUpperCase();
  }

  /**
   * Returns windows system directory.
   * @return windows system directory, <code>null</code> if directory cannot be found.
   */
  private static String getWinSystemDir() {
    String sWinDir = SystemInfoUtil.getWinDir();
    if( sWinDir == null ) {
      return null;
    }
    StringBuffer buffer = new StringBuffer( sWinDir );
    buffer.append( File.separator ).append( "system32" );
    return buffer.toString();
  }

}
