package com.ellelia.jtest.controller.internal.configuration;

import com.ellelia.jtest.common.basic.constants.EArgToProperty;
import com.ellelia.jtest.controller.api.configuration.IConfigurationService;
import com.ellelia.jtest.controller.api.configuration.IJtestApplicationContext;
import com.ellelia.xtest.common.LocalSettingsUtil;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.console.IConsoleService;
import com.ellelia.xtest.common.console.StdoutConsoleServiceFactory;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.services.RawServiceContext;
import com.ellelia.xtest.configuration.api.IPreferencesService;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationsService;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Creates the application context of a run: reads the settings files (<code>-settings</code>),
 * adds the <code>-property</code> values, lets the preferences services process the result, adds
 * the arguments and looks up the test configuration (<code>-config</code>).
 */
public class ConfigurationService implements IConfigurationService {

  @Override
  public IJtestApplicationContext createApplicationContext( Properties argsProperties, IVisitor visitor ) {
    // The console is created from the arguments first, so that settings and property errors can be
    // reported before any preferences exist.
    IConsole console = getConsole( argsProperties );

    // The order sets precedence. Settings files come in the given order, so later files override
    // earlier ones. Then the -property values are added, then the preferences services run, and
    // finally the arguments override everything.
    Properties preferences = new Properties();
    String sSettings = argsProperties.getProperty( EArgToProperty.SETTINGS.getPropertyKey() );
    for( String sSettingsFile : JtestApplicationContext.decodeMultiple( sSettings ) ) {
      File settingsFile = new File( sSettingsFile );
      // A missing settings file aborts the whole creation with null, and no partial context is
      // returned.
      if( !settingsFile.isFile() ) {
        console.writeln( NLS.getFormatted( Messages.SETTINGS_FILE_NOT_FOUND, settingsFile.getAbsolutePath() ), MessageSeverity.HIGH );
        return null;
      }
      try {
        preferences.putAll( LocalSettingsUtil.load( settingsFile ) );
      } catch( IOException exc ) {
        Logger.getLogger().error( exc );
        console.writeln( NLS.getFormatted( Messages.SETTINGS_FILE_NOT_READ, settingsFile.getAbsolutePath(), exc.getMessage() ), MessageSeverity.HIGH );
        return null;
      }
    }

    String sProperties = argsProperties.getProperty( EArgToProperty.PROPERTY.getPropertyKey() );
    for( String sProperty : JtestApplicationContext.decodeMultiple( sProperties ) ) {
      int idx = sProperty.indexOf( '=' );
      // This rejects values with no '=' and values with an empty key such as "=x". "a=" gives an
      // empty value, and "a=b=c" gives key "a" with value "b=c".
      if( idx <= 0 ) {
        console.writeln( NLS.getFormatted( Messages.WRONG_PROPERTY, sProperty ), MessageSeverity.HIGH );
        return null;
      }
      preferences.setProperty( sProperty.substring( 0, idx ).trim(), sProperty.substring( idx + 1 ).trim() );
    }

    for( IPreferencesService preferencesService : ServiceUtil.getServices( IPreferencesService.class ) ) {
      // Each service receives the output of the previous one and may replace the Properties
      // object.
      preferences = preferencesService.processPreferences( preferences, console );
    }
    // The arguments are added after the services run, so the services cannot override them.
    preferences.putAll( argsProperties );

    JtestApplicationContext context = new JtestApplicationContext( preferences, console );
    if( visitor != null ) {
      visitor.created( context );
    }

    String sConfigUrl = argsProperties.getProperty( EArgToProperty.CONFIGURATION.getPropertyKey() );
    if( sConfigUrl != null ) {
      // A missing configurations service is reported the same way as an unknown configuration.
      ITestConfigurationsService configurationsService = ServiceUtil.getService( ITestConfigurationsService.class, context );
      ITestConfiguration testConfiguration = configurationsService != null
        ? configurationsService.getTestConfiguration( sConfigUrl )
        : null;
      if( testConfiguration == null ) {
        console.writeln( NLS.getFormatted( Messages.CONFIGURATION_NOT_FOUND, sConfigUrl ), MessageSeverity.HIGH );
        return null;
      }
      context.setTestConfiguration( testConfiguration );
    }
    return context;
  }

  private static IConsole getConsole( Properties argsProperties ) {
    RawServiceContext consoleContext = new RawServiceContext( argsProperties );
    IConsoleService consoleService = ServiceUtil.getService( IConsoleService.class, consoleContext );
    if( consoleService == null ) {
      // Falls back to a standard output console when no console service is registered.
      consoleService = new StdoutConsoleServiceFactory().getService( consoleContext );
    }
    return consoleService.getConsole( null );
  }
}
