package com.ellelia.xtest.common.ui.util;

import com.ellelia.xtest.common.preferences.IEnginesPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.services.IStorableServiceContext;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.ILicenseService;

/**
 * Static helpers that pick a tool identifier for help lookup from licensed controllers and engine
 * preferences.
 */
public class InstalledToolsUtil {

  private static String CPPTEST_ID = "cpptest";

  private InstalledToolsUtil() {
    // no instances
  }

  /**
   * Returns string represents tool name, which could be next used as help-id parameter.
   * The controller id of the first enabled engine is returned, otherwise the last controller id
   * other than xtest, otherwise xtest. Controller id c++test is returned as cpptest.
   * @param svcContext service context
   * @return tool name
   */
  public static String getToolName(IStorableServiceContext svcContext) {

    // Best way to get help id for tools is to check installed controller ids.
    ILicenseService licenseService = ServiceUtil.getService(ILicenseService.class, svcContext);
    // Without the license service no controller can be checked, so the generic identifier is
    // returned.
    if (licenseService == null) {
      Logger.getLogger().warn("Linense service is not available.");
      return "xtest";
    }

    String sToolCandidate = null;
    ILicenseDefinitionProvider[] providers = licenseService.getDefinitionProviders();
    // A null or empty provider list skips the loop and falls through to the generic identifier.
    if (providers != null && providers.length > 0) {
      // Iterate providers until one with an enabled engine is found.

      final IEnginesPreferences preferences = PreferencesServiceUtil.getPreferences(IEnginesPreferences.class, UIServiceContext.get());
      final IParasoftPreferenceStore store = preferences.getStore();

      for (ILicenseDefinitionProvider definitionProvider : providers) {
        String sToolToCheck = definitionProvider.getLicenseDefinition().getControllerId();

        // The first provider whose engine is enabled wins, so provider order decides the result.
        if (isEngineEnabled(sToolToCheck, store)) {
          return getProperToolHelpIdentifier(sToolToCheck);
        } else if (!"xtest".equals(sToolToCheck)){
          sToolCandidate = sToolToCheck;
        }
      }
    }

    if (sToolCandidate != null) {
      return getProperToolHelpIdentifier(sToolCandidate);
    }

    return "xtest";
  }

  /**
   * Returns the first enabled id in the order given by getEngineIds, or null when preferences are
   * missing or none is enabled.
   */
  public static String getEnabledEngineIdentifier() {
    final IEnginesPreferences preferences = PreferencesServiceUtil.getPreferences(IEnginesPreferences.class, UIServiceContext.get());
    if (preferences == null) {
      Logger.getLogger().warn("Unable to obtain engine id for null IEnginesPreferences");
      return null;
    } else {
      for (String sId : preferences.getEngineIds()) {
        if (preferences.isEnabled(sId)) {
          return sId;
        }
      }
    }
    return null;
  }

  private static boolean isEngineEnabled(String sEngineId, IParasoftPreferenceStore store) {
    // Builds the preference key from the engine id, for example "cpptest" gives
    // "cpptest.engine.enabled".
    String sKey = sEngineId + "." + "engine.enabled";
    return store.getBoolean(sKey);
  }

  private static String getProperToolHelpIdentifier(String sToolId){
    // The help identifier cannot keep the plus signs, so "c++test" maps to "cpptest"; other ids
    // pass through unchanged.
    if(sToolId.equals("c++test")){
      return CPPTEST_ID;
    }
    return sToolId;
  }
}
