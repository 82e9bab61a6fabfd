package com.ellelia.xtest.lic.client.internal.validator;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.io.FileUtil;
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
 * Validate an XTest license using public keys contained in XTest code. Generate a unique identifier for a chosen
 * tool and feature stored in a <code>DecodedPassword</code> object.
 * @see DecodedPassword
 * @see ToolKey
 * @see ParaSoftKeys
 */
public class LocalLicenseValidator
{

  /**
   * The extended check is on by default and is only switched off through the constructor or
   * setExtendedLicenseCheck.
   */
  private boolean _bExtendedLicenseCheck = true;
  private String _sFeatureName = null;
  private int _majorVersion = 0;
  private int _minorVersion = 0;

  private TokenManager _tokenManager = null; 

  private final int    _archId;
  private final int    _machineId;
  private final String _sControllerId;

  /**
   * These constants drive the single pseudo-random step in genpass. PR_MASK keeps the low 31 bits,
   * so the result divided by PR_TWOTO31 lies in [0, 1).
   */
  static final long PR_MULT = 1103515245L;
  static final long PR_ADD = 12345L;
  static final long PR_TWOTO31 = 2147483648L;
  static final int PR_MASK = 2147483647;

  /**
   * Creates license validator.
   * @param archId architecture id
   * @param machineId machine id
   * @param sControllerId controller id
   */
  public LocalLicenseValidator( int archId, int machineId, String sControllerId )
  {
    _archId = archId;
    _machineId = machineId;
    _sControllerId = sControllerId;
    // A null controller id is only logged. For this instance, setLastDecodedPassword then never
    // caches anything.
    if( _sControllerId == null ) {
      Logger.getLogger().warnTrace( "License validator was created incorrectly with null controller id." );
    }
  }

  /**
   * Creates license validator supporting concurrent licenses.
   * @param archId architecture id
   * @param machineId machine id
   * @param sContollerId controller id
   * @param bExtendedLicenseCheck whether extended license check should be done
   * @param tokenFiles node sensitive location of license token files
   */
  public LocalLicenseValidator( int archId, int machineId, String sContollerId, boolean bExtendedLicenseCheck, TokenFilesStorage tokenFiles )
  {
    this( archId, machineId, sContollerId );
    _bExtendedLicenseCheck = bExtendedLicenseCheck;
    // Only these constructors create a token manager. Without one, getLocalLicense skips token
    // checks and releaseToken returns false.
    _tokenManager = new TokenManager( tokenFiles );
  }

  /**
   * Creates license validator for current architecture.
   * @param machineId machine id
   * @param sControllerId controller id
   */
  public LocalLicenseValidator( int machineId, String sControllerId )
  {
    this( ArchInfo.getArchId(), machineId, sControllerId );
  }

  /**
   * Creates license validator for current architecture supporting concurrent licenses.
   * @param machineId machine id
   * @param sContollerId controller id
   * @param bExtendedLicenseCheck whether extended license check should be done
   * @param tokenFiles node sensitive location of license token files
   */
  public LocalLicenseValidator( int machineId, String sContollerId, boolean bExtendedLicenseCheck, TokenFilesStorage tokenFiles )
  {
    this( ArchInfo.getArchId(), machineId, sContollerId, bExtendedLicenseCheck, tokenFiles );
  }

  /**
   * If set, extended version of password check will be performed.
   * If <code>false</code>, simple version of password check will be used.
   * @param bExtendedLicenseCheck Set to <code>true</code> if extended version of password check should be performed.
   *                              If set to <code>false</code> basic password check is performed.
   */
  synchronized public void setExtendedLicenseCheck( boolean bExtendedLicenseCheck )
  {
    _bExtendedLicenseCheck = bExtendedLicenseCheck;
  }

