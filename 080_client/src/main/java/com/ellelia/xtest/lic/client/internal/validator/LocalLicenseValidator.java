package com.ellelia.xtest.lic.client.internal.validator;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.encoding.EncodingUtil;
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
 * Checks a local license password against feature, version, architecture, machine and dates,
 * optionally taking tokens from a TokenManager.
 */
public class LocalLicenseValidator
{
  /**
   * <code>true</code> is client has to know string ids of passwords.
   */
  private boolean _bExtendedLicenseCheck = true;

  private String _sFeatureName = null;
  private int _majorVersion = 0;
  private int _minorVersion = 0;

  /**
   * Token manager.
   */
  private TokenManager _tokenManager = null;

  /**
   * Static and keyed by controller id, so validators sharing a controller id overwrite each
   * other's entry.
   */
  private static final Map<String, DecodedPassword> DECODED_PASWORDS = new ConcurrentHashMap<String, DecodedPassword>();

  /**
   * Architecture id (see ArchInfo.JAVA etc..)
   */
  private final int _archId;

  /**
   * Machine id calculated by license server.
   */
  private final int _machineId;

  /**
   * Constructor.
   *
   * @param iArchId - architecture Id (see ArchInfo.JAVA etc..)
   * @param machineId - local machine Id defined by license server.
   * @param sControllerId - local license controller id like &quot;client&quot; or &quot;userEnv&quot;
   */
  public LocalLicenseValidator( int iArchId, int machineId, String sControllerId )
  {
    _archId      = iArchId;
    _machineId   = machineId;
    // A null controller id is accepted; setLastDecodedPassword then stores nothing for this
    // instance.
    _sControllerId = sControllerId;

    if( _sControllerId == null ) {
      Logger.getLogger().warnTrace( "License validator was created incorrectly with null controller id." );
    }
  }

  /**
   * Constructor.
   *
   * @param iArchId - architecture Id (see ArchInfo.JAVA etc..)
   * @param machineId - local machine Id defined by license server.
   * @param sContollerId - local license controller id like &quot;client&quot; or &quot;userEnv&quot;
   * @param bExtendedLicenseCheck - <code>true</code> if validator will check password string ids.
   * @param tokenFilesStorage - storage for token files.
   */
  public LocalLicenseValidator( int iArchId, int machineId, String sContollerId,
                                boolean bExtendedLicenseCheck, TokenFilesStorage tokenFilesStorage )
  {
    this( iArchId, machineId, sContollerId );
    _bExtendedLicenseCheck = bExtendedLicenseCheck;
    // Only these constructors create a token manager; otherwise token checks are skipped and
    // releaseToken returns false.
    _tokenManager = new TokenManager( tokenFilesStorage );
  }

  /**
   * Constructor.
   *
   * @param machineId - local machine Id defined by license server.
   * @param sControllerId - local license controller id like &quot;client&quot; or &quot;userEnv&quot;
   */
  public LocalLicenseValidator( int machineId, String sControllerId )
  {
    this( ArchInfo.getArchId(), machineId, sControllerId );
  }

  /**
   * Constructor.
   *
   * @param machineId - local machine Id defined by license server.
   * @param sContollerId - local license controller id like &quot;client&quot; or &quot;userEnv&quot;
   * @param bExtendedLicenseCheck - <code>true</code> if validator will check password string ids.
   * @param tokenFilesStorage - storage for token files.
   */
  public LocalLicenseValidator( int machineId, String sContollerId, boolean bExtendedLicenseCheck,
                                TokenFilesStorage tokenFilesStorage )
  {
    this( ArchInfo.getArchId(), machineId, sContollerId, bExtendedLicenseCheck, tokenFilesStorage );
  }

  /**
   * Change settings for extended license check.
   * @param bExtendedLicenseCheck - <code>true</code> if validator will check password string ids.
   */
  public synchronized void setExtendedLicenseCheck( boolean bExtendedLicenseCheck )
  {
    _bExtendedLicenseCheck = bExtendedLicenseCheck;
  }

