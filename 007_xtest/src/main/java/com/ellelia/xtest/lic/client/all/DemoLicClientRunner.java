/*
 * Command-line check of one license feature. main builds the runner from its arguments.
 * setUpRunner creates a context with a stdout console and loads those arguments into the context's
 * preferences. run then configures the environment, obtains a services provider, swaps in the
 * stdout console factory and prints whether the EULA is accepted and whether the "Main" feature is
 * enabled. Every failure during the checks is reported as the feature being disabled.
 */
package com.ellelia.xtest.lic.client.all;

import com.ellelia.xtest.common.ParasoftConstants;
import com.ellelia.xtest.common.api.IConsoleServiceContext;
import com.ellelia.xtest.common.api.ISystemService;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.console.IConsoleService;
import com.ellelia.xtest.common.api.telemetry.ITelemetryConfiguration;
import com.ellelia.xtest.common.console.StdoutConsoleServiceFactory;
import com.ellelia.xtest.lic.client.internal.service.LicClientDefinitionProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.io.File;
import java.util.Map;
import java.util.Properties;

/**
 * Performs trivial verification via command line. It checks if the given license feature is enabled.
 */
@SuppressWarnings("nls")
public class DemoLicClientRunner extends AbstractLicClientRunner {

    /**
     * Set by setUpRunner; when non-null, run registers it on the provider in place of the default
     * console service.
     */
    IConsoleService.Factory _consoleServiceFactory;
    /**
     * Stays null until setUpRunner runs, so a runner built with the no-argument constructor does
     * nothing in run until createDefaultContext is called.
     */
    IConsoleServiceContext _context;


    public static void main(String[] args) {
        DemoLicClientRunner runner = new DemoLicClientRunner(args);
        runner.run();
    }

    DemoLicClientRunner() {
        super();
    }

    DemoLicClientRunner(String[] args) {
        super();
        setUpRunner(args);
    }

    @Override
    public void run() {
      if (_context == null) {
        return;
      }

      // setup permissive parasoft environment
      configure();
      // The provider is closed when the checks finish, whether or not they succeed.
      try (LicClientServicesProvider servicesProvider = getLicClientServicesProvider()) {
        if (_consoleServiceFactory != null) { // use test console instead of default one from context
          servicesProvider.registerService(IConsoleService.Factory.class, _consoleServiceFactory);
        }

        String req = "Main";

        // Catching Throwable turns every failure, errors included, into "Main feature enabled:
        // false". If getSystemService fails, the EULA line is never printed and only that line
        // appears.
        try {
          ISystemService systemService = servicesProvider.getSystemService(_context);
          // The EULA check receives null as its first argument, along with the context's console.
          _context.getConsole().writeln("EULA accepted: " + systemService.isEulaAccepted(null, _context.getConsole()));

          ILicenseService licenseService = servicesProvider.getLicenseService(_context);
          _context.getConsole().writeln(req + " feature enabled: " + licenseService.isEnabled(req));
        } catch (Throwable thr) {
          _context.getConsole().writeln(req + " feature enabled: false");
        }
      }
    }

    @Override
    protected IParasoftServiceContext getContext() {
        return _context;
    }

    @Override
    protected ILicenseDefinitionProvider getLicenseDefinitionProvider()
    {
      return LicClientDefinitionProvider.getLicenseDefinitionProvider();
    }

    @Override
    protected ITelemetryConfiguration getTelemetryConfiguration() {
      // A fresh anonymous configuration on each call; getAdditionalEventProperties returns null
      // rather than an empty map.
      return new ITelemetryConfiguration()
      {
        @Override
        public String getInstrumentationKey()
        {
          return "00000000-0000-0000-0000-000000000000";
        }

        @Override
        public Map<String, String> getAdditionalEventProperties()
        {
          return null;
        }

        @Override
        public String getToolName()
        {
          return ParasoftConstants.XTEST_TOOL_NAME;
        }

        @Override
        public String getToolVersion()
        {
          return "2023.2.0";
        }
      };
    }

    //------------------------------
    //  Configuration
    //------------------------------
    protected void createDefaultContext(String... licArgs) {
        // Repeats the constructor's setup, replacing both the context and the console factory.
        setUpRunner(licArgs);
    }

    /**
     * Creates context for the demo client.
     *
     * @param args cmd line arguments.
     */
    private void setUpRunner(String... args) {
        DemoLicClientContextWithConsole context = new DemoLicClientContextWithConsole();
        _consoleServiceFactory = new StdoutConsoleServiceFactory();
        // The console comes from the same factory that run later registers, so setup messages and
        // check results go to the same stdout console.
        IConsole console = _consoleServiceFactory.getService(context).getConsole(null);
        context.setConsole(console);

        // Loading runs after the console is attached so that usage text and errors can be printed.
        // The context is assigned even when loading printed usage or failed, so run still proceeds
        // with whatever preferences were loaded.
        loadProperties(args, context.getPreferences(), console);
        _context = context;
    }


    /**
     * Loads the properties.
     * @param args Application arguments, either prop=value pairs or a path to properties file.
     */
    private void loadProperties(String[] args, Properties properties, IConsole console) {
        // A null array loads nothing and prints nothing, unlike an empty array, which prints
        // usage.
        if (args == null) {
            return;
        }

        if (args.length <= 0) {
            console.writeln("Usage:");
            console.writeln("\t" + DemoLicClientRunner.class.getName() + " <settings file>");
            console.writeln("\t" + DemoLicClientRunner.class.getName() + " setting=value [setting=value] ...");
            return;
        }
        try {
          // Only the first argument decides the mode: "a=1 b=2" is read as options, while
          // "app.properties extra" reads the file and ignores "extra".
          if (args[0].indexOf('=') >= 0) {
            feedFromCmdLine(properties, args);
          } else  {
            File settings = new File(args[0]);
            // isFile is false for both directories and missing paths, so either case only prints a
            // message.
            if (settings.isFile()) {
              feedFromFile(properties, settings);
            } else {
              console.writeln("Settings file '" + settings + "' does not exist.");
            }
          }
        } catch (IllegalArgumentException iae) {
          // Catches the IllegalArgumentException from either feed method, logs it and prints its
          // message.
          Logger.getLogger().error(iae);
          console.writeln("Failed to initialize: " + iae.getMessage());
        }
    }

}