  /**
   * Return <code>LicenseStatus</code> state for a given tool, using given features set and serial number from a private key.
   * @param sFeatureName feature name
   * @param majorVarsion major version
   * @param minorVersion minor version
   * @param password password to check
   * @return XTest LicenseStatus
   */
  synchronized public LicenseStatus getLocalLicense( String sFeatureName, int majorVarsion, int minorVersion, LocalLicensePassword password )
  {
    // The request is stored in instance fields, which is why this method and the setter are
    // synchronized.
    _sFeatureName = sFeatureName;
    _majorVersion = majorVarsion;
    _minorVersion = minorVersion;

    // The cache entry is cleared first, so any status returned before the machine match leaves no
    // decoded password for this controller id.
    setLastDecodedPassword( null );

    Feature feature = ParaSoftFeatures.getFeature( _sFeatureName, _majorVersion, _minorVersion );
    if( feature == null ) {
      return LicenseStatus.INCORRECT;
    }

    ToolKey key = ParaSoftKeys.getToolKey( feature );
    if( key == null ) {
      return LicenseStatus.WRONG_VERSION;
    }

    // When the extended check is on, a non-extended password is rejected before any decoding is
    // done.
    if( _bExtendedLicenseCheck && !password.isExtendedPassword() ) {
      return LicenseStatus.INCORRECT;
    }

    DecodedPassword decodedPassword = null;
    try {
      decodedPassword = PasswordDecoder.decodePassword( password.getPassword().getBytes(), 
                                                        key.getPublicKey() );
    }
    catch( IOException ioe ) {
      Logger.getLogger().warn( ioe.getMessage() );
      return LicenseStatus.INCORRECT;
    }

    if( _bExtendedLicenseCheck ) {

      // The checksum carried inside the decoded password must equal the one computed from the
      // plain text and suffix. The two are compared ignoring case.
      String sPasswordCheckSum = generateCheckSum( decodedPassword.getHashCode() );
      String sGeneratedCheckSum = generateCheckSum((char)1, password.getPasswordPlainText(), password.getPasswordSuffix() );

      if( sPasswordCheckSum == null ) {
        Logger.getLogger().error( "Password hash code is null." );
        return LicenseStatus.INCORRECT;
      }

      if( sGeneratedCheckSum == null ) {
        Logger.getLogger().error( "Generated hash code is null." );
        return LicenseStatus.INCORRECT;
      }

      if( !sPasswordCheckSum.equalsIgnoreCase( sGeneratedCheckSum ) ) {
        Logger.getLogger().error( new StringBuilder("Hash codes do not match: [")
                                                    .append( sPasswordCheckSum )
                                                    .append( "], [" )
                                                    .append( sGeneratedCheckSum )
                                                    .append( ']' )
                                                    .toString() );

        return LicenseStatus.INCORRECT;
      }
    }

    // A decoded arch id of 0 makes the local arch id 0 as well, so such a license matches any
    // architecture. The 0 is also passed on to genpass through checkDate.
    int thisArchId = _archId;
    int decodedArchId = decodedPassword.getArchId();
    if( decodedArchId == 0 ) {
      thisArchId = decodedArchId;
    }

    int thisMachineId = _machineId;
    int decodedMachineId = decodedPassword.getMachineId();

    // Deadbeef and network ids are treated as regular machine ids
    if( decodedMachineId == 0xdeadbeef ) {
      Logger.getLogger().warn( "Deadbeef is no longer supported as special case." +
                               " It becomes normal machine id." );
    } else if( (decodedMachineId & 0x80000000) > 0 ) {
      Logger.getLogger().info( "NetworkId is no longer supported as special case." +
                               " It is treated as a regular machine id." );
    }

    // The decoded arch id must be a valid index into ArchInfo.ARCHSTR.
    if( decodedArchId < 0 || decodedArchId >= ArchInfo.ARCHSTR.length ) {
      Logger.getLogger().warn( "Incorrect arch id in license." );
      return LicenseStatus.INCORRECT;
    }

    if( thisArchId != decodedArchId || thisMachineId != decodedMachineId ) {
      Logger.getLogger().warn( "Incorrect license machine." );
      Logger.getLogger().warn( new StringBuilder( "ArchId match: [" )
                                  .append( thisArchId )
                                  .append( "], [" )
                                  .append( decodedArchId )
                                  .append( ']' )
                                  .toString() );
      Logger.getLogger().warn( new StringBuilder( "MachineId match: [" )
                                  .append( thisMachineId )
                                  .append( "], [" )
                                  .append( decodedMachineId )
                                  .append( ']' )
                                  .toString() );
      return LicenseStatus.WRONG_MACHINE;
    }

    // The password is cached once the machine matches. It stays cached even if the feature,
    // server-only, token or date checks below then fail.
    setLastDecodedPassword( decodedPassword );
    
    int requiredFeatures = feature.getEncodedFeautre();
    int passwordFeatures = decodedPassword.getFeatures();

    // A required value of 0 needs no feature bits. Otherwise every required bit must be present:
    // for example, required 0x5 passes with 0x7 but fails with 0x4.
    if( requiredFeatures != 0 && requiredFeatures != (requiredFeatures & passwordFeatures) ) {
      Logger.getLogger().info( "No license for feature: " + sFeatureName );
      return LicenseStatus.NO_FEATURE;
    }

    // The server-only results come before token acquisition, so no token is taken for them.
    if( (passwordFeatures & 0x200) > 0 ) {
      return LicenseStatus.VALID_ON_SERVER_ONLY;
    }

    if( (decodedPassword.getLicenseFlag() & 0x02) > 0) {
      return LicenseStatus.VALID_ON_SERVER_ONLY;
    }

    // The token is requested before the password field and dates are checked in checkDate.
    if( _tokenManager != null  
          && !_tokenManager.getToken( thisMachineId, feature, decodedPassword )) 
    {
      return LicenseStatus.NO_MORE_TOKENS;
    }
      
    return checkDate( decodedPassword, thisArchId, feature );
  }

