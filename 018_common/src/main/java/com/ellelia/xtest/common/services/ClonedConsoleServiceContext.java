package com.ellelia.xtest.common.services;

import com.ellelia.xtest.common.api.IConsoleServiceContext;
import com.ellelia.xtest.common.api.console.IConsole;

/**
 * ClonedConsoleServiceContext is cloned context for <code>IConsoleServiceContext</code>, which have
 * it's own properties, but shares the same <code>IConsole</code> object with
 * the source context.
 */
public class ClonedConsoleServiceContext extends ClonedServiceContext implements IConsoleServiceContext {

  public ClonedConsoleServiceContext( IConsoleServiceContext source ) {
    super(source);
  }

  public IConsole getConsole() {
    // The console is read from the source on every call, so the clone always shares the source's
    // console.
    return ((IConsoleServiceContext)_source).getConsole();
  }

}