  /**
   * Validates encoded password against give feature.
   * @param sFeatureName - full feature name in format &lt;vendor&gt;_&lt;tool&gt;
   * @param majorVarsion - major version from feature
   * @param minorVersion - minor version from feature
   * @param sEncryptedPassword - password in extended format.
   * @return status of local license.
   */
  public synchronized LicenseStatus getLocalLicense( String sFeatureName, int majorVarsion, int minorVersion,
                                                      LocalLicensePassword sEncryptedPassword )
  {
    // Per-call state kept in fields; the method is synchronized so concurrent calls on one
    // instance don't mix values.
    _sFeatureName = sFeatureName;
    _majorVersion = majorVarsion;
    _minorVersion = minorVersion;

    // Cleared first so a failing call leaves no entry from an earlier call for this controller.
    setLastDecodedPassword( null );

    Feature feature = ParaSoftFeatures.getFeature( _sFeatureName, _majorVersion, _minorVersion );
    if( feature == null ) {
      return LicenseStatus.INCORRECT;
    }

    ToolKey key = ParaSoftKeys.getToolKey( feature );
    if( key == null ) {
      return LicenseStatus.WRONG_VERSION;
    }

    // Extended license check requires password in extended format
    if( _bExtendedLicenseCheck && !sEncryptedPassword.isExtendedPassword() ) {
      return LicenseStatus.INCORRECT;
    }

    // decode password
    DecodedPassword decodedPassword = null;
    try {
      // The password string is turned into bytes with the platform's native encoding.
      decodedPassword = PasswordDecoder.decodePassword( sEncryptedPassword.getPassword().getBytes( EncodingUtil.getNativeEncoding() ), key );

    } catch( IOException ioe ) {
      Logger.getLogger().warn( ioe.getMessage() );
      return LicenseStatus.INCORRECT;
    }

    // In case of extended license check do require plain output codes for passwords.
    if( _bExtendedLicenseCheck ) {
      // The byte form is uppercased and the string form returns uppercase hex; equalsIgnoreCase
      // also tolerates either case.
      String sPasswordCheckSum  = generateCheckSum( decodedPassword.getHashCode() );
      // The '\1' version argument is not read by this overload.
      String sGeneratedCheckSum = generateCheckSum( '\1', sEncryptedPassword.getPasswordPlainText(), sEncryptedPassword.getPasswordSuffix() );

      if( sPasswordCheckSum == null ) {
        Logger.getLogger().error( "Password hash code is null." );
        return LicenseStatus.INCORRECT;
      }
      if( sGeneratedCheckSum == null ) {
        Logger.getLogger().error( "Generated hash code is null." );
        return LicenseStatus.INCORRECT;
      }
      if( ! sPasswordCheckSum.equalsIgnoreCase( sGeneratedCheckSum )) {
        Logger.getLogger().error( "Hash codes do not match: [" + sPasswordCheckSum + "], [" + sGeneratedCheckSum + ']' );
        return LicenseStatus.INCORRECT;
      }
    }

    int thisArchId = _archId;
    int decodedArchId = decodedPassword.getArchId();
    // arch id 0 in the license matches any architecture
    if( decodedArchId == 0 ) {
      thisArchId = decodedArchId;
    }

    int thisMachineId = _machineId;
    int decodedMachineId = decodedPassword.getMachineId();
    // Special machine ids are only logged; they must still equal the local machine id below.
    if( decodedMachineId == 0xdeadbeef ) {
      Logger.getLogger().warn( "Deadbeef is no longer supported as special case. It becomes normal machine id." );
    }
    else if( ( decodedMachineId & 0x80000000 ) > 0 ) {
      Logger.getLogger().info( "NetworkId is no longer supported as special case. It is treated as a regular machine id." );
    }

    // assert values
    if( decodedArchId < 0 || decodedArchId >= ArchInfo.ARCHSTR.length ) {
      Logger.getLogger().warn( "Incorrect arch id in license." );
      return LicenseStatus.INCORRECT;
    }

    if( thisArchId != decodedArchId || thisMachineId != decodedMachineId ) {
      Logger.getLogger().warn( "Incorrect license machine." );
      Logger.getLogger().warn( "ArchId match: ["    + thisArchId    + "], [" + decodedArchId    + ']' );
      Logger.getLogger().warn( "MachineId match: [" + thisMachineId + "], [" + decodedMachineId + ']' );
      return LicenseStatus.WRONG_MACHINE;
    }

    // here we have machine already matched -> hashcode can be usd for get tokens
    setLastDecodedPassword( decodedPassword );

    // The decoded password stays stored even if the feature, token or date checks below fail.
    int encodedFeature = feature.getEncodedFeautre();
    int decodedFeature = decodedPassword.getFeatures();
    // Every bit of the feature's mask must be set in the license; mask 0 needs none. For example
    // mask 0x6 passes with 0x7 and fails with 0x5.
    if( encodedFeature != 0 && encodedFeature != ( encodedFeature & decodedFeature ) )
    {
      // No such feature present in prepaid license.
      Logger.getLogger().info( "No license for feature: " + sFeatureName );
      return LicenseStatus.NO_FEATURE;
    }

    // Server-only results return before any token is taken and before the password-field and date
    // checks.
    if( ( decodedFeature & 0x200 ) > 0 ) {
      // licenses with this feature bit are valid on server only
      return LicenseStatus.VALID_ON_SERVER_ONLY;

    } else if( ( decodedPassword.getLicenseFlag() & 0x02 ) > 0 ) {
      // licenses with this flag set are valid on server only
      return LicenseStatus.VALID_ON_SERVER_ONLY;
    }

    // try to get license token
    if( _tokenManager != null ) {
      // The token is taken before checkDate, so a later EXPIRED or INCORRECT result can follow a
      // successful getToken.
      if( ! _tokenManager.getToken( thisMachineId, feature, decodedPassword ) ) {
        return LicenseStatus.NO_MORE_TOKENS;
      }
    }

    // thisArchId equals the license arch id here (0 or the matched local id), which genpass needs
    // to reproduce the password field.
    return checkDate( decodedPassword, thisArchId, feature );
  }

