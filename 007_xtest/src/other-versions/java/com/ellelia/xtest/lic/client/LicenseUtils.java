package com.ellelia.xtest.lic.client;

import com.ellelia.xtest.common.license.ILicenseNetworkAdvancedPreferences;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.lic.client.internal.LicenseConfiguration;
import com.ellelia.xtest.lic.client.internal.LicenseServerDescriptor;
import com.ellelia.xtest.lic.client.internal.LicenseValidator;
import com.ellelia.xtest.lic.client.internal.validator.DecodedPassword;
import com.ellelia.xtest.lic.client.internal.validator.LocalLicenseValidator;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.license.LicenseEdition;
import com.ellelia.xtest.services.api.license.LicenseFeature;
import com.ellelia.xtest.services.api.license.LicenseType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Utility methods for the xtest license client
 */
public final class LicenseUtils {

  /**
   * Suffix appended to the tool id to form the marker that starts a license entry; matched
   * case-insensitively anywhere in a line.
   */
  private static final String _PASSWORD_FILE_EXT = ".Password";

  private static final String FEATURE_SEP = ",";

  private static final String LICENSE_LOGGING_KEY = "parasoft.logging.license";

  /**
   * Returns true if custom edition is enabled.
   *
   * @param sToolId parasoft tool id
   */
  public static boolean isCustomEditionEnabled(IParasoftPreferenceStore store, String sToolId) {
    // Both keys are scoped per tool, so each tool keeps its own network and edition settings.
    String sUseNetworkKey = LicenseDefinitionStorage.getToolKey("license.use_network", sToolId);
    String sEditionKey = LicenseDefinitionStorage.getToolKey("license.network.edition", sToolId);
    String sEdition = store.getString(sEditionKey);
    // Custom edition counts only when network licensing is on; a custom edition string alone is
    // ignored.
    if (store.getBoolean(sUseNetworkKey) && LicenseEdition.CUSTOM_EDITION.equals(sEdition)) {
      return true;
    }
    return false;
  }

  /**
   * Returns custom edition feature enabled by user.
   * @return enabled features or an empty list
   */
  public static List<LicenseFeature> getCustomEditionFeatures(IParasoftPreferenceStore store, String sToolId, LicenseFeature[] aFeatures) {
    String sKey = LicenseDefinitionStorage.getToolKey("license.custom_edition_features", sToolId);
    String sValue = store.getString(sKey);
    // Empty or unset value means no features; the returned list is immutable.
    if (UString.isEmpty(sValue)) {
      return Collections.emptyList();
    }
    // Names are stored by display name, comma separated, and trimmed so "A, B" matches "A" and
    // "B".
    String[] aEnabledFeatures = sValue.split(FEATURE_SEP);
    Set<String> enabledFeatures = new HashSet<String>();
    for (String name : aEnabledFeatures) {
      enabledFeatures.add(name.trim());
    }
    List<LicenseFeature> result = new ArrayList<LicenseFeature>();
    // Result keeps the order of aFeatures and silently drops stored names that no longer match any
    // feature.
    for (LicenseFeature feature : aFeatures) {
      if (enabledFeatures.contains(feature.getDisplayName())) {
        result.add(feature);
      }
    }
    return result;
  }

  /**
   * Writes the inverse of getCustomEditionFeatures: {A, B} becomes "A,B". A display name
   * containing a comma would not read back as one feature.
   */
  public static void setCustomEditionFeature(IParasoftPreferenceStore store, String sToolId, Collection<LicenseFeature> features) {
    String sKey = LicenseDefinitionStorage.getToolKey("license.custom_edition_features", sToolId);
    StringBuilder sb = new StringBuilder();
    for (LicenseFeature feature : features) {
      if (sb.length() > 0) {
        sb.append(FEATURE_SEP);
      }
      sb.append(feature.getDisplayName());
    }
    // An empty collection resets the key to its default instead of storing an empty string.
    if (sb.length() > 0) {
      store.setValue(sKey, sb.toString());
    } else {
      store.setToDefault(sKey);
    }
  }

  /**
   * Returns a new array of LicenseFeatures, where a given LicenseFeature was removed
   *
   * @param aAllFeatures an array of license features
   * @param featureToRemove license feature that will have to be removed
   * @return an array of license features with the selected feature removed
   */
  public static LicenseFeature[] removeFeature(LicenseFeature[] aAllFeatures, LicenseFeature featureToRemove) {
    List<LicenseFeature> lFeatures = new ArrayList<LicenseFeature>(Arrays.asList(aAllFeatures));
    // Removes only the first element equal to featureToRemove; an absent feature yields an equal
    // copy.
    lFeatures.remove(featureToRemove);
    aAllFeatures = lFeatures.toArray(new LicenseFeature[lFeatures.size()]);
    return aAllFeatures;
  }

