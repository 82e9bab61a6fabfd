/*
 * Supplies the standard-output console service: the inherited factory calls createService with a
 * service context, which builds a new StdoutConsoleService for it.
 */
package com.ellelia.xtest.common.console;

import com.ellelia.xtest.common.api.console.IConsoleService;
import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Factory for StdOutConsoleService.
 */
public class StdoutConsoleServiceFactory extends AbstractCachedServiceFactory<IConsoleService, IParasoftServiceContext>
  implements IConsoleService.Factory
{

  @Override
  protected IConsoleService createService( IParasoftServiceContext context )
  {
    return new StdoutConsoleService( context );
  }

}
