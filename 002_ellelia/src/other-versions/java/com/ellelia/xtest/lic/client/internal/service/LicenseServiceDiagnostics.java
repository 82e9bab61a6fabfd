/*
 * Builds diagnostic output for LicenseService in two forms. Settings are merged from each module's
 * definition storage into one Properties object. A text report lists the provider class names,
 * then a table of requirement constants with their current enabled state or limit. Reading the
 * settings may first wait for the OIDC service to become ready.
 */
package com.ellelia.xtest.lic.client.internal.service;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.oidc.IOidcStatefulService;
import com.ellelia.xtest.common.preferences.OidcPreferences;
import com.ellelia.xtest.common.preferences.PreferenceStoreUtil;
import com.ellelia.xtest.common.reflect.ReflectionUtil;
import com.ellelia.xtest.lic.client.LicenseModule;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.services.api.diagnostics.TableFormatter;
import com.ellelia.xtest.services.api.diagnostics.TableFormatter.ITableRow;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.ILicenseRequirement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Generates diagnostics information for {@link LicenseService}.
 */
final class LicenseServiceDiagnostics {

  // STATIC

  private LicenseServiceDiagnostics() {
    // Empty constructor.
  }

  /**
   * Waits while OIDC is enabled but not ready, for at most ten one-second sleeps; an interruption
   * stops the wait early, and the stores are read afterwards in every case.
   */
  static Properties getServiceSettings( LicenseService service ) {
    IOidcStatefulService oidcService = OidcPreferences.getStatefulOidcService(service.getContext());
    // Hold for up to 10 seconds if OIDC service is enabled but not yet ready
    if (oidcService != null && oidcService.isEnabled() && !oidcService.isReady()) {
      Logger.getLogger().debug("Holding license service diagnostics because OIDC service is not ready yet!");
      for (int times = 0; times < 10; ++times) {
        try {
          Thread.sleep(1000L);
        }
        catch (InterruptedException e1) {
          Logger.getLogger().warn(e1);
          break;
        }
        if (oidcService.isReady()) {
          break;
        }
      }
      Logger.getLogger().debug("Proceeding with license service diagnostics after wait for OIDC service.");
    }

    Properties result = new Properties();

    List<LicenseModule> modules = service.getModules();
    for (LicenseModule module : modules) {
      IParasoftPreferenceStore store = module.getDefinitionStorage().getDataStore();
      Properties storeProps = PreferenceStoreUtil.toProperties(store);
      // When keys collide, properties from later modules overwrite those from earlier ones.
      result.putAll(storeProps);
    }

    return result;
  }

  static String getDiagnosticInfo( LicenseService service ) {
    StringBuilder sb = new StringBuilder();
    sb.append("Registered license definition providers:");
    sb.append(IStringConstants.LINE_SEPARATOR);

    List<ILicenseDefinitionProvider> providers = service.getProviders();
    for (ILicenseDefinitionProvider provider : providers) {
      sb.append("    ").append(provider.getClass().getName());
      sb.append(IStringConstants.LINE_SEPARATOR);
    }

    sb.append(IStringConstants.LINE_SEPARATOR);

    Map<String, String> statuses = getKnownStatuses(service);
    List<ITableRow> rows = new ArrayList<ITableRow>(statuses.size());
    // Each status becomes a two-column row of requirement key and value text.
    for (Iterator<Map.Entry<String, String>> it = statuses.entrySet().iterator(); it.hasNext();) {
      Map.Entry<String, String> entry = it.next();
      List<String> data = Arrays.asList(entry.getKey(), entry.getValue());
      rows.add(TableFormatter.getRow(data));
    }

    // The header names the two columns, and rows are ordered by ROWS_COMPARATOR.
    TableFormatter formatter = new TableFormatter(TableFormatter.getRow(COUNTER_HEADER), null, ROWS_COMPARATOR);
    sb.append("License requirements statuses:");
    sb.append(formatter.format(rows));

    sb.append(IStringConstants.LINE_SEPARATOR);

    return sb.toString();
  }

  /**
   * Each string returned by ReflectionUtil.getConstantStrings for ILicenseRequirement becomes a
   * key. The two max-value keys are reported as numbers through getLimit; all others are reported
   * as true or false through isEnabled.
   */
  private static Map<String, String> getKnownStatuses( LicenseService service ) {
    Map<String, String> statuses = new HashMap<String, String>();

    for (String sKey : ReflectionUtil.getConstantStrings(ILicenseRequirement.class)) {
      String sValue;

      if ("Max-Parallel-Jobs-Value".equals(sKey) || "Max-Testables-Value".equals(sKey)) {
        sValue = String.valueOf(service.getLimit(sKey));
      }
      else {
        sValue = String.valueOf(service.isEnabled(sKey));
      }

      statuses.put(sKey, sValue);
    }

    return statuses;
  }

  // STATIC INNER

  private static final String[] COUNTER_HEADER = new String[]{"Requirement", "Enabled/Limit"};

  /**
   * Orders rows by their second column as plain text, so numbers come before "false" and "false"
   * before "true", and limits sort as strings: "-1", "0", "10", "5".
   */
  private static final Comparator<ITableRow> ROWS_COMPARATOR = new Comparator<ITableRow>() {
    @Override
    public int compare( ITableRow r1, ITableRow r2 ) {
      return r1.getData(1).compareTo(r2.getData(1));
    }
  };

}
