package com.ellelia.xtest.common.console;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.console.IConsoleService;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Console factory that create console for IO streams.
 * 
 */
public final class IOConsoleService extends AbstractConsoleService {

  private File _output = null;
  private Writer _writer = null;
  
  // This is a unique identifier which will be used by this console service
  public static final String IO_CONSOLE_ID="IOConsoleService";

  /**
   * Default constructor.
   * @param context 
   */
  IOConsoleService( IParasoftServiceContext context ) {
    super(context);
  }

  private void setOutput( File output ) {
    try {
      // The previous writer is closed before being replaced, since consoles made later use only
      // the new one.
      if ( _writer != null ) {
        IOUtils.close( _writer );
      }

      _output = output;
      // Append mode keeps earlier content when the same file is set again.
      _writer = new BufferedWriter( new FileWriter( _output, true ) );
    }
    catch ( IOException ioex ) {
      // On failure _output has already changed but _writer may still be the closed old writer, so
      // new consoles can get a closed writer.
      Logger.getLogger().error( "Cannot create IOConsoleFactory writer", ioex );
    }
  }

  /**
   * Gets the IO console service and directs its output to the given file.
   * @param context 
   */
  public static synchronized IOConsoleService getServiceAndSetOutput( IParasoftServiceContext context, File outputFile ) {
    // this console should not be running if outpuFile was not set before
    if (outputFile == null ) return null;
    
    IConsoleService service = ConsoleServiceUtil.getConsoleServiceById( context, IO_CONSOLE_ID );
    
    // return if service was not found
    if ( !(service instanceof IOConsoleService) ) return null;
    
    IOConsoleService ioConsoleService = (IOConsoleService) service;
    // reset consoleService if a different outputFile is being used
    if ( !UObject.equals( ioConsoleService._output, outputFile ) ) {
      // Disposal must come first: existing consoles hold the old writer and would otherwise write
      // to a stream that setOutput is about to close.
      ioConsoleService.disposeAll();
      ioConsoleService.setOutput( outputFile );
    }
    
    return ioConsoleService;
  }
  
  /**
   * Remove reference to writer and output file after having disposed consoles, this should be called when server is shutting down
   * @param context 
   */
  public static void notifyShutDown( IParasoftServiceContext context ) {
    IConsoleService service = ConsoleServiceUtil.getConsoleServiceById( context, IO_CONSOLE_ID );
    
    if ( service instanceof IOConsoleService ) {
      IOConsoleService ioConsoleService = (IOConsoleService) service;
      
      // dispose of consoles
      ioConsoleService.disposeAll();
      
      // close writer
      IOUtils.close( ioConsoleService._writer );
      
      // reset writer and output file
      ioConsoleService._output = null;
      ioConsoleService._writer = null;
    }
  }

  public static class IOConsole extends AbstractConsole {

    private final Writer _consoleWriter;
    private final String _sName;
    private boolean _bClosed = false;
    // False for the consoles of the service, whose shared writer the service closes itself.
    private boolean _bOwnsWriter = true;

    /**
     * Default console constructor.
     * @param writer Writer used for the console.
     * @param sName Console name. Not null.
     * @param context 
     */
    IOConsole( Writer writer, String sName, IParasoftServiceContext context ) {
      super(context);
      _sName = sName;
      _consoleWriter = writer;

      // A null writer is only logged; isReady then turns every write and flush into a no-op rather
      // than throwing.
      if ( _consoleWriter == null ) {
        Logger.getLogger().error( new StringBuilder().append( "Error while creating IOConsole " )
                                                     .append( "named \"" )
                                                     .append( _sName )
                                                     .append( "\"" )
                                                     .append( ", NULL console writer" )
                                                     .toString() );
      }
    }

    @Override
    protected void writeRaw( String sMessage ) {
      if ( !isReady() ) {
        return;
      }

      try {
        _consoleWriter.write( sMessage );
        // Flushing after each write keeps the file current even if the process stops without
        // done().
        _consoleWriter.flush();
      }
      catch ( IOException ioex ) {
        Logger.getLogger().error( ioex );
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
      flush();
    }

    public void done() {
      flush();
      // The writer shared by the consoles of the service stays open for the others; the service
      // closes it when its output changes or it shuts down.
      if ( _bOwnsWriter ) {
        UIO.close( _consoleWriter );
      }
      _bClosed = true;
    }

    private synchronized void flush() {
      if ( !isReady() ) {
        return;
      }

      try {
        _consoleWriter.flush();
      }
      catch ( IOException ioex ) {
        Logger.getLogger().error( ioex );
      }
    }

    private boolean isReady() {
      if ( _consoleWriter != null && !_bClosed ) {
        return true;
      }
      else {
        return false;
      }
    }

    @Override
    public String toString () {
      return new StringBuilder().append( "IOConsole " )
                                .append( "\"" )
                                .append( _sName )
                                .append( "\"" ).toString();
    }
  }

  @Override
  protected synchronized IConsole createConsole( String sName, IParasoftServiceContext context ) {
    // Every console of this service shares the one current writer.
    IOConsole console = new IOConsole( _writer, sName, context );
    console._bOwnsWriter = false;
    return console;
  }
}
