package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Tells whether the flow analysis settings changed since the incremental caches were written: a
 * digest of the settings is kept in the cache directory.
 */
public final class UFAPreferencesChangesDetector {

  static final String DIGEST_FILE_NAME = "fa-preferences.digest"; //$NON-NLS-1$

  private UFAPreferencesChangesDetector() {
  }

  /**
   * @return <code>true</code> when the stored digest is missing or differs from the current one
   */
  public static boolean checkChanged() {
    File file = getDigestFile();
    // Without a cache directory there is nothing to compare, and the settings count as unchanged.
    if( file == null ) {
      return false;
    }
    if( !file.isFile() ) {
      // When no digest has been stored yet, the settings count as changed.
      return true;
    }
    try {
      // Trimming drops surrounding whitespace, such as a trailing newline, before the comparison.
      String sStored = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 ).trim();
      return !sStored.equals( computeDigest() );
    } catch( IOException e ) {
      Logger.INSTANCE.warn( e );
      // A digest that cannot be read counts as changed.
      return true;
    }
  }

  /**
   * Stores the digest of the current settings.
   */
  public static void store() {
    File file = getDigestFile();
    if( file == null ) {
      return;
    }
    try {
      file.getParentFile().mkdirs();
      // A failure is only logged; a later check then compares against whatever file is there.
      Files.write( file.toPath(), computeDigest().getBytes( StandardCharsets.UTF_8 ) );
    } catch( IOException e ) {
      Logger.INSTANCE.warn( e );
    }
  }

  static String computeDigest() {
    StringBuilder text = new StringBuilder();
    append( text, FAGlobalProperties.INSTANCE.getTestConfigProperties() );
    // The newlines keep the two property sets and the version apart in the digested text.
    text.append( '\n' );
    append( text, FAGlobalProperties.INSTANCE.getLocalSettingsProperties() );
    // The analysis version is part of the digest, so a new version reads as changed settings.
    text.append( '\n' ).append( FAGlobalProperties.INSTANCE.getFAVersion() );
    try {
      byte[] digest = MessageDigest.getInstance( "SHA-256" ).digest( text.toString().getBytes( StandardCharsets.UTF_8 ) ); //$NON-NLS-1$
      StringBuilder result = new StringBuilder();
      for( byte b : digest ) {
        // Two lowercase hex digits per byte. The mask turns byte -1 into 255, which gives "ff".
        // SHA-256 gives 32 bytes, so 64 characters.
        result.append( String.format( "%02x", Integer.valueOf( b & 0xff ) ) ); //$NON-NLS-1$
      }
      return result.toString();
    } catch( NoSuchAlgorithmException e ) {
      // This fallback has a different form from a SHA-256 digest, so the two forms never compare
      // equal.
      return Integer.toHexString( text.toString().hashCode() );
    }
  }

  private static void append( StringBuilder text, Properties properties ) {
    if( properties == null ) {
      return;
    }
    // The keys are sorted, so the digest does not depend on the iteration order of Properties.
    for( String sKey : new TreeSet<String>( properties.stringPropertyNames() ) ) {
      text.append( sKey ).append( '=' ).append( properties.getProperty( sKey ) ).append( '\n' );
    }
  }

  private static File getDigestFile() {
    File directory = IncrementalAnalysisManager.getBdCacheDirectory();
    return directory == null ? null : new File( directory, DIGEST_FILE_NAME );
  }
}
