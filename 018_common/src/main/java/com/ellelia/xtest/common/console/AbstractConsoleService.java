/*
 * Base service that caches named consoles and creates each one on first request through the
 * subclass's createConsole. When the context's preferences are not empty, a new console is wrapped
 * in TechSupportConsole, which mirrors every call to an IOConsole writing into a numbered file in
 * the logs directory. disposeConsole and disposeAll call done on consoles and drop them from the
 * map, so a later getConsole creates a fresh one. The static counter and lock give each
 * tech-support file a distinct name across all service instances.
 */
package com.ellelia.xtest.common.console;

import com.ellelia.xtest.common.DateUtil;
import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.console.IConsoleService;
import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.logging.api.LoggingUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractConsoleService implements IConsoleService {

  /**
   * Cache keyed by console name. The stored value is the wrapper when tech support is attached, so
   * done reaches both outputs on disposal.
   */
  protected Map<String, IConsole>    _mConsoles = null;
  protected IParasoftServiceContext  _context = null;

  protected AbstractConsoleService(IParasoftServiceContext context) {
    _context = context;
    _mConsoles = new HashMap<String, IConsole>(3);
  }

  protected IParasoftServiceContext getContext() {
    return _context;
  }

  /**
   * Maintains map of consoles and initializes console ids.
   **/
  @Override
  public synchronized IConsole getConsole(String sName) {
    // The method is synchronized so that two threads asking for the same new name do not both
    // create and cache a console.
    IConsole console = retrieveConsole(sName);
    if (console == null) {
      console = createConsole(sName, _context);
      if (shouldConnectWithTechSupport(console)) {
        // If no writer can be created, the plain console is cached without mirroring, and
        // mirroring is not attempted again for that name.
        Writer writer = TechSupportConsole.createTechsupportWriter();
        if (writer != null) {
          console = new TechSupportConsole(console, writer, sName, _context);
        }

      }
      _mConsoles.put(sName, console);
    }
    return console;
  }

  /**
   * Subclasses may override this to decide per console. The default ignores the console and checks
   * only whether the context preferences are empty.
   */
  protected boolean shouldConnectWithTechSupport(IConsole console) {
    return !_context.getPreferences().isEmpty();
  }

  @Override
  public boolean consoleExists(String sName) {
    IConsole console = retrieveConsole(sName);
    if (console != null) {
      return true;
    }
    return false;
  }

  public void disposeConsole(String sName) {
    IConsole console = retrieveConsole(sName);
    if (console == null) {
      return;
    }
    console.done();
    _mConsoles.remove(sName);
  }

  public void disposeAll() {
    // Removing through the iterator empties the map during iteration without a
    // ConcurrentModificationException.
    for (Iterator<Map.Entry<String, IConsole>> iterator = _mConsoles.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry<String, IConsole> entry = iterator.next();
      IConsole console = entry.getValue();
      console.done();
      iterator.remove();
    }
  }

  /**
   * Creates console with the given name. Technical support console may be connected to created console.
   * 
   * @param sName console name 
   * @param context parasoft service context
   * @return {@link IConsole} console instance
   */
  protected abstract IConsole createConsole(String sName, IParasoftServiceContext context);

  private IConsole retrieveConsole(String sName) {
    return _mConsoles.get(sName);
  }

  /**
   * Returns null when the logs directory is unknown. Otherwise it returns every file whose name
   * starts with the console base name, whatever its number.
   */
  public static File[] getConsoleTechsupportFiles() {
    File logsDir = LoggingUtil.getLogsDir();
    if (logsDir == null) {
      return null;
    }
    return logsDir.listFiles((dir, name) -> name.startsWith(CONSOLE_FILE_NAME_BASE));
  }

  public static File getNextConsoleTechsupportFile() {
    File logsDir = LoggingUtil.getLogsDir();
    if (logsDir == null) {
      return null;
    }
    // The counter is incremented and the name chosen under the lock, so concurrent callers get
    // distinct names. The first file is "console.output.txt", then "console.output.2.txt",
    // "console.output.3.txt" and so on.
    synchronized (CONSOLE_FILE_NAME_LOCK) {
      ++CONSOLE_FILES_COUNTER;
      if (CONSOLE_FILES_COUNTER > 1) {
        String name = CONSOLE_FILE_NAME_BASE + CONSOLE_FILES_COUNTER + '.' + CONSOLE_FILE_EXT;
        return new File(logsDir, name);
      }

      String name = CONSOLE_FILE_NAME_BASE + CONSOLE_FILE_EXT;
      return new File(logsDir, name);
    }
  }

  /**
   * Decorator that forwards each call first to the wrapped console and then to the tech-support
   * IOConsole. Leveled and linked calls use the wrapped console's own methods when it implements
   * those interfaces, and fall back to writeln otherwise. The file copy of a file link receives
   * only the message text.
   */
  private static class TechSupportConsole implements ILeveledConsole, ILinkedConsole {

    private final IConsole                _console;
    private final IOConsoleService.IOConsole _techsupport;

    public TechSupportConsole(IConsole console, Writer techsupportWriter, String sName, IParasoftServiceContext context) {
      _console = console;
      _techsupport = new IOConsoleService.IOConsole(techsupportWriter, "Tech Support", context);

      String date = DateUtil.formatDateTime(System.currentTimeMillis());
      // This header is written raw, bypassing verbosity, and records in the file when and for
      // which console name the mirroring began.
      _techsupport.writeRaw("[ " + date + " - Initialized console '" + sName + "']" + IStringConstants.LINE_SEPARATOR);
    }

    @Override
    public void info(String sMessage) {
      if (_console instanceof ILeveledConsole) {
        ((ILeveledConsole)_console).info(sMessage);
      } else {
        _console.writeln(sMessage);
      }
      _techsupport.info(sMessage);
    }

    @Override
    public void warn(String sMessage) {
      if (_console instanceof ILeveledConsole) {
        ((ILeveledConsole)_console).warn(sMessage);
      } else {
        _console.writeln(sMessage);
      }
      _techsupport.warn(sMessage);
    }

    @Override
    public void error(String sMessage) {
      if (_console instanceof ILeveledConsole) {
        ((ILeveledConsole)_console).error(sMessage);
      } else {
        // The fallback keeps errors at HIGH severity, while info and warn fall back to the
        // NORMAL-severity writeln.
        _console.writeln(sMessage, MessageSeverity.HIGH);
      }
      _techsupport.error(sMessage);
    }

    @Override
    public void write(String sMessage, MessageSeverity severity) {
      _console.write(sMessage, severity);
      _techsupport.write(sMessage, severity);
    }

    @Override
    public void writeln(String sMessage, MessageSeverity severity) {
      _console.writeln(sMessage, severity);
      _techsupport.writeln(sMessage, severity);
    }

    @Override
    public void writeln(String sMessage) {
      _console.writeln(sMessage);
      _techsupport.writeln(sMessage);
    }

    @Override
    public void separator() {
      _console.separator();
      _techsupport.separator();
    }

    @Override
    public void separator(MessageSeverity severity) {
      _console.separator(severity);
      _techsupport.separator(severity);
    }

    @Override
    public void clear() {
      _console.clear();
      _techsupport.clear();
    }

    @Override
    public void done() {
      _console.done();
      _techsupport.done();
    }

    @Override
    public void writeFilelink(String sMessage, File fileLocation, MessageSeverity severity) {
      if (_console instanceof ILinkedConsole) {
        ((ILinkedConsole)_console).writeFilelink(sMessage, fileLocation, severity);
      } else {
        _console.writeln(sMessage, severity);
      }
      _techsupport.writeln(sMessage);
    }

    /**
     * Returns null, after logging why, when the logs directory is unknown, the file is not
     * writable or an I/O error occurs. getConsole then leaves the console unwrapped.
     */
    private static Writer createTechsupportWriter() {
      try {
        File file = getNextConsoleTechsupportFile();
        if (file == null) {
          Logger.getLogger().warn("Non-builtin logging configuration is used, which prevents console logs from being stored in session dir. Output will not be redirected for purpose of techsupport.");
        } else {
          // createNewFile does nothing if the file already exists; the output stream opened below
          // truncates it in either case.
          file.createNewFile();

          if (file.canWrite()) {
            // Output is buffered and encoded with the native encoding from EncodingUtil.
            return new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(file.toPath()), EncodingUtil.getNativeEncoding()));
          }

          Logger.getLogger().warn("Unable to write to file " + file.getAbsolutePath() + ", file exists: " + file.exists());
        }
      } catch (IOException e) {
        Logger.getLogger().error("Cannot create IOConsoleFactory writer", e);
      }
      return null;
    }
  }

  // Count of console files with same name created in session
  private static int CONSOLE_FILES_COUNTER = 0;
  // Base name used to filter console files used for techsupport
  private static final String CONSOLE_FILE_NAME_BASE = "console.output.";
  // Extension of console files used for techsupport
  private static final String CONSOLE_FILE_EXT = "txt";
  // Lock used for getting next file name from synchronized section
  private static final Object CONSOLE_FILE_NAME_LOCK = new Object();
}
