/*
 * Sets up a standalone license client by filling unset JVM system properties with defaults,
 * configuring the native licensing library and building a services provider from three subclass
 * hooks. The demo subclass calls configure() and then getLicClientServicesProvider(). That method
 * installs the provider through ServiceUtil.setServicesProvider and hands it back to the caller.
 * The two feed methods load options, either from key=value arguments or from a properties file,
 * into a caller-supplied Properties object.
 */
package com.ellelia.xtest.lic.client.all;

import com.ellelia.xtest.common.api.telemetry.ITelemetryConfiguration;
import com.ellelia.xtest.common.nativecode.NativeLibsUtil;
import com.ellelia.xtest.logging.api.DummyHandlerFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * Sets up license client to run in standalone mode.
 */
public abstract class AbstractLicClientRunner {

    /**
     * One fixed module id, passed with the context to NativeLibsUtil.configure, so every runner
     * subclass configures native code under the same id.
     */
    private static final String STATE_MODULE_ID = "com.ellelia.xtest.lic.client.all";

    //------------------------------
    //  Hooks
    //------------------------------

    public abstract void run();
    /**
     * A null context makes getLicClientServicesProvider warn and return null before any service is
     * registered.
     */
    protected abstract IParasoftServiceContext getContext();
    protected abstract ILicenseDefinitionProvider getLicenseDefinitionProvider();
    /**
     * Passed to registerTelemetryServices, the first registration on a new provider.
     */
    protected abstract ITelemetryConfiguration getTelemetryConfiguration();

    //------------------------------
    //  Configuration
    //------------------------------

    /**
     * Initializes XTest environment with default properties unless they are already set.
     */
    public static synchronized void configureEnvironment() {
      // disable logging by default
      if (System.getProperty("com.ellelia.xtest.logging.handler.name") == null) {
        // Each default is set only while the property is unset, so a value passed with -D always
        // wins. The static synchronized lock keeps two concurrent calls from interleaving a check
        // and its set.
        System.setProperty("com.ellelia.xtest.logging.handler.name", DummyHandlerFactory.class.getName());
        Logger.getLogger().debug("Turning off logging in standalone mode by default, set " +
                                 "com.ellelia.xtest.logging.handler.name" + " explicitly to enable logging.");
      }
      // The relative name resolves against the working directory at call time, so a process
      // started in /work stores under /work/storage.
      if (System.getProperty("parasoft.local.storage.dir") == null) {
        String defaultStorageDir = new File("storage").getAbsolutePath();
        System.setProperty("parasoft.local.storage.dir", defaultStorageDir);
        Logger.getLogger().debug("Using default local storage dir: " + defaultStorageDir + ", set " +
                                 "parasoft.local.storage.dir" + " explicitly to customize behavior.");
      }
      if (System.getProperty("parasoft.diagnostics.off") == null) {
        // Stored as the string "true"; setting the property to false beforehand keeps diagnostics
        // on.
        System.setProperty("parasoft.diagnostics.off", Boolean.TRUE.toString());
        Logger.getLogger().debug("Turning off diagnostics in standalone mode by default, set " +
                                  "parasoft.diagnostics.off" + "=false explicitly to enable diagnostics.");
      }

    }
    /**
     * Configures environment required by native licensing libraries if not
     * configured yet, then initializes native licensing library.
     */
    protected void configure() {
        // Runs first so the default system properties already exist when native library setup
        // runs.
        configureEnvironment();
        NativeLibsUtil.configure(STATE_MODULE_ID, getContext());
    }

    /**
     * Returns null if either the context hook or the definition hook returns null, and logs a
     * warning. Otherwise it registers services in a fixed order, ending with the license
     * definition, and installs the provider globally. The caller owns the result; the demo runner
     * closes it with try-with-resources.
     */
    protected LicClientServicesProvider getLicClientServicesProvider() {
      IParasoftServiceContext context = getContext();
      if (context == null) {
        Logger.getLogger().warn( "License runner: missing context" );
        return null;
      }

      ILicenseDefinitionProvider definitionProvider = getLicenseDefinitionProvider();
      if (definitionProvider == null) {
        Logger.getLogger().warn( "License runner: missing license definition" );
        return null;
      }

      LicClientServicesProvider provider = new LicClientServicesProvider();
      provider.registerTelemetryServices(getTelemetryConfiguration());
      provider.registerDefaultServices();
      provider.registerPreferenceServices();
      provider.registerVariableResolvers();
      provider.registerLicenseDefinitionProvider(definitionProvider);

      ServiceUtil.setServicesProvider(provider);
      return provider;
    }

    //------------------------------
    //  Property loading
    //------------------------------

    /**
     * Appends preferences to a {@link Properties} object.
     *
     * @param preferences Properties holder for options.
     * @param args License related options in a form of <code>key=value</code>
     */
    public void feedFromCmdLine(Properties preferences, String[] args) {
        // Each argument splits at its first '=', so "a=b=c" stores key a with value "b=c" and "k="
        // stores an empty value. "=x" or "abc" throw, and arguments stored before the bad one stay
        // in the Properties.
        Arrays.stream(args).forEach(arg -> {
          int sepIdx = arg.indexOf('=');
          if (sepIdx <= 0) {
            throw new IllegalArgumentException("No key=value format in option " + arg);
          }

          preferences
              .setProperty(arg.substring(0, sepIdx),
                           arg.substring(sepIdx + 1, arg.length()));
        });

    }

    /**
     * Appending preferences to a {@link Properties} object.
     *
     * @param preferences Properties holder for options.
     * @param settings Preferences file.
     */
    public void feedFromFile(Properties preferences, File settings) {
        // Keys are merged into whatever the Properties already holds. An IOException, such as a
        // missing file, is rethrown as IllegalArgumentException so callers catch one exception
        // type for both feed methods.
        try(InputStream in = new FileInputStream(settings)) {
            preferences.load(in);
        } catch (IOException ioe) {
            throw new IllegalArgumentException("Failed to initialize settings from file " + settings, ioe);
        }
    }

}
