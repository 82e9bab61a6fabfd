package com.ellelia.xtest.cpp;

import com.ellelia.xtest.common.api.IConsoleServiceContext;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.ISetupResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Context of a C/C++ run in tests: settings, test configuration properties, and the console lines
 * and setup problems the code reports.
 */
public class CppTestContext implements IResultsServiceContext, IConsoleServiceContext {

  /**
   * Read by getPreferences; tests fill it before calling the code under test.
   */
  public final Properties prefs = new Properties();
  public final Properties config = new Properties();
  public final List<String> console = new ArrayList<String>();
  public final List<ISetupResult> setupResults = new ArrayList<ISetupResult>();

  @Override
  public Properties getPreferences() {
    return prefs;
  }

  @Override
  public ITestConfiguration getTestConfiguration() {
    // Every call builds a new configuration, but all share the same config properties, so values
    // set after the call are still seen. The name "Test" appears in console lines that tests
    // assert.
    return new ITestConfiguration() {

      @Override
      public String getConfigurationUrl() {
        return "builtin://Test";
      }

      @Override
      public String getName() {
        return "Test";
      }

      @Override
      public String[] getPath() {
        return new String[0];
      }

      @Override
      public Properties getProperties() {
        return config;
      }

      @Override
      public boolean isCompatibleConfig() {
        return true;
      }
    };
  }

  @Override
  public void reportSetupResult( ISetupResult result ) {
    // Kept in report order, so tests can index the first problem.
    setupResults.add( result );
  }

  @Override
  public IConsole getConsole() {
    // Each write becomes exactly one entry, whatever its severity; clear, done and separators
    // record nothing, so tests can assert console lines by index.
    return new IConsole() {

      @Override
      public void write( String message, MessageSeverity severity ) {
        console.add( message );
      }

      @Override
      public void writeln( String message, MessageSeverity severity ) {
        console.add( message );
      }

      @Override
      public void writeln( String message ) {
        console.add( message );
      }

      @Override
      public void clear() {}

      @Override
      public void done() {}

      @Override
      public void separator( MessageSeverity severity ) {}

      @Override
      public void separator() {}
    };
  }
}
