package com.ellelia.xtest.lic.client.all;

import com.ellelia.xtest.common.api.IConsoleServiceContext;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.services.RawServiceContext;

import java.util.Properties;

/**
 * IParasoftServiceContext implementing IConsoleServiceContext for command line client.
 */
final class DemoLicClientContextWithConsole extends RawServiceContext implements IConsoleServiceContext {

  /**
   * Stays null until setConsole is called; getConsole may return null.
   */
  private IConsole _console = null;

  public DemoLicClientContextWithConsole() {
    super();
  }

  public DemoLicClientContextWithConsole(Properties properties) {
    super(properties);
  }

  /** Get IConsole.
   * @return IConsole instance.
   */
  @Override
  public IConsole getConsole() {
    return _console;
  }

  /**
   * Set IConsole instance.
   * @param console IConsole instance.
   */
  public void setConsole( IConsole console ){
    _console = console;
  }
}
