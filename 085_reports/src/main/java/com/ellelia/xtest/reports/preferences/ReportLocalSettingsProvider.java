/*
 * Supplies AbstractLocalSettingsProvider with the report keys that local settings may carry. Each
 * key passes the same string as both of its names to LocalSettingsKey. It is typed BOOLEAN for
 * on/off report options, and NORMAL for values such as the setup-problems placement, coverage
 * limit, format, custom extension, custom XSL file and report location.
 */
package com.ellelia.xtest.reports.preferences;

import com.ellelia.xtest.common.preferences.AbstractLocalSettingsProvider;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsTypes;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.List;

public class ReportLocalSettingsProvider
  extends AbstractLocalSettingsProvider {

  public ReportLocalSettingsProvider( IParasoftServiceContext context ) {
    super(context);
  }

  @Override
  protected List<LocalSettingsKey> createLocalSettingsKeys() {
    List<LocalSettingsKey> result = new ArrayList<LocalSettingsKey>();
    result.add(new LocalSettingsKey("report.developer_reports",
      "report.developer_reports", ILocalSettingsTypes.KeyType.BOOLEAN));
    result.add(new LocalSettingsKey("report.authors_details",
      "report.authors_details", ILocalSettingsTypes.KeyType.BOOLEAN));
    result.add(new LocalSettingsKey("report.contexts_details",
        "report.contexts_details", ILocalSettingsTypes.KeyType.BOOLEAN));
    result.add(new LocalSettingsKey("report.associations",
      "report.associations", ILocalSettingsTypes.KeyType.BOOLEAN));
    result.add(new LocalSettingsKey("report.developer_errors",
      "report.developer_errors", ILocalSettingsTypes.KeyType.BOOLEAN));
    result.add(new LocalSettingsKey("report.suppressed_msgs",
      "report.suppressed_msgs", ILocalSettingsTypes.KeyType.BOOLEAN));
    result.add(new LocalSettingsKey("report.active_rules",
      "report.active_rules", ILocalSettingsTypes.KeyType.BOOLEAN));
    // The NORMAL keys carry text or numbers rather than flags; ReportPreferences gives this one
    // the default "bottom" and the coverage limit the default 40.
    result.add(new LocalSettingsKey("report.setup.problems",
        "report.setup.problems", ILocalSettingsTypes.KeyType.NORMAL));
    result.add(new LocalSettingsKey("report.coverage.limit",
        "report.coverage.limit", ILocalSettingsTypes.KeyType.NORMAL));
    result.add(new LocalSettingsKey("report.format",
      "report.format", ILocalSettingsTypes.KeyType.NORMAL));
    result.add(new LocalSettingsKey("report.custom.extension",
      "report.custom.extension", ILocalSettingsTypes.KeyType.NORMAL));
    result.add(new LocalSettingsKey("report.custom.xsl.file",
      "report.custom.xsl.file", ILocalSettingsTypes.KeyType.NORMAL));
    result.add(new LocalSettingsKey("report.location",
      "report.location", ILocalSettingsTypes.KeyType.NORMAL));
    result.add(new LocalSettingsKey("report.archive",
      "report.archive", ILocalSettingsTypes.KeyType.BOOLEAN));
    return result;
  }
}
