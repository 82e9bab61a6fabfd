package com.ellelia.xtest.common.api.console;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

/**
 * Service which provides access to consoles identified by names.
 */
public interface IConsoleService extends IParasoftService
{

  /**
   * Provides access to a console. The service can maintain multiple consoles identified by
   * names.
   * 
   * @param consoleName name of the console to return
   * @return console with a given name
   */
  IConsole getConsole( String consoleName );

  /**
   * Disposes all consoles for given console name and their references.
   * 
   * @param consoleName name of a created console
   * 
   * @see #getConsole(String).
   */
  void disposeConsole( String consoleName );

  /**
   * Checks if selected console exists.
   */
  boolean consoleExists( String name );

  /**
   * Disposes all created consoles.
   */
  void disposeAll();

  /**
   * Definition of a factory for creation of {@link IConsoleService} instances.
   */
  public interface Factory extends IParasoftServiceFactory<IConsoleService, IParasoftServiceContext>
  {
  }
}