  /**
   * Releases a license token for a given feature.
   * @param sFeatureName feature name
   * @param majorVersion major version
   * @param minorVersion minor version
   * @param password license password
   * @return <code>true</code> if the token was released, <code>false</code> otherwise
   */
  public boolean releaseToken( String sFeatureName, int majorVersion,
                                  int minorVersion, LocalLicensePassword password )
  { 
    if( _tokenManager == null ) {
      Logger.getLogger().warn( "Cannot release token: token file not set." );
      return false;
    }

    Feature feature = ParaSoftFeatures.getFeature( sFeatureName, majorVersion, minorVersion );
    if( feature == null ) {
      Logger.getLogger().warn( new StringBuilder( "Cannot release token: unknown feature: " )
                                  .append( sFeatureName ).append( ' ' ).append( majorVersion )
                                  .append( '.' ).append( minorVersion ).toString() );
      return false;
    }

    ToolKey key = ParaSoftKeys.getToolKey( feature );
    if( key == null ) {
      Logger.getLogger().warn( new StringBuilder( "Cannot release token: no key for feature: " )
                                  .append( sFeatureName ).append( ' ' ).append( majorVersion )
                                  .append( '.' ).append( minorVersion ).toString() );
      return false;
    }

    try {
      DecodedPassword decodedPassword = PasswordDecoder.decodePassword
                            ( password.getPassword().getBytes(), key.getPublicKey() );

      // The token is released under this validator's own machine id.
      return _tokenManager.releaseToken( _machineId, feature, decodedPassword );
    } 
    catch( IOException e ) {
      Logger.getLogger().warn( e.getMessage() );
      return false;
    }
  }


  /**
   * Check if <code>password</code> is valid for given feature and date
   * @param decodedPassword result of password decoding
   * @param archId system architecture id
   * @param feature feature to check
   * @param bCheckClockSetBack whether clock set back should be detected
   * @return date status of the license, or <code>INCORRECT</code> if the password field does not match
   */
  public static LicenseStatus checkDate( final DecodedPassword decodedPassword, final int archId, final Feature feature, boolean bCheckClockSetBack )
  {
    int passwd = genpass( decodedPassword.getMachineId(),
                          decodedPassword.getBeginDate(), 
                          decodedPassword.getEndDate(),
                          archId,
                          decodedPassword.getMaxTokens(),
                          decodedPassword.getDuration(),
                          feature );

    // The password field is recomputed from the decoded fields and the given arch id, and it must
    // match exactly.
    if( passwd != decodedPassword.getPassword() ) {
      Logger.getLogger().warn( "Incorrect password field in license." );
      return LicenseStatus.INCORRECT;
    }

    LicenseStatus dateState = checkDateBoundaries( decodedPassword.getBeginDate(), decodedPassword.getEndDate(), bCheckClockSetBack );
    // clock set back is tolerated for tool id 9
    if( feature.getToolId() == 9 && dateState == LicenseStatus.CLOCK_SET_BACK ) {
      return LicenseStatus.OK;
    }

    return dateState;
  }