  /**
   * Release token for given feature.
   *
   * @param sFeatureName - name of feature.
   * @param majorVersion - version of feature.
   * @param minorVersion - minor version of feature.
   * @param sEncryptedPassword - encrypted password of feature component.
   * @return <code>true</code> if token was released.
   */
  public boolean releaseToken( String sFeatureName, int majorVersion, int minorVersion,
                               LocalLicensePassword sEncryptedPassword )
  {
    if( _tokenManager == null ) {
      Logger.getLogger().warn( "Cannot release token: token file not set." );
      return false;
    }

    Feature feature = ParaSoftFeatures.getFeature( sFeatureName, majorVersion, minorVersion );
    if( feature == null ) {
      Logger.getLogger().warn( "Cannot release token: unknown feature: " + sFeatureName + ' ' + majorVersion + '.' + minorVersion );
      return false;
    }

    ToolKey key = ParaSoftKeys.getToolKey( feature );
    if( key == null ) {
      Logger.getLogger().warn( "Cannot release token: no key for feature: " + sFeatureName + ' ' + majorVersion + '.' + minorVersion );
      return false;
    }

    try {
      DecodedPassword decodedPassword = PasswordDecoder.decodePassword( sEncryptedPassword.getPassword().getBytes( EncodingUtil.getNativeEncoding() ), key );
      // Releases by the constructor's machine id; no arch, checksum or date checks are repeated.
      return _tokenManager.releaseToken( _machineId, feature, decodedPassword );

    } catch( IOException e ) {
      Logger.getLogger().warn( e.getMessage() );
      return false;
    }
  }

  /**
   * Validates the given content of the <code>DecodedPassword</code> to determine
   * if the license is valid or invalid.
   *
   * @param cPassword the <code>DecodedPassword</code> and the content to be validated.
   * @return the status of the license password.
   */
  public static LicenseStatus checkDate( DecodedPassword cPassword, int iArchId, Feature feature, boolean bCheckClockSetBack )
  {
    // verify check sum
    int generated_password = genpass( cPassword.getMachineId(),
                                      cPassword.getBeginDate(),
                                      cPassword.getEndDate(),
                                      iArchId,
                                      cPassword.getMaxTokens(),
                                      cPassword.getDuration(),
                                      feature );

    // The license's password field must equal the value recomputed from its own fields and the
    // feature.
    if( generated_password != cPassword.getPassword() ) {
      Logger.getLogger().warn( "Incorrect password field in license." );
      return LicenseStatus.INCORRECT;
    }

    LicenseStatus dateState = checkDateBoundaries( cPassword.getBeginDate(), cPassword.getEndDate(), bCheckClockSetBack );

    // Only tool id 9 (IToolIds.INSLOG_LICENSE) turns CLOCK_SET_BACK into OK; other statuses pass
    // through.
    if( feature.getToolId() == 9 && dateState == LicenseStatus.CLOCK_SET_BACK ) {
      // clock set back is ignored for inslog
      dateState = LicenseStatus.OK;
    }

    return dateState;
  }

