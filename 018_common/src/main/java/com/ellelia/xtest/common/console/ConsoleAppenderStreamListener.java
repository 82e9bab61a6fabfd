package com.ellelia.xtest.common.console;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IStreamConsole;
import com.ellelia.xtest.common.process.IParasoftStreamListener;
import com.ellelia.xtest.common.process.IParasoftStreamMonitor;

/**
 * Parasoft stream listener that forwards given Process stream
 * to Parasoft console.
 */
public class ConsoleAppenderStreamListener implements IParasoftStreamListener {

  private final IStreamConsole        _console;
  private final IStreamConsole.Origin _origin;
  private final MessageSeverity       _severity;

  public ConsoleAppenderStreamListener(IStreamConsole console, IStreamConsole.Origin origin, MessageSeverity severity) {
    _console = console;
    _origin = origin;
    _severity = severity;
  }

  /**
   * Creates stream listener with default {@link MessageSeverity#NORMAL} severity of all writes to console.
   *
   * @param console console for future writes
   * @param origin origin type of output stream
   */
  public ConsoleAppenderStreamListener(IStreamConsole console, IStreamConsole.Origin origin) {
    // Duplicates the main constructor rather than delegating, so new fields must be set in all
    // three.
    _console = console;
    _origin = origin;
    _severity = MessageSeverity.NORMAL;
  }

  /**
   * Creates stream listener with default {@link MessageSeverity#NORMAL} severity of all writes to console and
   * {@link IStreamConsole.Origin#OTHER} origin.
   *
   * @param console console for future writes
   */
  public ConsoleAppenderStreamListener(IStreamConsole console) {
    _console = console;
    _origin = IStreamConsole.Origin.OTHER;
    _severity = MessageSeverity.NORMAL;
  }

  @Override
  public void streamAppended(String text, IParasoftStreamMonitor monitor) {
    // Each appended chunk is forwarded as-is, with no line splitting.
    _console.write(text, _origin, _severity);
  }

}