  /**
   * The local license path always checks for the clock being set back.
   */
  private static LicenseStatus checkDate( final DecodedPassword decodedPassword, final int archId, final Feature feature )
  {
    return checkDate( decodedPassword, archId, feature, true );
  }
  
  /**
   * Dates use their low 24 bits: bits 16-23 are the year offset from 1900, and the low 16 bits are
   * the day of the year. For example, 0x0A0020 gives year 1900+10, day 32. A begin date of 0 means
   * no start limit, and an end date of 0xffffff means no expiry.
   */
  private static LicenseStatus checkDateBoundaries( int beginDate, int endDate, boolean bCheckClockSetBack ){
    Calendar currentDate = Calendar.getInstance();
    int currentYear  = currentDate.get( Calendar.YEAR );
    int currentDay   = currentDate.get( Calendar.DAY_OF_YEAR );

    // Check begin date
    beginDate = beginDate & 0xffffff;
    if( beginDate > 0 ) {
      int day  = beginDate & 0x0000ffff;
      int year = 1900 + ((beginDate >> 16) & 0x000000ff);

      // The day is compared only when the year is the current one. A begin year in the past passes
      // whatever its day.
      if ( currentYear < year ) {
        Logger.getLogger().warn("License not valid until the year " + year);
        return LicenseStatus.NOT_YET_VALID;
      }
      else if ( currentYear == year ) {
        if ( currentDay < day ) {
          Logger.getLogger().warn("License not valid for " + (day - currentDay) + "more day(s).");
          return LicenseStatus.NOT_YET_VALID;
        }
      }
    }

    // Check expiration date
    endDate = endDate & 0xffffff;
    if( endDate != 0xffffff ) {
      int day  = endDate & 0x0000ffff;
      int year = 1900 + ((endDate >> 16) & 0x000000ff);

      if( currentYear > year ) {
        Logger.getLogger().warn( "License expired in the year " + year );
        return LicenseStatus.EXPIRED;
      }
      else if( currentYear == year ) {
        if ( currentDay > day ) {
          Logger.getLogger().warn("License expired  " + (currentDay - day) + "day(s) ago.");
          return LicenseStatus.EXPIRED;
        }
        else if ( currentDay == day ) {
          Logger.getLogger().warn("License will expire today");
        }
      }
    }
    
    // The clock check runs only after both date limits have passed.
    if (bCheckClockSetBack && isClockSetBack()) {
      return LicenseStatus.CLOCK_SET_BACK;
    }

    return LicenseStatus.OK;
  }


  /**
   * Transform int representation of date into <code>java.util.Date</code>.
   * @param date 3-bytes encoded date, first byte is the year, then 2-bytes of day.
   * @return Date, or <code>null</code> if the date is unlimited
   */
  public static Date toDate( int date )
  {
    // Only 0xffffff is treated as unlimited. A value of 0 still produces a Date.
    date = date & 0xffffff;
    if( date != 0xffffff ) {
        int day = date & 0x0000ffff;
        int year = 1900 + ((date >> 16) & 0x000000ff);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(0);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.DAY_OF_YEAR, day);
        
        return calendar.getTime();        
    }

