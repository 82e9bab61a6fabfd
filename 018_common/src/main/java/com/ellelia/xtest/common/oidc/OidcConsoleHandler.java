/*
 * Supplies the console for OIDC messages. It prefers a console taken from a service context and
 * otherwise uses a per-instance stdout console.
 */
package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.common.api.IConsoleServiceContext;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.console.IConsoleHandler;
import com.ellelia.xtest.common.console.StdoutConsoleService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class OidcConsoleHandler implements IConsoleHandler {

  private IConsole _console = null;
  /**
   * Fallback built once per handler and returned whenever _console is null.
   */
  private final IConsole _stdOutConsole = new StdoutConsoleService.StdoutConsole( null );

  OidcConsoleHandler( IParasoftServiceContext context ){
    this( getContextConsole( context ) );
  }

  OidcConsoleHandler( IConsole console ){
    _console = console;
  }

  public void setConsole( IConsole console ){
    _console = console;
  }

  @Override
  public IConsole getConsole(){
    return _console != null ? _console : _stdOutConsole;
  }

  /**
   * Reads the console from the context again on each call, so a context without a console switches
   * output back to stdout.
   */
  void updateConsole( IParasoftServiceContext context ){
    setConsole( getContextConsole( context ) );
  }

  /**
   * Any context that is not an IConsoleServiceContext gives null, which getConsole turns into the
   * stdout fallback.
   */
  private static IConsole getContextConsole( IParasoftServiceContext context ){
    if( context instanceof IConsoleServiceContext ) {
      return ((IConsoleServiceContext) context).getConsole();
    }

    return null;
  }

}
