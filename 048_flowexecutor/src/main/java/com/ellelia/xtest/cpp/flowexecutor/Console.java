package com.ellelia.xtest.cpp.flowexecutor;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.EmptyConsole;
import com.ellelia.xtest.common.api.console.IConsole;

/**
 * Util for formatting and writing messages to the console.
 */
class Console implements IConsole {

  private Console() {}

  /**
   * @return instance of Console singleton class
   */
  static IConsole getInstance() {
    // When this system property is true, all output is discarded by returning an empty console
    // instead of the singleton.
    if( Boolean.getBoolean( "com.ellelia.xtest.cpp.console.empty" ) ) { //$NON-NLS-1$
      return EmptyConsole.getInstance();
    }

    return _INSTANCE;
  }

  /**
   * Does nothing.
   */
  @Override
  public void clear() {
    // do nothing
  }

  /**
   * Does nothing.
   */
  @Override
  public void done() {
    // do nothing
  }

  /**
   * Writes message w/o appending any new lines.
   * 
   * @param sMessage
   *          message to print
   * @param severity
   *          message's priority
   */
  @Override
  public void write( String sMessage, MessageSeverity severity ) {
    // Messages below the threshold are not printed but are still sent to the log.
    if( severity.compareTo( Console.SEVERITY_LEVEL_THRESHOLD ) >= 0 ) {
      System.out.print( sMessage );
    }
    // Every message is logged with a "[CONSOLE] " prefix whether or not it was printed.
    com.ellelia.xtest.cpp.util.Logger.getLogger().info( SRC_CONSOLE + sMessage );
  }

  /**
   * Writes plain message.
   * 
   * @param sMessage
   *          message to print
   */
  @Override
  public void writeln( String sMessage ) {
    writeln( sMessage, MessageSeverity.NORMAL );
  }

  /**
   * Writes plain message, if severity threshold allows it.
   * 
   * @param sMessage
   *          message to print
   */
  @Override
  public synchronized void writeln( String sMessage, MessageSeverity severity ) {
    if( severity.compareTo( Console.SEVERITY_LEVEL_THRESHOLD ) >= 0 ) {
      System.out.println( sMessage );
      // Only printed lines update the last-line tracking that separator() depends on.
      _lastLine = sMessage;
    }
    com.ellelia.xtest.cpp.util.Logger.getLogger().info( SRC_CONSOLE + sMessage );
  }

  /**
   * Prints separator line.
   */
  @Override
  public void separator() {
    separator( MessageSeverity.NORMAL );
  }

  /**
   * Prints separator line.
   */
  @Override
  public synchronized void separator( MessageSeverity severity ) {
    // A blank line is written only when the last printed line was not blank, so separators never
    // stack. The initial null differs from "", so the first separator prints.
    if( !"".equals( _lastLine ) ) {
      writeln( "", severity );
    }
  }

  /**
   * Current line's content (catched via <code>writeln()</code> method)
   */
  private String _lastLine = null;

  /**
   * Created eagerly when the class loads; getInstance() returns this one object unless the
   * empty-console property is set.
   */
  private static final IConsole _INSTANCE = new Console();

  /**
   * Threshold for severity level that will be used to filter message printout.
   */
  static MessageSeverity SEVERITY_LEVEL_THRESHOLD = MessageSeverity.NORMAL;

  private static final String SRC_CONSOLE = "[CONSOLE] "; //$NON-NLS-1$
}
