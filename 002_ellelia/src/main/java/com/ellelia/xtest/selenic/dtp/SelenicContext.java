/*
 * Service context that adds three things on top of the raw property and preference context: a
 * fixed built-in test configuration, a standard-output console, and setup-error reporting. Setup
 * results are reported by writing each error line to a newly built console.
 */
package com.ellelia.xtest.selenic.dtp;

import com.ellelia.xtest.common.api.IConsoleServiceContext;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.console.StdoutConsoleService;
import com.ellelia.xtest.common.services.RawServiceContext;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.ISetupResult;

import java.util.Properties;

public class SelenicContext extends RawServiceContext implements IConsoleServiceContext, ITestConfigurationServiceContext, IResultsServiceContext {

  /**
   * Created once per context, so every getTestConfiguration call returns the same object.
   */
  private final ITestConfiguration config = new SelenicTestConfiguration();

  SelenicContext(Properties properties, IParasoftPreferenceStore store) {
    super(properties, store);
  }

  @Override
  public ITestConfiguration getTestConfiguration() {
    return config;
  }

  /**
   * Constant configuration with a builtin URL, an empty path and fresh empty properties; it is
   * always reported as compatible, whatever the input.
   */
  static class SelenicTestConfiguration implements ITestConfiguration {
    @Override
    public String getConfigurationUrl() {
      return "builtin://Selenic";
    }

    @Override
    public String getName() {
      return "Selenic";
    }

    @Override
    public String[] getPath() {
      return new String[] {};
    }

    @Override
    public Properties getProperties() {
      return new Properties();
    }

    @Override
    public boolean isCompatibleConfig() {
      return true;
    }
  }

  @Override
  public IConsole getConsole() {
    // Builds a new console on each call; no console is cached, so each setup report gets its own.
    return new StdoutConsoleService.StdoutConsole(null, this);
  }

  @Override
  public void reportSetupResult(ISetupResult result) {
    // An empty error array writes nothing to the console.
    String[] errors = result.getErrors();
    IConsole console = getConsole(); // default service to display console messages

    for (String error : errors) {
      console.writeln(error);
    }
  }

}
