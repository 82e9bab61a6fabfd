/*
 * Supplies the file-backed console service: the inherited factory calls createService with a
 * context, building an IOConsoleService with no output file until getServiceAndSetOutput sets one.
 */
package com.ellelia.xtest.common.console;

import com.ellelia.xtest.common.api.console.IConsoleService;
import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class IOConsoleServiceFactory extends AbstractCachedServiceFactory<IConsoleService, IParasoftServiceContext>
  implements IConsoleService.Factory
{

  @Override
  protected IConsoleService createService( IParasoftServiceContext context )
  {
    return new IOConsoleService( context );
  }

}
