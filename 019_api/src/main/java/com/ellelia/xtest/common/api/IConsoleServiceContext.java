package com.ellelia.xtest.common.api;

import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Service context which carries the console of the session.
 */
public interface IConsoleServiceContext extends IParasoftServiceContext
{
  /** @return console of the session, may be <code>null</code> */
  IConsole getConsole();
}
