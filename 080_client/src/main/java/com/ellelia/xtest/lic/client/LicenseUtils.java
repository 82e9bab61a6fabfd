/*
 * Reads and writes license preferences and parses license text for one tool. Custom-edition
 * features are stored under a per-tool preference key as a comma-separated list of display names:
 * setCustomEditionFeature writes them and getCustomEditionFeatures reads them back, matching on
 * names or aliases. parseLicense finds a tool's password entry in license text, and the two
 * parseFor methods pick one space-separated token from it. getLSErrorMessage turns failures from
 * the license server client into user messages, testing the exception and its cause in a fixed
 * order. All members are static and the class cannot be instantiated.
 */
package com.ellelia.xtest.lic.client;

import com.ellelia.xtest.common.DeprecatedVersionException;
import com.ellelia.xtest.common.ParasoftException;
import com.ellelia.xtest.common.UnsecureHttpException;
import com.ellelia.xtest.common.dtp.ExplainedDtpException;
import com.ellelia.xtest.common.httpclient.ResponseWithContentException;
import com.ellelia.xtest.common.license.ILicenseNetworkAdvancedPreferences;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.oidc.OidcResponseException;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.lic.client.internal.LicenseServerDescriptor;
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
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeoutException;

/**
 * License checking util class.
 *
 */
public final class LicenseUtils {
    /**
     * System property read by isVerboseLicenseLogging; only the value "true", in any letter case,
     * turns verbose logging on.
     */
    private static final String LICENSE_LOGGING_KEY = "parasoft.logging.license";
    /**
     * Appended to the tool id to form the marker that parseLicense searches for, ignoring case.
     */
    private static final String _PASSWORD_FILE_EXT = ".Password";
    /**
     * Separator for the stored custom-edition feature list; getCustomEditionFeatures splits on it
     * and trims each name, so "A, B" and "A,B" read the same.
     */
    private static final String FEATURE_SEP = ","; 