  private static LicenseStatus checkDate( DecodedPassword cPassword, int iArchId, Feature feature )
  {
    return checkDate( cPassword, iArchId, feature, true );
  }


  /**
   * Validates the given begin and end date to determine if the begin date is after
   * today's date or the end date is before today's date (note that not matching
   * the dates is valid).
   *
   * @param iBeginDate the considered begin date.
   * @param iEndDate the considered end date.
   * @return the applicable <code>LicenseStatus</code> to describe the results of
   * this operation: <code>LicenseStatus.OK</code> (valid dates),
   * <code>LicenseStatus.NOT_YET_VALID</code> (begin date is after today's date),
   * <code>LicenseStatus.EXPIRED</code> (end date is before today's date),
   * or <code>LicenseStatus.CLOCK_SET_BACK</code> (clock has been set back).
   * @gc This routine performs the general begin/end date check on a license.
   */
  private static LicenseStatus checkDateBoundaries( int iBeginDate, int iEndDate, boolean bCheckClockSetBack )
  {
    // indicate date OK status
    Calendar cal  = Calendar.getInstance();
    int currentYear = cal.get( Calendar.YEAR );
    int currentDay = cal.get( Calendar.DAY_OF_YEAR );

    // Layout: bits 16 to 23 hold years after 1900 and bits 0 to 15 the day of the year.
    iBeginDate &= 0xFFFFFF;  // Remove extra bits above 24
    // Begin date 0 means no start limit.
    if( iBeginDate > 0 ) {
      // Check to see if now is before the beginning date
      int day  = iBeginDate & 0xFFFF;
      int year = ( iBeginDate >> 16 & 0xFF ) + 1900;
      if( currentYear < year ) {
        Logger.getLogger().warn( "License not valid until the year " + year );
        return LicenseStatus.NOT_YET_VALID;
      }
      if( currentYear == year && currentDay < day ) {
        Logger.getLogger().warn( "License not valid for " + (day - currentDay) + "more day(s)." );
        return LicenseStatus.NOT_YET_VALID;
      }
    }

    iEndDate &= 0xFFFFFF;  // Remove extra bits above 24
    // An end date with all 24 bits set means no expiry.
    if( iEndDate != 0xFFFFFF ) {
      // Check to see if now is after the expiration date
      int day = iEndDate & 0xFFFF;
      int year = ( iEndDate >> 16 & 0xFF ) + 1900;
      if( currentYear > year ) {
        Logger.getLogger().warn( "License expired in the year " + year );
        return LicenseStatus.EXPIRED;
      }
      // The expiry day itself still counts as valid; only a warning is logged.
      if( currentYear == year ) {
        if( currentDay > day ) {
          Logger.getLogger().warn( "License expired  " + (currentDay - day) + "day(s) ago." );
          return LicenseStatus.EXPIRED;
        } else if( currentDay == day ) {
          Logger.getLogger().warn( "License will expire today" );
        }
      }
    }

    // Runs only after both bounds pass, and reads file timestamps on every call.
    if( bCheckClockSetBack ) {
      if( isClockSetBack() ) {
        return LicenseStatus.CLOCK_SET_BACK;
      }
    }
    return LicenseStatus.OK;
  }

  /**
   * @param intVal int representation of time of format used by liccehck
   * @return Date instance
   */
  public static Date toDate( int intVal )
  {
    // Same 24-bit layout as checkDateBoundaries; the all-ones value returns null for no end date.
    intVal &= 0xFFFFFF;
    if( intVal != 0xFFFFFF ) {
      int day = ( intVal & 0xFFFF);
      int year = 1900 +  ((intVal >> 16) & 0xFF);

      Calendar cal = Calendar.getInstance();
      // Starting from the epoch fixes the time of day instead of taking it from now.
      long l = 0; // start from the epoch
      cal.setTimeInMillis(l);
      cal.set(Calendar.YEAR, year);
      cal.set(Calendar.DAY_OF_YEAR, day);
      return cal.getTime();
    }
    return null;
  }