  /**
   * Extracts license expiration date from license file.
   * @return license expiration date or null if license cannot be read from file.
   * @see LicenseUtils#parseForPassword(Reader,String)
   */
  public static String parseForExiprationDate(Reader reader, String sLicToolId) {
    String sLicenseLine = parseLicense(reader, sLicToolId);
    if (sLicenseLine == null) {
      return null;
    }
    // The license line is space separated; the expiration date is the fourth token, the password
    // the fifth.
    String sExpDate = extractToken(sLicenseLine, 4);
    return sExpDate;
  }

  /**
   * Extracts license password from license file.
   * @return license password or null if license cannot be read from file.
   * @see LicenseUtils#parseForExiprationDate(Reader,String)
   */
  public static String parseForPassword(Reader reader, String sLicToolId) {
    String sLicenseLine = parseLicense(reader, sLicToolId);
    if (sLicenseLine == null) {
      return null;
    }
    String sPass = extractToken(sLicenseLine, 5);
    return sPass;
  }

  /**
   * Extracts information about license expiration after last successful validation
   * @param controllerId gets identification of license controller used on last successful validation
   * @return null in case of lack of validation history of the given controller
   */
  public static Date getLastLocalExpirationDate(String controllerId) {
    DecodedPassword decodedPassword = LocalLicenseValidator.getLastDecodedPassword(controllerId);
    if (decodedPassword == null) {
      return null;
    }
    return LocalLicenseValidator.toDate(decodedPassword.getEndDate());
  }

  /**
   * Checks version of license server application.
   *
   * @return server version as a number.
   * @throws NumberFormatException in case the version cannot be parsed.
   */
  public static int checkServerVersion(boolean useOidc, ILicenseNetworkAdvancedPreferences preferences, IParasoftServiceContext context) throws NumberFormatException  {
    LicenseServerDescriptor descriptor = LicenseServerDescriptor.createForLicServStandalone(LicenseType.Network_LicServ, useOidc, preferences, context);
    LicenseValidator validator = LicenseConfiguration.getValidator();
    return Integer.parseInt(validator.getServerVersion(descriptor, true));
  }

  /**
   * Checks shared boolean system property for logging license library messages.
   * @return value of shared property "parasoft.logging.license"
   */
  public static boolean isVerboseLicenseLogging() {
    return Boolean.getBoolean(LICENSE_LOGGING_KEY);
  }

  //------------------------------
  // Helpers
  //------------------------------

  /**
   * Extracts fixed number of token separated by spaces, null if not so many tokens can be found
   * @param sLine - line from which tokens should be extracted
   * @param tokenNumber number of token to retrieve
   * @return token at a given position or null in case of lack of enough tokens
   */
  private static String extractToken(String sLine, int tokenNumber) {
    // Repeated spaces count as one separator, so empty tokens never shift the positions.
    StringTokenizer tokenizer = new StringTokenizer(sLine, " ");
    // Positions are 1-based: tokenNumber 5 needs at least five tokens, otherwise null.
    if (tokenizer.countTokens() < tokenNumber) {
      return null;
    }
    while (tokenNumber > 1) {
      tokenizer.nextToken();
      tokenNumber--;
    }
    return tokenizer.nextToken();
  }

  /**
   * Retrieves license from input reader. Empty strings in the license may be produced by
   * all sorts of line separators. License will end when empty line is detected.
   *
   * @param reader input stream with license
   * @param sLicToolId Identification of license. It will be used to provide unique license in one file.
   * @return String representation of license. Length of string should be checked. In case of problems
   *         with reading and lack of license null will be returned.
   */
  private static String parseLicense(Reader reader, String sLicToolId) {
    StringBuffer password = null;
    BufferedReader br = null;
    try {
      br = new BufferedReader(reader);
      // The marker is tool id plus ".Password"; for id "x" the line must contain "x.Password" in
      // any case.
      sLicToolId += _PASSWORD_FILE_EXT;
      for (String sLine = br.readLine(); sLine != null; sLine = br.readLine()) {
        // Once the marker is found, following non-empty lines are concatenated without separators
        // until the first empty line or end of input.
        if (password != null) {
          if (sLine.length() > 0) {
            password.append(sLine);
          } else {
            break;
          }
        } else {
          int index = sLine.toLowerCase().indexOf(sLicToolId.toLowerCase());
          if (index != -1) {
            password = new StringBuffer(512);
            // Text before the marker on its line is dropped, so token 1 is the marker itself.
            password.append(sLine.substring(index));
          }
        }
      }
    } catch (IOException ioe) {
      // Read errors are only logged; whatever was collected so far is still returned.
      Logger.getLogger().warn(ioe);
    } finally {
      if (br != null) {
        try {
          // Closing the BufferedReader also closes the caller's reader.
          br.close();
        } catch (IOException ioe) {
          Logger.getLogger().warn(ioe);
        }
      }
    }
    return (password != null) ? password.toString() : null;
  }

  private LicenseUtils() {
    // prevent
  }

}
