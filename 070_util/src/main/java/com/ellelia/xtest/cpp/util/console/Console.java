package com.ellelia.xtest.cpp.util.console;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.EmptyConsole;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.cpp.util.Logger;

public class Console implements IConsole{

  private static final IConsole _INSTANCE = new Console();

  public static IConsole getInstance(){
    // The property is read on every call, so it can be switched at runtime. When it is true,
    // callers get the shared empty console instead of this one.
    if( Boolean.getBoolean( "com.ellelia.xtest.cpp.console.empty" ) ) {
      return EmptyConsole.getInstance();
    }
    return _INSTANCE;
  }

  private String _lastLine = null;

  /**
   * This is a public mutable static shared by all callers. Messages below this severity go only to
   * the log.
   */
  public static MessageSeverity SEVERITY_LEVEL_THRESHOLD = MessageSeverity.NORMAL;
  
  private Console(){
  }

  public void clear(){
    // ignored
  }

  public void done(){
    // ignored
  }

  /**
   * This does not update _lastLine, so separator cannot see text written with write.
   */
  public void write( String sMessage, MessageSeverity severity ){
    if( severity.compareTo( SEVERITY_LEVEL_THRESHOLD ) >= 0 ) {
      System.out.print( sMessage );
    }
    
    // Every message is logged, whatever its severity.
    Logger.getLogger().info( "[CONSOLE] " + sMessage ); //$NON-NLS-1$
  }

  @Override
  public void writeln( String sMessage ){
    writeln( sMessage, MessageSeverity.NORMAL );
  }
  
  @Override
  public void writeln( String sMessage, MessageSeverity severity ){
    // The log text is the same as the console text unless the three-argument overload is used.
    writeln( sMessage, severity, sMessage );
  }

  /**
   * Writes the specified message to the output file or stream.
   * 
   * @param sMessage the message to be printed
   * @param severity of this message
   * @param sLogMessage message to be logged (e.g. with masked hashed items in it)
   */
  public synchronized void writeln( String sMessage, MessageSeverity severity, String sLogMessage ){
    if( severity.compareTo( SEVERITY_LEVEL_THRESHOLD ) >= 0 ) {
      System.out.println( sMessage );
      // _lastLine records only lines that were actually printed; filtered lines leave it
      // unchanged.
      _lastLine = sMessage;
    }
    
    Logger.getLogger().info( "[CONSOLE] " + sLogMessage ); //$NON-NLS-1$
  }
  
  @Override
  public void separator() {
    separator( MessageSeverity.NORMAL );
  }
  
  @Override
  public synchronized void separator( MessageSeverity severity ) {
    // This prints a blank line unless the last printed line was already blank, so separators never
    // stack. It also prints one before any output, since null is not "".
    if( !"".equals( _lastLine ) ) { ////$NON-NLS-1$
      writeln( "", severity ); ////$NON-NLS-1$
    }
  }
}