    /**
     * True only when the tool's network-license flag is set and its stored network edition equals
     * the custom edition; if either check fails the result is false.
     */
    public static boolean isCustomEditionEnabled(IParasoftPreferenceStore store, String sToolId) {
        final String sUseNetworkKey = LicenseDefinitionStorage.getToolKey("license.use_network", sToolId);
        final String sEditionKey = LicenseDefinitionStorage.getToolKey("license.network.edition", sToolId);
        String sEdition = store.getString(sEditionKey);
        if (store.getBoolean(sUseNetworkKey) && LicenseEdition.CUSTOM_EDITION.equals(sEdition)) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns list of product features set as enabled in custom edition.
     * A feature is enabled when its display name or any of its aliases
     * is found in the enabled features list.
     */
    public static List<LicenseFeature> getCustomEditionFeatures(
        IParasoftPreferenceStore store, String sToolId,
        LicenseFeature[] aFeatures) {

        // Same per-tool key that setCustomEditionFeature writes, so a stored list round-trips
        // through these two methods.
        final String sKey = LicenseDefinitionStorage.getToolKey("license.custom_edition_features", sToolId);
        String sValue = store.getString(sKey);
        // An unset or empty value yields an empty list that cannot be modified, not null.
        if (UString.isEmpty(sValue)) {
            return Collections.<LicenseFeature>emptyList();
        }
        String[] aEnabledFeatures = sValue.split(FEATURE_SEP);
        Set<String> enabledFeatures = new HashSet<String>();
        for (String name : aEnabledFeatures) {
            enabledFeatures.add(name.trim());
        }
        List<LicenseFeature> result = new ArrayList<LicenseFeature>();
        // The result keeps the order of aFeatures, not of the stored list, and stored names that
        // match no feature are ignored.
        for (LicenseFeature feature : aFeatures) {
            // A display-name match wins and aliases are checked only otherwise; the break stops at
            // the first matching alias, so each feature is added at most once. Example: stored "X,
            // Alt" with a feature named "Y" whose aliases include "Alt" adds that feature once.
            if (enabledFeatures.contains(feature.getDisplayName())) {
                result.add(feature);
            } else {
                List<String> aliases = feature.getFeatureAliases();
                if (aliases != null && !aliases.isEmpty()) {
                    for(String alias : feature.getFeatureAliases()) {
                        if (enabledFeatures.contains(alias)) {
                            result.add(feature);
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Stores the display names of the given features joined by commas, in the collection's
     * iteration order; aliases are never written.
     */
    public static void setCustomEditionFeature(IParasoftPreferenceStore store, String sToolId,
        Collection<LicenseFeature> features) {

        final String sKey = LicenseDefinitionStorage.getToolKey("license.custom_edition_features", sToolId);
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
     * Returns a new array without the first element equal to featureToRemove; the input array is
     * not changed, and if nothing matches, the result has the same contents.
     */
    public static LicenseFeature[] removeFeature(LicenseFeature[] aAllFeatures, LicenseFeature featureToRemove) {
        List<LicenseFeature> lFeatures = new ArrayList<LicenseFeature>(Arrays.asList(aAllFeatures));
        lFeatures.remove(featureToRemove);
        aAllFeatures = lFeatures.toArray(new LicenseFeature[lFeatures.size()]);
        return aAllFeatures;
    }

    /**
     * Returns the fourth space-separated token of the tool's password entry, counting the marker
     * itself as the first token. Returns null when there is no entry or the entry has fewer than
     * four tokens.
     */
    public static String parseForExiprationDate(Reader reader, String sLicToolId) {
        String sLicenseLine = parseLicense(reader, sLicToolId);
        if (null == sLicenseLine) {
            return null;
        }

        return extractToken(sLicenseLine, 4);
    }

    /**
     * Works like the expiration parse but takes the fifth token. Example: for the entry
     * "tool.Password a b c d", the expiration parse gives "c" and this gives "d".
     */
    public static String parseForPassword(Reader reader, String sLicToolId) {
        String sLicenseLine = parseLicense(reader, sLicToolId);
        if (null == sLicenseLine) {
            return null;
        }

        return extractToken(sLicenseLine, 5);
    }
    
    /**
     * Converts the end date of the last password decoded for this controller; returns null when
     * none has been decoded for it.
     */
    public static Date getLastLocalExpirationDate(String controllerId){
        DecodedPassword decodedPassword = LocalLicenseValidator.getLastDecodedPassword(controllerId);
        if (decodedPassword == null) {
            return null;
        }
        return LocalLicenseValidator.toDate(decodedPassword.getEndDate());
    }

    /**
     * Returns version of the standalone license server.
     * 
     * @param preferences
     *            Preferences containing host, port, etc.
     * @param context
     *            Parasoft service context containing other variables necessary for http client
     * @return license server version
     */
    public static int checkServerVersion(ILicenseNetworkAdvancedPreferences preferences,
        IParasoftServiceContext context) throws ParasoftException {
        
        // Builds a descriptor for a standalone network license server from the preferences and
        // context, then asks that descriptor for the version.
        return LicenseServerDescriptor.createForLicServStandalone(LicenseType.Network_LicServ,
            preferences, context).getServerVersion();
    }

    /** Tells whether verbose license logging is enabled by system property. */
    public static boolean isVerboseLicenseLogging() {
        return Boolean.getBoolean(LICENSE_LOGGING_KEY);
    }

    /** returns token number tokenNumber from given string,
     * first token has 1, second has 2, etc.
     * returns null if there are fewer tokens
     */
    private static String extractToken(String sLine, int tokenNumber) {
        // Only spaces separate tokens, so tabs stay inside a token and a run of spaces counts as
        // one separator.
        StringTokenizer tokenizer = new StringTokenizer(sLine, " ");
        // Counting first means the skip loop below never runs out of tokens; the callers here pass
        // 4 and 5.
        if (tokenizer.countTokens() < tokenNumber) {
            return null;
        }
        // Skips tokenNumber - 1 tokens so the next one returned is the requested one; for example,
        // 4 skips three.
        while (tokenNumber > 1) {
            tokenizer.nextToken();
            --tokenNumber;
        }
        return tokenizer.nextToken();
    }

    /**
     * Returns the password entry for sLicToolId, or null if no line contains the marker. The entry
     * starts where the marker first appears on a line and runs to the end of that line. Each
     * following non-empty line is then appended directly, with no separator, until the first empty
     * line or the end of input.
     */
    private static String parseLicense(Reader reader, String sLicToolId) {
        StringBuffer password = null;    // non-null indicates password search
        BufferedReader br = null;
        try {
            br = new BufferedReader(reader);
            // Only this local copy changes; the search marker is the tool id plus the password
            // suffix.
            sLicToolId += _PASSWORD_FILE_EXT;
            String sLine = br.readLine();
            while (sLine != null) {
                if (password != null) {
                    if (sLine.length() > 0 ) {
                        password.append(sLine);
                    } else {
                        break;          // have entire password
                    }
                } else {
                    // Both sides are lowercased so the match ignores case, while the substring
                    // below keeps the original text; anything before the marker on that line is
                    // dropped.
                    int index = sLine.toLowerCase().indexOf(sLicToolId.toLowerCase());
                    if (index != -1) {   // tool id found
                        password = new StringBuffer(512);
                        password.append(sLine.substring(index));
                    }
                }
                sLine = br.readLine();
            }
        } catch (IOException ioe) {
            // A read error is only logged; any entry text gathered before the error is still
            // returned.
            Logger.getLogger().warn(ioe);
        } finally {
            if (br != null) {
                try {
                    // Closing the BufferedReader also closes the caller's reader, so the reader
                    // cannot be reused after either parse method.
                    br.close();
                } catch (IOException ioe) {
                    Logger.getLogger().warn(ioe);
                }
            }
        }
        return password != null ? password.toString() : null;
    }

    /**
     * Determines the error message based on the exception thrown from the license server client
     * @param thr exception
     * @return Error message
     */
    public static String getLSErrorMessage(Throwable thr) {
        // The cause may be null; every instanceof test on it is then false.
        Throwable cause = thr.getCause();

        ResponseWithContentException response = null;

        // Order matters: for each kind, the exception itself is tested before its cause. A
        // ResponseWithContentException as thr ends this chain at once, so cause checks such as
        // UnknownHostException are then skipped.
        if (thr instanceof URISyntaxException) {
            return Messages.BAD_LS_URI_SYNTAX;
        } else if(thr instanceof MalformedURLException) {
            return Messages.BAD_LS_URL_SYNTAX;
        } else if (thr instanceof ResponseWithContentException) {
            response = (ResponseWithContentException) thr;
        } else if (thr instanceof UnsecureHttpException || cause instanceof UnsecureHttpException) {
            return Messages.URL_HTTP_PROTOCOL_ERROR;
        } else if(thr instanceof DeprecatedVersionException || cause instanceof DeprecatedVersionException) {
            return getLSDeprecatedErrorMessage();
        } else if (cause instanceof ResponseWithContentException) {
            response = (ResponseWithContentException) cause;
        } else if(thr instanceof UnknownHostException || cause instanceof UnknownHostException) {
            return Messages.LS_FAILED_BY_UNKNOWN_HOST;
        } else if(thr instanceof SocketTimeoutException || cause instanceof SocketTimeoutException){
            return Messages.LS_FAILED_BY_SOCKET_TIMED_OUT;
        } else if(thr instanceof IOException && cause instanceof TimeoutException) {
            return Messages.LS_FAILED_BY_OPERATION_TIMED_OUT;
        }

        // Only codes 400, 401, 403, 404 and 500 are mapped: 401 gets the unauthorized message and
        // the rest get the generic operation failure. Any other code, such as 502, continues to
        // the checks below and, if those do not match, gets the connection-failed message.
        if (null != response) {
            if (response.getCode() == 400) {
                return Messages.LS_OPERATION_FAILED;
            } else if (response.getCode() == 401) {
                return getUnauthorizedLSOperationErrorMessage();
            } else if (response.getCode() == 403) {
                return Messages.LS_OPERATION_FAILED;
            } else if (response.getCode() == 404) {
                return Messages.LS_OPERATION_FAILED;
            } else if (response.getCode() == 500) {
                return Messages.LS_OPERATION_FAILED;
            }
        }

        // An OIDC failure found as the cause is shown with its own message inserted into the
        // reason pattern.
        if(cause instanceof OidcResponseException) {
            return NLS.getFormatted(Messages.LS_CONNECTION_FAILED_WITH_REASON, cause.getMessage());
        } else if(thr instanceof ExplainedDtpException) {
            return thr.getMessage();
        }

        return Messages.LS_CONNECTION_FAILED;
    }
    
    /**
     * Fills the deprecated-version pattern with a fixed version string; getLSErrorMessage also
     * uses it when the exception or its cause signals a deprecated server.
     */
    public static String getLSDeprecatedErrorMessage() {
        return NLS.getFormatted(Messages.DEPRECATED_LS_VERSION_ERROR, "2024.1.0");
    }
    
    public static String getUnauthorizedLSOperationErrorMessage(){
        return Messages.UNAUTHORIZED_LS_OPERATION_ERROR;
    }

    /**
     * Fills the path template's single placeholder; for example, "v1" gives
     * /licenseserver/api/v1/dtpServices/licenseServer.
     */
    public static String getLicenseServerURI(String apiVersion) {
        return NLS.getFormatted("/licenseserver/api/{0}/dtpServices/licenseServer", apiVersion);
    }

    /**
     * True only when thr itself is a response exception with code 401; unlike getLSErrorMessage,
     * this does not detect a 401 response held as the cause.
     */
    public static boolean isUnauthorizedOperationException(Throwable thr) {
        if (thr instanceof ResponseWithContentException) {
            if (((ResponseWithContentException) thr).getCode() == 401) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Private so this static utility class is never instantiated.
     */
    private LicenseUtils() {}
}
