package com.ellelia.xtest.common.console;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.console.IConsoleService;
import com.ellelia.xtest.logging.api.LoggingUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base service for consoles.
 * Factory for all Parasoft consoles. All users of consoles should create consoles only via this
 * factory. This includes all kind of console, like graphical console, IO console (i.e. to
 * file). Every method name is quite self descriptive so there is no need for
 * documentation. For management purposes console must be done when no longer active. All
 * consoles should be gathered and managed from one source via this factory.
 */
public abstract class AbstractConsoleService implements IConsoleService {

  /**
   * Gathered consoles. Never changes after construction. 
   */
  private Map<String, IConsole> _mConsoles = null;
  
  protected IParasoftServiceContext _context = null;

  /**
   * Default constructor. 
   * @param context 
   */
  protected AbstractConsoleService( IParasoftServiceContext context ) {
    _context = context;
    _mConsoles = new HashMap<String, IConsole>( 3 );
  }
  
  protected IParasoftServiceContext getContext() {
		return _context;
  }

  /**
   * Get console with the given name, creating it if it does not exist yet.
   * @param sName Console name. 1 console for one stream of data (i.e. output).
   * @return Requested console. Not null.
   */
  public synchronized IConsole getConsole( String sName ) {
    // Lookup and insert run under this method's lock, so two callers asking for the same name get
    // one console; disposeConsole and disposeAll are not synchronized and can race with this.
    IConsole console = retrieveConsole( sName );
    
    if ( console == null ) {
      console = createConsole( sName, _context );
      // Tech support mirroring is applied only when the context has preferences; with empty
      // preferences the console from createConsole is returned and stored unwrapped.
      if(!_context.getPreferences().isEmpty()) {
        // A null writer means the log file could not be set up; the plain console is then kept, so
        // mirroring is best-effort and never stops console creation.
        Writer writer = TechSupportConsole.createTechsupportWriter();
        if(writer != null) {
          console = new TechSupportConsole( console, writer, _context );
        }
      }
      // The stored value is the wrapper when mirroring is on, so later lookups, done() and
      // disposal all go through both outputs.
      _mConsoles.put( sName, console );
    }

    return console;
  }

  /**
   * @return True if specified console exists.
   */
  public boolean consoleExists( String sName ) {
    IConsole console = retrieveConsole( sName );
    if ( console != null ) {
      return true;
    }
    else {
      return false;
    }
  }

  public void disposeConsole( String sName ) {
    IConsole console = retrieveConsole( sName );
    if ( console == null ) {
      return;
    }

    // done() comes before removal so a console is never dropped from the map while still open; a
    // repeat call with the same name returns early.
    console.done();
    _mConsoles.remove( sName );
  }

  public void disposeAll() {
 // mark all consoles as done and dispose them
    Iterator<Map.Entry<String, IConsole>> iterator = _mConsoles.entrySet().iterator();
    // Removal goes through the iterator because removing from the map inside the loop would throw
    // ConcurrentModificationException.
    while ( iterator.hasNext() ) {
      Map.Entry<String, IConsole> entry = iterator.next();
      IConsole console = entry.getValue();
      console.done();
      iterator.remove();
    }
  }

  /**
   * Create and prepare specific console for new console request. This is the only method to be
   * extended by inheritors. Console will automatically marked as
   * done when disabling the factory.
   * @param sName Not empty console name.
   * @return New console.
   */
  abstract protected IConsole createConsole( String sName, IParasoftServiceContext context );
  
  private IConsole retrieveConsole( String sName ) {
    return _mConsoles.get( sName );
  }

  private static final String CONSOLE_FILE_NAME = "console.output.txt";
  
  public static File getConsoleTechsupportFile() {
    File logsDir = LoggingUtil.getLogsDir();
    // A null logs directory means no file is offered; callers must treat null as "no tech support
    // file".
    if(logsDir == null) return null;
    File file = new File( logsDir, CONSOLE_FILE_NAME );
    return file;
  }
  
  /**
   * Sends every message to the wrapped console and also to an IOConsole writing the tech support
   * file, so the file mirrors what the user sees.
   */
  private static class TechSupportConsole implements ILeveledConsole, ILinkedConsole {
    
