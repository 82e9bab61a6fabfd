package com.ellelia.xtest.common.api.console;

import com.ellelia.xtest.common.api.IConsoleServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.List;

/**
 * Utilities for accessing console services.
 */
public final class ConsoleServiceUtil
{

  /** The console property used by {@link #getConsoleServiceById(IParasoftServiceContext, String)}. */
  public static final String CONSOLE_ID_PROPERTY = "console.id"; //$NON-NLS-1$

  private ConsoleServiceUtil()
  {
  }

  /**
   * Returns the console service, if any, with the given console ID.
   * @param context the service context containing the console service factory
   * @param consoleId the ID of the console to return
   * @return the console service, or {@code null} if none
   */
  public static IConsoleService getConsoleServiceById( IParasoftServiceContext context, String consoleId )
  {
    // Only services whose console.id property matches consoleId are returned.
    List<IConsoleService> services = ServiceUtil.getServices( IConsoleService.class, context,
                                                              ServiceUtil.createPropertyFilter( CONSOLE_ID_PROPERTY, consoleId ) );
    // With several matches, the first one returned by the lookup wins; none found gives null.
    if( services == null || services.size() <= 0 ) {
      return null;
    } else {
      return services.get( 0 );
    }
  }

  /**
   * Finds the best console for writing from the given service context.
   * <p>
   * The given context is checked in this order:<p>
   * <ol>
   * <li>if the context is a console service context holding a console, that console is returned</li>
   * <li>otherwise, if a console service is available for the context, that service is used to get
   * the console with the given name and that console is returned</li>
   * </ol>
   * @param context the context to scan for usable console services
   * @param newConsoleName the name of the console to get from the console service
   * @return a console, if any can be found, or an 'empty' console that does nothing.
   */
  public static IConsole getConsoleSafe( IParasoftServiceContext context, String newConsoleName )
  {
    return doGetConsole( context, newConsoleName );
  }

  /**
   * Finds the console held by the given service context.
   * <p>
   * No console service is asked for a new console.
   * @param context the context to scan for a console
   * @return a console, if any can be found, or an 'empty' console that does nothing.
   */
  public static IConsole getConsoleSafe( IParasoftServiceContext context )
  {
    return doGetConsole( context, null );
  }

  /**
   * Never returns null. The context's own console takes priority. A console service is asked only
   * when none exists and a name was given, so a null name skips creating one. If still nothing is
   * found, the shared empty console is used.
   */
  private static IConsole doGetConsole( IParasoftServiceContext context, String newConsoleName )
  {
    IConsole console = null;

    // Any other context type holds no console of its own and falls through to the service lookup.
    if( context instanceof IConsoleServiceContext ) {
      IConsoleServiceContext consoleContext = (IConsoleServiceContext)context;
      console = consoleContext.getConsole();
    }

    // A null name stops the service from creating a named console.
    if( console == null && newConsoleName != null ) {
      IConsoleService service = ServiceUtil.getService( IConsoleService.class, context );
      if( service != null ) {
        console = service.getConsole( newConsoleName );
      }
    }

    if( console == null ) {
      return EmptyConsole.getInstance();
    } else {
      return console;
    }
  }

}