    return null;
  }


  /**
   * Generate password number of up to 5 digits.
   * @param serial - device serial number
   * @param beginDate - license starting day
   * @param date - license expiration date
   * @param archId - architecture id
   * @param maxTokens - maximum number of tokens
   * @param duration - token duration
   * @param feature - <code>Feature</code> object
   * @return generated password, never 0
   */
  private static int genpass( int serial, int beginDate, int date, int archId, 
                              int maxTokens, int duration, Feature feature )
  {
    double p;
    long pass;

    final int tool  = feature.getToolId();
    final int major = feature.getMajor();
    final int minor = feature.getMinor();

    // This sum is computed in int arithmetic and wraps on overflow before being widened to long.
    // Changing it to long arithmetic would change every generated password.
    long seed = 13 * date + 11 * serial + 23 * ( archId + 1 ) + 7 * beginDate;
    // Duration and token count feed the seed only for licenses with a positive token limit.
    if (maxTokens > 0) {
      seed += 3 * duration + 17 * maxTokens;
    }
    seed += tool;
    seed += 5 * major + 7 * minor;

    long pr_aaa = PR_MULT;
    long pr_bbb = PR_ADD;

    // The long multiplication may overflow, but only the low 31 bits are kept.
    long pr_randx = ( pr_aaa * seed + pr_bbb ) & PR_MASK;

    p = ( double )pr_randx / PR_TWOTO31;
    // The result is scaled to 0..99999 and then 0 is raised to 1. For example, pr_randx = 2^30
    // gives p = 0.5 and pass = 50000.
    pass = ( long )( 100000 * p );
    if( pass == 0 ) {
      pass = 1;
    }

    return ( int )pass;
  }


  /*
   * If the modification time of any clock-sensitive OS files is in future
   * of the current system clock settings, the clock was set back.
   */
  private static boolean isClockSetBack(){
    // One hour of tolerance: a file counts only if it was modified more than an hour after the
    // current time.
    long current = new Date().getTime() + 3600000; // 1h
    List<String> paths = getPathsToCheckClock();

    boolean bClockSetBack = false;

    // The loop does not stop at the first hit, so every file found in the future is logged.
    for( String sPath : paths ) {
      try {
        
        File file = new File( sPath );
        
        if( file.isFile() && file.lastModified() > current ) {
          long currentTime = new Date().getTime();
          long lastModTime = file.lastModified();
          
          try {
            String sLogMessage = new StringBuilder( "Clock set back detected: [" )
                                      .append( LogEncoder.doEncrypt( new StringBuilder( "CurrentTime: " )
                                                                        .append( new Date( currentTime ).toString() )
                                                                        .append( '\n' )
                                                                        .append( "File: " )
                                                                        .append( file.getAbsolutePath() )
                                                                        .append( " ModTime: " )
                                                                        .append( new Date( lastModTime ).toString() )
                                                                        .toString() ) )
                                      .append( ']' )
                                      .toString();
            Logger.getLogger().debug( sLogMessage );
          } catch( UnsupportedEncodingException uee ) {
            Logger.getLogger().warn( uee );
          }
        
          bClockSetBack = true;
        }
      } catch( SecurityException se ) {
        // continue
      }
    }
    
    return bClockSetBack;
  }


  private static List<String> getPathsToCheckClock(){
    List<String> paths = new ArrayList<String>( 25 );

    // get some system files paths
    if( !ArchInfo.isWindows() ) {
      String sRoot = "/bin/";
      String[] asCommands = { "ar", "cat", "chmod", "csh", "dirname", "env", "grep", "kill",
          "look", "make", "pwd", "rmdir", "sed", "tar", "time", "uname", "write" };
      for( String asCommand : asCommands ) {
        paths.add( new StringBuilder( sRoot )
                          .append( File.separator )
                          .append( asCommand )
                          .toString() );
      }
    } else {
      // If the Windows directory is unknown, only temp files are checked.
      String sRoot = getWinSystemDir();
      if( sRoot != null ) {
        StringBuffer buffer = new StringBuffer( sRoot );
        buffer.append( File.separator );
        sRoot = buffer.toString();
        
        paths.add( new StringBuilder( sRoot ).append( "vbscript.dll" ).toString() );
        paths.add( new StringBuilder( sRoot ).append( "mmsystem.dll" ).toString() );
        paths.add( new StringBuilder( sRoot ).append( "msvcrt.dll" ).toString() );
        paths.add( new StringBuilder( sRoot ).append( "ntdll.dll" ).toString() );
        paths.add( new StringBuilder( sRoot ).append( "advapi32.dll" ).toString() );
        paths.add( new StringBuilder( sRoot ).append( "share.exe" ).toString() );
        paths.add( new StringBuilder( sRoot ).append( "freecell.exe" ).toString() );
      } // end if winRoot not null
    }
    
    // get java temp dir path
    int count = 15; // only the first temp files are checked
    File tmpDir = FileUtil.getJavaTempDir();
    if( tmpDir != null && tmpDir.isDirectory() ) {
      String sTmpDir = tmpDir.getAbsolutePath();
      String[] sFiles = tmpDir.list();
      if( sFiles != null ) {
        for( int i=0; i<sFiles.length && i<count; i++ ) {
          paths.add( new StringBuilder( sTmpDir )
                            .append( File.separator )
                            .append( sFiles[ i ] )
                            .toString() );
        }
      }
    }
    
    return paths;
  }



  /*
   * Caches last decoded password per controller id.
   */
  private void setLastDecodedPassword( DecodedPassword decodedPassword )
  {
    // ConcurrentHashMap rejects null keys, hence the early return.
    if( _sControllerId == null ) {
      return;
    }

    if( decodedPassword == null ) {
      DECODED_PASWORDS.remove( _sControllerId );
    } else {
      DECODED_PASWORDS.put( _sControllerId, decodedPassword );
    }
  } 

  public static DecodedPassword getLastDecodedPassword( String sControllerId )
  {
    return DECODED_PASWORDS.get( sControllerId );
  }
  /**
   * The cache is static and shared by all validators, keyed by controller id. Its concurrent map
   * lets getLastDecodedPassword be called without holding any instance lock.
   */
  private static final Map<String, DecodedPassword> DECODED_PASWORDS
     = new ConcurrentHashMap<String, DecodedPassword>();


  /**
   * Returns null for a null array or an unsupported version byte. A wrong length is only logged
   * and processing continues.
   */
  public static String generateCheckSum( final byte[] aHashCode )    
  {
    if( aHashCode == null ) {
      Logger.getLogger().error( "Null hash code byte array!" );
      return null;
    }
    
    if( aHashCode.length != 12 ) {
      Logger.getLogger().error( new StringBuilder("Incorrect hash code byte array! Length: " )
                                                  .append( aHashCode.length )
                                                  .toString() );
    }
    
    int version = aHashCode[0];

    switch( version ) {
      // Version 0x01.
      case 0x01: 
        StringBuffer sb = new StringBuffer();
        // Version 1 reads the bytes after the version byte as characters, up to the first zero
        // byte or the end of the array.
        for( int i = 1; i < aHashCode.length; i++ ) {

          // A null byte found.
          byte bytePart = aHashCode[i];
          if( bytePart == 0 ) {
            break;
          }

          sb.append( (char) aHashCode[i] );
        }

        return sb.toString().toUpperCase();
      default:
        Logger.getLogger().error( new StringBuilder( "Unsupported version of hash code: " )
                                                    .append( version )
                                                    .append( IStringConstants.LINE_SEPARATOR )
                                                    .append( "Make sure password is for correct tool and version." )
                                                    .toString() );
        return null;
    }
  }

  /**
   * Each character is weighted by its position modulo 31, plus one, and the suffix weights restart
   * at 1. For example, "AB" gives 1*65 + 2*66 = 197, which is "C5". The int sum may wrap, and a
   * negative sum gives eight hex digits.
   */
  public static String generateCheckSum( char ver, String sPlainText, String sPasswordSuffix )
  {
    int iHash = 0;
    final int textLength = sPlainText.length();
    for( int idx = 0; idx < textLength; idx++ ) {
      char c = sPlainText.charAt( idx );
      iHash += ( ( idx % 31 ) + 1 ) * c;
    }

    final int passLength = sPasswordSuffix.length();
    for( int idx = 0; idx < passLength; idx++ ) {
      char c = sPasswordSuffix.charAt( idx );
      iHash += ( ( idx % 31 ) + 1 ) * c;
    }

    return Integer.toHexString( iHash ).toUpperCase();
  }

  /**
   * Returns the Windows system32 directory, or <code>null</code> if the Windows directory is unknown.
   */
  private static String getWinSystemDir()
  {
    String sWinDir = SystemInfoUtil.getWinDir();
    if( sWinDir == null ) {
      return null;
    }
    
    StringBuffer buffer = new StringBuffer( sWinDir );
    buffer.append( File.separator ).append( "system32" ); 
    
    return buffer.toString();
  }
}