  private static int genpass( int serial, int begin, int date, int arch, int numTokens, int duration, Feature license )
  {
    int tool = license.getToolId();
    int major = license.getMajor();
    int minor = license.getMinor();

    // Evaluated in int and then widened, so overflow wraps at 32 bits; the result must match the
    // recorded password field exactly, so the arithmetic width cannot change.
    long seed = 13 * date + 11 * serial + 23 * (arch + 1) + 7 * begin;

    // Duration and token count affect the value only when numTokens > 0.
    if( numTokens > 0 ) {
      seed += (duration * 3 + numTokens * 17);
    }

    seed += tool;
    seed += (5 * major + 7 * minor);

    // use inline random number generator to avoid dependancy on rand and srand
    long pr_aaa = 1103515245; /*  Random number gener. seed */
    long pr_bbb = 12345;
    // '&' binds looser than '+', so the mask keeps the low 31 bits of the whole sum. The literals
    // equal PR_MULT and PR_ADD.
    long pr_randx = pr_aaa * seed + pr_bbb & PR_MASK; // pr_prandx;
    // p lies in the interval from 0 up to but not including 1, so pass ranges from 0 to 99999.
    double p = pr_randx / (double) PR_TWOTO31;
    long pass = (long) (100000 * p);

    // 0 is mapped to 1, so the result is always between 1 and 99999.
    if( pass == 0 ) {
      pass = 1;
    }

    int result = (int) pass;
    return result;
  }

  /**
   * Compare some specific file with the current date and if the current date is
   * less than some time limit (i.e. set-back) return true; false otherwise.
   *
   * @return true if the current date is less than some time limit; false otherwise
   */
  private static boolean isClockSetBack()
  {
    final int HOURS_TO_MILLIS = 1000*60*60;
    // A file counts only if modified more than one hour in the future, which tolerates up to an
    // hour of skew.
    long current = new Date().getTime() + HOURS_TO_MILLIS;
    List<String> paths = getPathsToCheckClock();
    boolean bClockSetBack = false;
    for( String sPath : paths ) {
      File alien = null;
      try {
        alien = new File(sPath);
        // One such file is enough; the loop continues so each one is logged.
        if( alien.isFile() && alien.lastModified() > current  ) {
          long currentTime = new Date().getTime();
          long lastModTime = alien.lastModified();
          String sLogMessage;
          try {
            sLogMessage = "Clock set back detected: [" +
                          LogEncoder.doEncrypt( "CurrentTime: " + (new Date(currentTime)).toString() + '\n' +
                          "File: " + alien.getAbsolutePath() + " ModTime: " + (new Date(lastModTime)).toString() ) + ']';
            Logger.getLogger().debug( sLogMessage );
          } catch( UnsupportedEncodingException uee )
          {
            Logger.getLogger().warn( uee );
          }
          bClockSetBack = true;
        }
      }
      catch(SecurityException e) {
        // security issues where alien is denied access;
      }
    }
    return bClockSetBack;
  }

