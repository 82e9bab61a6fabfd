/*
 * Rebuilds the local and then the shared rule descriptions through the registered
 * IRuleDescriptionUpdateService, and does nothing beyond a debug log when none is registered. The
 * update service sees a wrapped context whose console writes to the log, while progress messages
 * go to the caller's console. Any configuration failure is reported on that console and turned
 * into a BreakExecutionException that stops the run.
 */
package com.ellelia.xtest.cpp.util.rules;

import com.ellelia.xtest.common.api.IConsoleServiceContext;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.configuration.api.ConfigurationException;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionUpdateService;
import com.ellelia.xtest.cpp.util.BreakExecutionException;
import com.ellelia.xtest.cpp.util.console.LoggingConsole;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.Properties;

/**
 * Utility for handling rule information<br>
 */
public class URules
{
  public static void rebuildRulesXml( ITestConfigurationServiceContext context ) 
  {
    // Fetched before the try so the error path can report on the caller's console.
    IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
    
    try
    {
      rebuildRulesXmlImpl( context );
    }
    catch( ConfigurationException e )
    {
      console.writeln( Messages.getFormatted( Messages.URules_ERROR, e.getMessage()), MessageSeverity.HIGH );
      // Keeps the ConfigurationException as the cause, with a null message argument and a fixed
      // numeric code.
      throw new BreakExecutionException( null, e, 139 );  
    }
  }

  /*-------------------------------------------------------------------------*/
  
  @SuppressWarnings("resource")
  private static void rebuildRulesXmlImpl( ITestConfigurationServiceContext context ) throws ConfigurationException
  {
    // Redirect the internal service's console output to the log
    ITestConfigurationServiceContext contextToUse = new ContextNoConsole( context );
    
    IRuleDescriptionUpdateService updateService = 
      ServiceUtil.getService( IRuleDescriptionUpdateService.class );
    
    if( updateService == null )
    {
      Logger.getLogger().debug( "No IRuleDescriptionUpdateService available, rules.xml will not be refreshed." );
      return ;
    }

    ConsoleServiceUtil.getConsoleSafe( context ).writeln( Messages.URules_UPDATING_RULES );
    // Local descriptions are refreshed first; a failure here skips the shared refresh and reaches
    // the caller without the extra message below.
    updateService.refreshLocalDescriptions( contextToUse, EmptyProgressMonitor.getInstance() );

    try
    {
      updateService.refreshSharedDescriptions( contextToUse, EmptyProgressMonitor.getInstance() );
    }
    catch( ConfigurationException cfe )
    {
      // A shared-refresh failure prints this extra message and then rethrows, so rebuildRulesXml
      // also prints URules_ERROR and breaks execution.
      ConsoleServiceUtil.getConsoleSafe( context ).writeln( Messages.URules_DTP_RULEMAP_PROBLEM );
      throw cfe;
      
    }
  }
  
  /*-------------------------------------------------------------------------*/
  
  private static class ContextNoConsole implements ITestConfigurationServiceContext, IConsoleServiceContext
  {
    final Properties _properties;
    final ITestConfiguration _testConfig;
    
    public ContextNoConsole( ITestConfigurationServiceContext context )
    {
      // Preferences and test configuration are read once from the wrapped context here, so if that
      // context later returns different objects, this wrapper does not see them.
      _properties = context.getPreferences();
      _testConfig = context.getTestConfiguration();
    }
    
    /*-------------------------------------------------------------------------*/
    
    public IConsole getConsole()
    {
      return LoggingConsole.getInstance();
    }

    /*-------------------------------------------------------------------------*/

    public Properties getPreferences()
    {
      return _properties;
    }

    /*-------------------------------------------------------------------------*/
    
    public ITestConfiguration getTestConfiguration()
    {
      return _testConfig;
    }
  }
  
  /*-------------------------------------------------------------------------*/

}
