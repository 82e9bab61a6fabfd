package com.ellelia.xtest.common.console;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.console.IConsoleService;

/**
 * Lazy initializing wrapper on a console which actually creates the console upon first use. The
 * class is not thread safe in general, but the method responsible for instantiation is
 * synchronized, so multiple threads calling the console at the same time will not spawn two in lieu
 * of one console.
 */
public class LazyInitConsole implements IConsole
{

  private IConsole _console = null;
  private String _sName = null;
  private IConsoleService _consoleService = null;

  /**
   * An existing console is bound at once; otherwise creation waits for the first write.
   */
  public LazyInitConsole( String sName, IConsoleService consoleService )
  {
    _sName = sName;
    _consoleService = consoleService;
    if( consoleService.consoleExists( sName ) ) {
      _console = consoleService.getConsole( sName );
    }
  }

  @Override
  public void write( String sMessage, MessageSeverity severity )
  {
    initialize();
    _console.write( sMessage, severity );
  }

  @Override
  public void writeln( String sMessage, MessageSeverity severity )
  {
    initialize();
    _console.writeln( sMessage, severity );
  }

  @Override
  public void writeln( String sMessage )
  {
    initialize();
    _console.writeln( sMessage );
  }

  /**
   * clear and done never create the console, so an unused lazy console stays uncreated.
   */
  @Override
  public void clear()
  {
    if( _console != null ) {
      _console.clear();
    }
  }

  @Override
  public void done()
  {
    if( _console != null ) {
      _console.done();
    }
  }

  @Override
  public void separator( MessageSeverity severity )
  {
    initialize();
    _console.separator( severity );
  }

  @Override
  public void separator()
  {
    initialize();
    _console.separator();
  }

  /**
   * Synchronized so concurrent first writes create only one console; the field read in write
   * methods is not synchronized.
   */
  private synchronized void initialize()
  {
    if( _console != null ) {
      return;
    }
    _console = _consoleService.getConsole( _sName );
  }
}
