/*
 * Sends console output to the logger at a level fixed at construction, INFO by default, tagging
 * each message with the console name and severity.
 */
package com.ellelia.xtest.common.console;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.logging.api.ParasoftLevel;

/**
 * Wrapper console which writes messages to the logger at the given level.
 */
public final class LoggerConsole implements IConsole
{

  private final ParasoftLevel _level;
  private final String _sName;

  public LoggerConsole( String sName )
  {
    this( sName, ParasoftLevel.INFO );
  }

  public LoggerConsole( String sName, ParasoftLevel level )
  {
    _sName = sName;
    _level = level;
  }

  @Override
  public void write( final String sMessage, MessageSeverity severity )
  {
    // Example: name "build", severity NORMAL, message "done" logs "[build] NORMAL: done"; write
    // and writeln give the same entry, as no line break is added.
    Logger.getLogger().log( '[' + _sName + "] " + severity.name() + ": " + sMessage, _level, null ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public void writeln( final String sMessage, MessageSeverity severity )
  {
    write( sMessage, severity );
  }

  @Override
  public void writeln( final String sMessage )
  {
    write( sMessage, MessageSeverity.NORMAL );
  }

  /**
   * Clearing, finishing and separators do nothing here.
   */
  @Override
  public void clear()
  {}

  @Override
  public void done()
  {}

  @Override
  public void separator( MessageSeverity severity )
  {}

  @Override
  public void separator()
  {}

}
