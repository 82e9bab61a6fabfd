package com.ellelia.xtest.common.progress;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.console.IConsoleHandler;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Dumps progress to the console.
 * This monitor is suitable for console execution since it maintains an update
 * offset with which to display information.
 */
public class ConsoleProgressMonitor extends AbstractConsoleProgressMonitor implements IConsoleHandler {
  /**
   * The named console is looked up through the service context and passed to the console-based
   * constructor.
   */
  public ConsoleProgressMonitor( IParasoftServiceContext ctx, String sConsoleName ) {
    this( ConsoleServiceUtil.getConsoleSafe( ctx, sConsoleName ) );
  }

  /**
   * The receiver is registered at construction, so progress lines reach the console from the first
   * event.
   */
  public ConsoleProgressMonitor( IConsole console ) {
    _console = console;
    _consoleReceiver = new ConsoleReceiver();
    addOutputReceiver( _consoleReceiver );
  }

  /**
   * Sets console.
   * @param console the console to which progress is dumped
   */
  public synchronized void setConsole( IConsole console ) {
    _console = console;
  }

  
  // IConsoleHandler implementation
  /**
   * @return console suitable for printing with displayed progress offset.
   */
  public IConsole getConsole() {
    // The wrapper is created lazily and then reused. It reads _console on each call, so a later
    // setConsole also redirects output already written through it.
    if( _consoleImpl == null ) {
      _consoleImpl = new ConsoleOffseter();
    }
    return _consoleImpl; 
  }

  /**
   * @return Offset for printing to console given the current arrows and 
   * percentage settings.
   */
  public String getOffset() {
    // The padding width matches the progress prefix: 2 characters for arrows and 6 for percentage.
    // With both shown, the offset is 8 spaces.
    int nOffset = 0;
    nOffset += _consoleReceiver.shouldShowArrows() ? 2 : 0;
    nOffset += _consoleReceiver.shouldShowPercentage() ? 6 : 0;

    StringBuilder sbReturn = new StringBuilder( nOffset );
    for( int i=0; i < nOffset; i++ ) {
      sbReturn.append( ' ' );
    }
    return sbReturn.toString();
  }
  

  /**
   * Dumps progress messages to the console.
   */
  private final class ConsoleReceiver extends AbstractConsoleReceiver {

    /**
     * Events with no matched severity, or with no console set, are dropped without output.
     */
    protected void print( ProgressEvent event, String sLine ) {
      MessageSeverity severity = matchSeverity( event );
      if( severity == null ) {
        //do nothing
      } else if( _console == null ) {
        //do nothing
      } else {
        _console.writeln( sLine, severity );
      }
    }
    
  }
  
  /**
   * Console that prefixes written messages with the current progress offset.
   */
  private final class ConsoleOffseter implements IConsole {

    /**
     * Each message is shifted right by the current offset so it lines up under the progress
     * columns.
     */
    public void write( String sMessage, MessageSeverity severity ) {
      _console.write( getOffset() + sMessage, severity );
    }

    public void writeln( String sMessage, MessageSeverity severity ) {
      _console.writeln( getOffset() + sMessage, severity );
    }

    public void writeln( String sMessage ) {
      _console.writeln( getOffset() + sMessage );
    }

    /**
     * Calls without text are forwarded without padding.
     */
    public void clear() {
      _console.clear();
    }

    public void done() {
      _console.done();
    }

    public void separator( MessageSeverity severity ) {
      _console.separator( severity );
    }

    public void separator() {
      _console.separator();
    }
  }

  
  /** Console to which progress is dumped. */
  private IConsole _console = null;
  /** Wrapper console that pads the left with the percentage and 
   * arrows space */
  private ConsoleOffseter _consoleImpl = null;
  /** Console print formatter. */
  private final ConsoleReceiver _consoleReceiver;
}
