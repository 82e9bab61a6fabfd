/*
 * A console that writes nothing to standard output and ignores severity. Every line goes to the
 * logger at info level with a "[HIDDEN_CONSOLE]" prefix. getInstance always returns the one shared
 * instance, and clear and done do nothing.
 */
package com.ellelia.xtest.cpp.util.console;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.cpp.util.Logger;

public class LoggingConsole implements IConsole{

  private static final IConsole _INSTANCE = new LoggingConsole();

  public static IConsole getInstance(){
    return _INSTANCE;
  }
  
  private LoggingConsole(){
  }

  public void clear(){
    // ignored
  }

  public void done(){
    // ignored
  }

  public void write( String sMessage, MessageSeverity severity ){
    Logger.getLogger().info( "[HIDDEN_CONSOLE] " +sMessage );
  }

  @Override
  public void writeln( String sMessage ){
    writeln( sMessage, MessageSeverity.NORMAL );
  }
  
  @Override
  public synchronized void writeln( String sMessage, MessageSeverity severity){
    Logger.getLogger().info( "[HIDDEN_CONSOLE] " + sMessage );
  }
  
  @Override
  public void separator() {
    separator( MessageSeverity.NORMAL );
  }
  
  @Override
  public synchronized void separator( MessageSeverity severity ) {
    // No last-line state is kept, so each separator call logs its own empty line, even when calls
    // come one after another.
    writeln( "", severity );
  }
}
