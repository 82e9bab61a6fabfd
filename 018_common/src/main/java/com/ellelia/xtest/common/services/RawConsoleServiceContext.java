package com.ellelia.xtest.common.services;

import com.ellelia.xtest.common.api.IConsoleServiceContext;
import com.ellelia.xtest.common.api.console.IConsole;

import java.util.Properties;

/**
 * Service context which enables service implementations to access a stored set
 * of preferences and a preference store. Additionally, the context provides a console.
 */
public class RawConsoleServiceContext extends RawServiceContext implements IConsoleServiceContext {

  private final IConsole _console;

  /**
   * The console is held as given, and getConsole returns that same reference, null included.
   */
  public RawConsoleServiceContext(Properties preferences, IConsole console) {
    super(preferences);
    _console = console;
  }

  @Override
  public IConsole getConsole() {
    return _console;
  }

}