    private final IOConsoleService.IOConsole _techsupport;
    private final IConsole _console;
    
    public TechSupportConsole( IConsole console, Writer techsupportWriter, IParasoftServiceContext context ) { 
      _console = console;
      _techsupport = new IOConsoleService.IOConsole( techsupportWriter, "Tech Support", context );
    }

    /**
     * {@inheritDoc}
     */
    public void info( String sMessage ) {
      // Consoles without levels get the plain text as one line, which keeps the message but drops
      // its level.
      if ( _console instanceof ILeveledConsole ) {
        ((ILeveledConsole)_console).info( sMessage );
      }
      else {
        _console.writeln( sMessage );
      }
      _techsupport.info( sMessage );
    }
    
    /**
     * {@inheritDoc}
     */
    public void warn( String sMessage ) {
      if ( _console instanceof ILeveledConsole ) {
        ((ILeveledConsole)_console).warn( sMessage );
      }
      else {
        _console.writeln( sMessage );
      }
      _techsupport.warn( sMessage );
    }
    
    /**
     * {@inheritDoc}
     */
    public void error( String sMessage ) {
      if ( _console instanceof ILeveledConsole ) {
        ((ILeveledConsole)_console).error( sMessage );
      }
      else {
        // The non-leveled fallback still marks errors as HIGH so they keep their severity.
        _console.writeln( sMessage, MessageSeverity.HIGH );
      }
      _techsupport.error( sMessage );
    }
    
    /**
     * {@inheritDoc}
     */
    public void write( String sMessage, MessageSeverity severity ) {
      _console.write( sMessage, severity );
      _techsupport.write( sMessage, severity );
    }    
    
    /**
     * {@inheritDoc}
     */
    public void writeln( String sMessage, MessageSeverity severity ) {
      _console.writeln( sMessage, severity );
      _techsupport.writeln( sMessage, severity );
    }
    
    /**
     * {@inheritDoc}
     */
    public void writeln( String sMessage ) {
      _console.writeln( sMessage );
      _techsupport.writeln( sMessage );
    }
    
    /**
     * {@inheritDoc}
     */
    public void separator() {
      _console.separator();
      _techsupport.separator();
    }
    
    /**
     * {@inheritDoc}
     */
    public void separator( MessageSeverity severity ) {
      _console.separator( severity );
      _techsupport.separator( severity );
    }
    
    /**
     * {@inheritDoc}
     */
    public void clear() {
      _console.clear();
      _techsupport.clear();
    }
    
    /**
     * {@inheritDoc}
     */
    public void done() {
      // Both are closed together, so the shared tech support writer is closed as soon as any
      // wrapped console is done.
      _console.done();
      _techsupport.done();
    }
    
    /**
     * {@inheritDoc}
     */
    public void writeFilelink( String sMessage, File fileLocation, MessageSeverity severity ) {
      if ( _console instanceof ILinkedConsole ) {
        ((ILinkedConsole)_console).writeFilelink( sMessage, fileLocation, severity );
      }
      else {
        _console.writeln( sMessage, severity );
      }
      // The file copy gets plain text only; the link and severity go only to the wrapped console.
      _techsupport.writeln(sMessage);
    }
    
    private static Writer createTechsupportWriter() {
      try {
        File file = AbstractConsoleService.getConsoleTechsupportFile();
        if(file == null) {
          Logger.getLogger().warn( "Non-builtin logging configuration is used, which prevents console " +
              "logs from being stored in session dir. Output will not be redirected for purpose of techsupport.");
          return null;
        }
        // createNewFile returns false without error when the file already exists, so an existing
        // file is reused.
        file.createNewFile();
        if(file.canWrite()) {
          // FileWriter opens in append mode, so each new wrapped console adds to the tech support
          // file.
          return new BufferedWriter( new FileWriter( file, true ) );                            
        } else {
          Logger.getLogger().warn( new StringBuilder().append("Unable to write to file ")
              .append(file.getAbsolutePath())
              .append(", file exists: ").append(file.exists()).toString());          
        }
      } catch( IOException e ) {
        // An IO failure is logged and null returned, so the caller falls back to the unwrapped
        // console.
        Logger.getLogger().error("Cannot create IOConsoleFactory writer", e);
      }
      return null;
    }
  } 
  
}