  /**
   * @return a list of paths to check the system clock against ModTime.
   */
  private static List<String> getPathsToCheckClock()
  {
    // 25 is only the initial capacity.
    List<String> paths = new ArrayList<String>( 25 );

    // first, add standard, well-known utilities files (but only if unix or win)...
    if( !ArchInfo.isWindows() ) {
      // add the unix tools files
      String sRoot = "/bin/";
      String[] asCommands = { "ar",  "cat", "chmod", "csh", "dirname", "env", "grep",  "kill", "look",  "make", "pwd", "rmdir", "sed", "tar",  "time", "uname", "write" };
      for( String asCommand : asCommands ) {
        paths.add( sRoot + File.separator + asCommand );
      }
    } else {
      // add files to check in windows
      String sRoot = getWinSystemDir();
      if( sRoot != null ) {
        // append separator to the system dir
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

    // add up to 15 files from the java temp directory
    int count = 15;
    File tmpDir = FileUtil.getJavaTempDir();
    if( tmpDir != null && tmpDir.isDirectory() ) {
      String sTmpDir = tmpDir.getAbsolutePath();
      String[] sFiles = tmpDir.list();
      if( sFiles != null ) {
        // Takes the first 15 names in File.list order, which is unspecified; directories are
        // dropped later by isFile.
        for( int i = 0; i < sFiles.length && i < count; i++ ) {
          paths.add( sTmpDir + File.separator + sFiles[i] );
        }
      }
    }

    return paths;
  }

  private final String _sControllerId;

  private void setLastDecodedPassword( DecodedPassword generated_pass )
  {
    // Without a controller id nothing is tracked.
    if( _sControllerId == null ) {
      return;
    }

    if( generated_pass == null ) {
      DECODED_PASWORDS.remove( _sControllerId );

    } else {
      DECODED_PASWORDS.put( _sControllerId, generated_pass );
    }
  }

  /**
   * @return decoded password for given controller or null if not found.
   */
  public static DecodedPassword getLastDecodedPassword( String sControllerId )
  {
    return DECODED_PASWORDS.get( sControllerId );
  }

  /**
   * Generates password plain text string for give password hash code.
   *
   * @param aHashCode - hash code of the validated password.
   * @return generated password string or &lt;null&gt; if cannot generate password.
   */
  public static String generateCheckSum( byte[] aHashCode )
  {
    if( aHashCode == null ) {
      Logger.getLogger().error( "Null hash code byte array!" );
      return null;
    }
    // A wrong length is only logged; parsing continues with the bytes present.
    if( aHashCode.length != 12 ) {
      Logger.getLogger().error( "Incorrect hash code byte array! Length: " + aHashCode.length );
    }

    // Byte 0 is the format version. Version 1 reads the bytes from index 1 up to the first zero as
    // characters and uppercases them.
    int version = aHashCode[0];
    switch( version )
    {
      case 1:
        StringBuffer sb = new StringBuffer();
        for( int i = 1 ; i < aHashCode.length; i++ ) {
          byte bytePart = aHashCode[i];
          if( bytePart == 0 ) {
            // we have reached end  of the string
            break;
          } else {
            sb.append( (char)aHashCode[i] );
          }
        }
        return sb.toString().toUpperCase();

      default:
        Logger.getLogger().error( "Unsupported version of hash code: " + version + IStringConstants.LINE_SEPARATOR
                                  + "Make sure password is for correct tool and version." );
        return null;
    }
  }

  /**
   * Generates password plain text string for give password strings.
   *
   * @param ver - checksum version (not used)
   * @param sPlainText - plain text of the validated password.
   * @param sPasswordSuffix - sufix of the validated password.
   * @return generated password string
   */
  public static String generateCheckSum( char ver, String sPlainText, String sPasswordSuffix )
  {
    // Weighted sum with weights cycling from 1 to 31, restarting at 1 for the suffix; overflow
    // wraps. For example "AB" gives 1*65 + 2*66 = 197, which is "C5". A negative sum prints as
    // eight hex digits. Null strings throw, and callers reach this only after isExtendedPassword
    // passed.
    int iHash = 0;
    int textLength = sPlainText.length();
    for( int idx = 0; idx < textLength; idx++ ) {
      char c = sPlainText.charAt(idx);
      iHash += (idx%31+1) * c;
    }
    int passLength = sPasswordSuffix.length();
    for( int idx = 0; idx < passLength; idx++ ) {
      char c = sPasswordSuffix.charAt(idx);
      iHash += (idx%31+1) * c;
    }

    return Integer.toHexString( iHash ).toUpperCase();
  }

  /**
   * @return the System dir on Win platform
   */
  private static String getWinSystemDir()
  {
    // Null means no Windows directory, and then no system files are checked.
    String sWinDir = SystemInfoUtil.getWinDir();
    if( sWinDir == null) {
      return null;
    }
    StringBuffer buffer = new StringBuffer( sWinDir );
    buffer.append( File.separator ).append( "system32" );
    return buffer.toString();
  }

  /**
   * PR_MULT and PR_ADD hold the same values used as literals in genpass.
   */
  static final long PR_MULT     = 1103515245;
  static final long PR_ADD      = 12345 ;
  static final long PR_TWOTO31  = 2147483648L;
  static final int PR_MASK = 0x7fffffff;
}
