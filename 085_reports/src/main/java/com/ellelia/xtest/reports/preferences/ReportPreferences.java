/*
 * Report preferences built on the shared preference store. The reports directory comes from
 * ReportsUtil for the service context, while the custom formatter extension and XSL file are read
 * from the store under the keys that ReportLocalSettingsProvider lists. The constructor creates
 * that provider for the same context and hands it to the base class.
 */
package com.ellelia.xtest.reports.preferences;

import com.ellelia.xtest.common.preferences.AbstractPreferences;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;

public class ReportPreferences extends AbstractPreferences implements IReportPreferences {

  public ReportPreferences( IParasoftServiceContext context ) {
    super(context, new ReportLocalSettingsProvider(context));
  }

  @Override
  public String getDisplayName() {
    return Messages.REPORTS;
  }

  @Override
  public File getReportsDirectory() {
    return ReportsUtil.getReportsDirectory(getContext());
  }

  @Override
  public String getCustomFormatterFileExtension() {
    return getStore().getString("report.custom.extension");
  }

  @Override
  public String getCustomFormatterXslFile() {
    return getStore().getString("report.custom.xsl.file");
  }

  public String getId() {
    return PREFERENCES_ID;
  }

  @Override
  protected void setDefaultPreferences( IParasoftPreferenceStore store ) {
    // The shared defaults from ReportsPreferencesSettings are applied first, so every default
    // below is set after them.
    ReportsPreferencesSettings.applyDefaults(store);
    store.setDefault("report.custom.extension", "html"); //$NON-NLS-1$
    store.setDefault("report.developer_reports", false);
    store.setDefault("report.developer_errors", true);
    store.setDefault("report.suppressed_msgs", false);
    store.setDefault("report.active_rules", true);
    store.setDefault("report.authors_details", true);
    store.setDefault("report.contexts_details", true);
    store.setDefault("report.associations", true);
    store.setDefault("report.test_params", true);
    store.setDefault("report.test_suites_only", true);
    store.setDefault("report.failed_tests_only", false);
    // The ${...} placeholders are stored as literal text in the default; this class does not
    // resolve them.
    store.setDefault("session.tag", "${scontrol_branch}-${exec_env}"); //$NON-NLS-1$
    // "bottom" and 40 are values for NORMAL local settings keys, not flags.
    store.setDefault("report.setup.problems", "bottom");
    store.setDefault("report.coverage.limit", 40);
    store.setDefault("report.format", "html");
    store.setDefault("report.separate_vm", false);
  }
}
