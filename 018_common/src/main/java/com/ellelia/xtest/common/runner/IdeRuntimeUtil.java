package com.ellelia.xtest.common.runner;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Provides utility methods supporting IDE runtime (e.g. Eclipse or IntelliJ IDEA).
 */
public final class IdeRuntimeUtil {

  /**
   * This plain HashMap is not synchronized, and entries are never removed, so every distinct key
   * stays cached for the life of the class.
   */
  private static final Map<String,Boolean> _checkedIdeKeys = new HashMap<String,Boolean>();

  // Identification of IDE key is valid for 10 min after its generation.
  private static final long VALID_TIME = 10 * 60 * 1000;

  // IDE key is generated in format "<timestamp>#<hostname>".
  private static final String SEPARATOR = "#";

  /*
   * Preference key under which the encrypted IDE key is stored.
   * Format: <generation_time>#<CanonicalHostName>
   * where:
   * - generation_time - time of key creation (type: long value) (milliseconds since January 1, 1970)
   * - CanonicalHostName - canonical hostname of the local machine
   */
  private static final String IDE_CONTROLLED = "runtime.ide_controlled";

  private IdeRuntimeUtil() {
    // do NOT instantiate
  }

  /**
   * Generates identification entry for running tasks in IDE
   * and stores it in the preferences of the given context.
   *
   * @param context context whose preferences are to be marked
   */
  public static void setIdeControlled( IParasoftServiceContext context ) {

    if( context == null ) {
      return;
    }

    Properties prefs = context.getPreferences();
    // If encryption fails, generateIdeKey returns null and setProperty then throws a
    // NullPointerException.
    prefs.setProperty( IDE_CONTROLLED, generateIdeKey() );
  }

  /**
   * Returns whether the preferences of the given context are marked as running in IDE or not.
   *
   * @param context context to be checked
   * @return {@code true} if running in IDE
   */
  public static boolean isIdeControlled( IParasoftServiceContext context ) {

    if( context == null ) {
      return false;
    }

    Properties prefs = context.getPreferences();
    String sRunInIDE = prefs.getProperty( IDE_CONTROLLED );

    return checkIdeKey( sRunInIDE );
  }

  /**
   * Generates IDE key at current timestamp and computer hostname.
   * If there is problem with encryption of IDE key, returns {@code null}.
   * @see #generateIdeKey(long, String)
   * @see #checkIdeKey(String)
   * @return encrypted IDE key or {@code null}
   */
  public static String generateIdeKey() {

    long currentTimeMillis = System.currentTimeMillis();
    String sCanonicalHostName = SystemInfoUtil.getCanonicalHostName();

    return generateIdeKey( currentTimeMillis, sCanonicalHostName );
  }

  /**
   * Generates IDE key.
   * If there is problem with encryption of IDE key, returns {@code null}.
   * @param timeMillis timestamp in milliseconds
   * @param sCanonicalHostName canonical hostname
   * @see #generateIdeKey()
   * @see #checkIdeKey(String)
   * @return encrypted IDE key or {@code null}
   */
  static String generateIdeKey( long timeMillis, String sCanonicalHostName ) {

    // Produces e.g. "1700000000000#host.example" before encryption; the hostname must not contain
    // "#" or checkIdeKeyImpl will reject the key.
    String sKey = new StringBuilder( String.valueOf( timeMillis ) ).append( SEPARATOR ).append( sCanonicalHostName )
        .toString();
    String sEncrypted;
    try {
      sEncrypted = CryptUtil.encryptPassword( sKey );
    } catch( Exception exc ) {
      Logger.getLogger().warn( exc );
      return null;
    }
    return sEncrypted;
  }

  /**
   * Checks the validity of IDE key. IDE key is valid if has valid format and was generated not more than a declared period of time ago.
   * If hostname obtained from IDE is not compatible with local canonical hostname it logs an error message.
   * If IDE key cannot be decrypted then {@code false} is returned and an error is logged.
   * Results are cached per key.
   * @param sKey IDE key to check
   * @return {@code true} if IDE key is valid
   */
  public static boolean checkIdeKey( String sKey ) {

    if( sKey == null ) {
      return false;
    }

    // A cached result is reused, so a key found valid stays valid after VALID_TIME elapses; only
    // the first check looks at the timestamp.
    Boolean valid = _checkedIdeKeys.get( sKey );
    if( valid == null ) {
      valid = checkIdeKeyImpl( sKey );
      _checkedIdeKeys.put( sKey, valid );
    }
    return valid.booleanValue();
  }

  private static boolean checkIdeKeyImpl( final String sKey ) {

    String sDecrypted;
    try {
      sDecrypted = CryptUtil.decryptPassword( sKey );
    } catch( UnsupportedEncodingException e ) {
      Logger.getLogger().error( "Failed to decrypt IDE key: " + sKey );
      Logger.getLogger().error( e.getMessage() );
      return false;
    }
    // Splitting on "#" must give exactly a timestamp and a hostname; any extra "#" makes the key
    // invalid.
    String[] split = sDecrypted.split( SEPARATOR );
    if( split == null || split.length != 2 ) {
      Logger.getLogger().error( "IDE key is not valid: " + sKey );
      return false;
    }
    long timestamp = 0;
    try {
      timestamp = Long.parseLong( split[0] );
    } catch( NumberFormatException nfe ) {
      Logger.getLogger().error( "Timestamp is invalid for IDE key: " + sKey );
      return false;
    }
    // Only keys older than VALID_TIME are rejected; a timestamp in the future passes this check.
    if( System.currentTimeMillis() - timestamp > VALID_TIME ) {
      Logger.getLogger().error( "IDE timestamp is outdated: " + timestamp );
      return false;
    }

    String sCanonicalHostName = SystemInfoUtil.getCanonicalHostName();
    // Hostnames are considered consistent if either one is a prefix of the other.
    boolean bEquals = UString.startsWithIgnoreCase( sCanonicalHostName, split[1] )
        || UString.startsWithIgnoreCase( split[1], sCanonicalHostName );
    // A hostname mismatch is only logged; the key is still accepted.
    if( !bEquals ) {
      Logger.getLogger().error(
          "Canonical hostname '" + sCanonicalHostName
              + "' is inconsistent with hostname obtained from the IDE '" + split[1]
              + "'. Please check network configuration." );
    }
    return true;
  }

}
