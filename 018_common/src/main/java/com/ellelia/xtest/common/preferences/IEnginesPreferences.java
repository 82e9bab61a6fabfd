/*
 * Declares preferences looked up per engine identifier, with key suffixes for an engine's enabled
 * flag, location, arguments, working directory and report stylesheet directory.
 */
package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.analyzers.api.runner.ICQARunnerService;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.List;

public interface IEnginesPreferences extends IPreferences {

  String ENGINE_ENABLED_KEY_SUFFIX = "engine.enabled"; //$NON-NLS-1$

  String ENGINE_LOCATION_KEY_SUFFIX = "engine.location"; //$NON-NLS-1$

  String ENGINE_ARGUMENTS_KEY_SUFFIX = "engine.args"; //$NON-NLS-1$

  String ENGINE_WORK_DIR_KEY_SUFFIX = "engine.workdir"; //$NON-NLS-1$

  String ENGINE_REPORT_XSL_DIR_KEY_SUFFIX = "engine.report.xsl.dir"; //$NON-NLS-1$

  String PREFERENCES_ID = "engines.preferences.id"; //$NON-NLS-1$

  boolean isEnabled(String engineId);

  boolean isCQASupported(String engineId);

  /**
   * Checks the base configuration against the named engine, using the given service context, and
   * returns the outcome as a status value.
   */
  ICQARunnerService.ConfigCQAStatus verifyCQAConfig(
    ITestConfiguration baseConfig, String cqaEngine, IParasoftServiceContext context);

  List<String> getEngineIds();

  /**
   * Keys returned for an engine are the ones to pass to getOptionValue with that same engine
   * identifier.
   */
  List<String> getOptionKeys(String engineId);

  String getOptionValue(String engineId, String optionKey);

}
