package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.lic.client.LicenseDefinitionStorage;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.services.api.license.LicenseEdition;
import com.ellelia.xtest.services.api.license.LicenseFeature;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Utilities for common license operations.
 */
@SuppressWarnings("nls")
public final class LicenseUtils {

  /**
   * Checks if license is set to a custom edition.
   * @param sToolId tool for which configuration should be checked
   */
  public static boolean isCustomEditionEnabled( IParasoftPreferenceStore store, String sToolId ) {
    // Both keys are scoped to the tool, so each tool keeps its own network and edition settings.
    final String sUseNetworkKey = LicenseDefinitionStorage.getToolKey( "license.use_network", sToolId );
    final String sEditionKey = LicenseDefinitionStorage.getToolKey( "license.network.edition", sToolId );

    final String sEdition = store.getString( sEditionKey );
    // Custom edition counts only when network licensing is on as well; a stored custom edition
    // with network off yields false.
    if( store.getBoolean( sUseNetworkKey ) && LicenseEdition.CUSTOM_EDITION.equals( sEdition ) ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Retrieves features enabled by the custom edition.
   * @param sToolId tool for which configuration should be checked
   * @param aFeatures features defined for the tool
   */
  public static List<LicenseFeature> getCustomEditionFeatures( IParasoftPreferenceStore store,
                                                               String sToolId,
                                                               LicenseFeature[] aFeatures ) {
    final String sKey = LicenseDefinitionStorage.getToolKey( "license.custom_edition_features", sToolId );
    final String sValue = store.getString( sKey );

    // An unset or empty preference means no custom features, and the empty list returned cannot be
    // modified.
    if( UString.isEmpty( sValue ) ) {
      return Collections.emptyList();
    } else {
      // Names are matched after trimming, so "a, b" and "a,b" enable the same features; duplicates
      // collapse in the set.
      final String[] aEnabledFeatures = sValue.split( FEATURE_SEP );
      final Set<String> enabledFeatures = new HashSet<String>();
      for( String name : aEnabledFeatures ) {
        enabledFeatures.add( name.trim() );
      }

      // Result keeps the order of aFeatures, not the stored order, and stored names matching no
      // known feature are dropped.
      final List<LicenseFeature> result = new ArrayList<LicenseFeature>();
      for( LicenseFeature feature : aFeatures ) {
        // Features are matched by display name, so renaming a feature's display name drops it from
        // saved custom editions.
        if( enabledFeatures.contains( feature.getDisplayName() ) ) {
          result.add( feature );
        }
      }

      return result;
    }
  }

  /**
   * Saves custom edition features in preferences.
   * @param sToolId tool for which configuration should be saved
   * @param features features enabled by the custom edition
   */
  public static void setCustomEditionFeature( IParasoftPreferenceStore store,
                                              String sToolId,
                                              Collection<LicenseFeature> features ) {
    final String sKey = LicenseDefinitionStorage.getToolKey( "license.custom_edition_features", sToolId );

    // Writes the same comma-joined display names that getCustomEditionFeatures splits, so the two
    // must agree on FEATURE_SEP.
    StringBuilder sb = new StringBuilder();
    for( LicenseFeature feature : features ) {
      if( sb.length() > 0 ) {
        sb.append( FEATURE_SEP );
      }
      sb.append( feature.getDisplayName() );
    }
    // An empty collection resets the key to default instead of storing an empty string.
    if( sb.length() > 0 ) {
      store.setValue( sKey, sb.toString() );
    } else {
      store.setToDefault( sKey );
    }
  }

  /**
   * Returns a new array without the first element equal to featureToRemove; the input array is
   * left untouched, and an absent feature gives an equal-content copy.
   */
  public static LicenseFeature[] removeFeature( LicenseFeature[] aAllFeatures, LicenseFeature featureToRemove ) {
    List<LicenseFeature> lFeatures = new ArrayList<LicenseFeature>( Arrays.asList( aAllFeatures ) );
    lFeatures.remove( featureToRemove );
    aAllFeatures = lFeatures.toArray( new LicenseFeature[lFeatures.size()] );
    return aAllFeatures;
  }

  public static String parseForExiprationDate( Reader reader, String sLicToolId ) {
    final String sLicenseLine = parseLicense( reader, sLicToolId );
    if( sLicenseLine == null ) {
      return null;
    }
    // Tokens are space separated and counted from 1, e.g. in "a.Password x y 2030 pw" token 4 is
    // "2030".
    final int EXPIRATION_DATE_TOKEN = 4; // number of token (from 1..) which is expiration date in license header
    return extractToken( sLicenseLine, EXPIRATION_DATE_TOKEN );
  }

  public static String parseForPassword( Reader reader, String sLicToolId ) {
    final String sLicenseLine = parseLicense( reader, sLicToolId );
    if( sLicenseLine == null ) {
      return null;
    }
    // Token 5 of the same header line, e.g. "pw" in "a.Password x y 2030 pw".
    final int PASSWORD_TOKEN = 5; // number of token (from 1..) which is password in license header
    return extractToken( sLicenseLine, PASSWORD_TOKEN );
  }

  public static boolean isVerboseLicenseLogging() {
    // Reads a JVM system property, so it is enabled by -Dparasoft.logging.license=true.
    return Boolean.getBoolean( LICENSE_LOGGING_KEY );
  }

  /**
   * Extracts a token from license string
   * @param sLine license string
   * @param tokenNumber token number (from 1..)
   * @return token,
   * <p><tt>null</tt> if sLine contains less tokens than expected
   */
  private static String extractToken( String sLine, int tokenNumber ) {
    // Only single spaces delimit; tabs stay inside tokens.
    StringTokenizer tokenizer = new StringTokenizer( sLine, " " );
    // Returns null rather than throwing when the line is too short.
    if( tokenizer.countTokens() < tokenNumber ) {
      return null;
    }

    while( tokenNumber > 1 ) {
      tokenNumber--;
      tokenizer.nextToken();
    }

    return tokenizer.nextToken();
  }

  /**
   * Finds the first line containing "<tool>.Password" case-insensitively and joins it with the
   * following non-empty lines up to the first empty line or end of input. Returns null if the key
   * is never found or reading fails before it is found. The reader is always closed.
   */
  private static String parseLicense( Reader reader, String sLicToolId ) {
    StringBuffer password = null;

    // Read in the data.
    BufferedReader br = null;
    try {
      // Read in the looking for password
      br = new BufferedReader( reader );
      sLicToolId += _PASSWORD_FILE_EXT;

      // get first line
      String sLine = br.readLine();
      while( sLine != null ) {
        if( password != null ) {
          // password found start reading rest of string
          if( sLine.length() > 0 ) {
            password.append( sLine );
          } else {
            break;
          }
        } else {
          // The record starts at the key itself, so text before it on the line is discarded and
          // token 1 is the key.
          int index = sLine.toLowerCase().indexOf( sLicToolId.toLowerCase() );
          if( index != -1 ) {
            // found tool key so start recording the password
            password = new StringBuffer( 512 );
            // Continuation lines are appended with no separator, so a token split across lines is
            // rejoined.
            password.append( sLine.substring( index ) );
          }
        }
        // read in next line
        sLine = br.readLine();
      }
    } catch( IOException ioe ) {
      // Read errors are only logged; whatever was collected so far is still returned.
      Logger.getLogger().warn( ioe );
    } finally {
      if( br != null ) {
        try {
          br.close();
        } catch( IOException ioe ) {
          Logger.getLogger().warn( ioe );
        }
      }
    }

    return password != null ? password.toString() : null;
  }

  //---------------------------------------------------------------------------
  // Private static data
  //---------------------------------------------------------------------------

  private static final String _PASSWORD_FILE_EXT = ".Password";

  private final static String FEATURE_SEP = ",";

  /** Key for enabling verbose logging of license checks. */
  private static final String LICENSE_LOGGING_KEY = "parasoft.logging.license";

  //---------------------------------------------------------------------------
  // Constructors
  //---------------------------------------------------------------------------

  private LicenseUtils() {}

}
