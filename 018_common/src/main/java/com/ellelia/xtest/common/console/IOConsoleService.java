/*
 * Sends console output to a file: the service holds one appending writer in the platform's native
 * encoding, and each console it creates writes through that shared writer. getServiceAndSetOutput
 * looks up the service registered under IO_CONSOLE_ID, and when the requested file differs from
 * the current one it disposes all consoles before reopening the writer on the new file.
 * notifyShutDown disposes the consoles, closes the writer and forgets the file. Consoles skip
 * writes once done or when they were given no writer.
 */
package com.ellelia.xtest.common.console;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.console.IConsoleService;
import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Console service that prints messages to a file
 */
public final class IOConsoleService extends AbstractConsoleService
{
  private File _output = null;
  private Writer _writer = null;

  public static final String IO_CONSOLE_ID = "IOConsoleService"; //$NON-NLS-1$

  IOConsoleService( IParasoftServiceContext context )
  {
    super( context );
  }

  /**
   * Closes any previous writer before opening the new one; the file is opened in append mode, so
   * text already in it is kept. An IOException is only logged.
   */
  private void setOutput( File output )
  {

    try {
      if( _writer != null ) {
        IOUtils.close( _writer );
      }

      _output = output;
      _writer = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( _output, true ),
        EncodingUtil.getNativeEncoding() ) );
    } catch( IOException ioe ) {
      Logger.getLogger().error( "Cannot create IOConsoleFactory writer", ioe ); //$NON-NLS-1$
    }

  }

  /**
   * Synchronized on the class so concurrent callers go through the file check one at a time.
   * Returns null for a null file or when the registered service is not an IOConsoleService.
   */
  public static synchronized IOConsoleService getServiceAndSetOutput( IParasoftServiceContext context,
    File outputFile )
  {
    if( outputFile == null ) {
      return null;
    }

    IConsoleService service = ConsoleServiceUtil.getConsoleServiceById( context, IO_CONSOLE_ID );
    if( !(service instanceof IOConsoleService) ) {
      return null;
    }

    IOConsoleService ioConsoleService = (IOConsoleService)service;

    // On the first call _output is null, so any file opens a writer; a second call with the same
    // file returns the service unchanged.
    if( !UObject.equals( ioConsoleService._output, outputFile ) ) {
      // re-create console service, if output file changed
      ioConsoleService.disposeAll();
      ioConsoleService.setOutput( outputFile );
    }
    return ioConsoleService;
  }

  public static void notifyShutDown( IParasoftServiceContext context )
  {
    IConsoleService service = ConsoleServiceUtil.getConsoleServiceById( context, IO_CONSOLE_ID );
    if( service instanceof IOConsoleService ) {
      IOConsoleService ioConsoleService = (IOConsoleService)service;
      ioConsoleService.disposeAll();
      // Clearing _output means a later getServiceAndSetOutput opens a new writer even for the same
      // file.
      IOUtils.close( ioConsoleService._writer );
      ioConsoleService._output = null;
      ioConsoleService._writer = null;
    }
  }

  /**
   * Write messages to IO.
   */
  public static class IOConsole extends AbstractConsole
  {

    /**
     * Either the writer shared by every console of the service, which the service closes when its
     * output changes or it shuts down, or one the console owns, which done closes.
     */
    private final Writer _consoleWriter;
    private final String _sName;
    private boolean _bClosed = false;
    /**
     * Defaults to true, but createConsole sets it false, so done on a service-made console flushes
     * without closing the shared writer.
     */
    private boolean _bOwnsWriter = true;

    IOConsole( Writer writer, String sName, IParasoftServiceContext context )
    {
      super( context );
      _sName = sName;
      _consoleWriter = writer;
      if( null == _consoleWriter ) {
        // A null writer is logged rather than thrown; isReady then stays false and every write and
        // flush is skipped.
        Logger.getLogger().error( "Error while creating IOConsole named \"" + _sName + "\"" + ", " + "NULL console writer" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
      }
    }

    @Override
    protected void writeRaw( final String sMessage )
    {
      if( !isReady() ) {
        return;
      }
      try {
        _consoleWriter.write( sMessage );
        // Flushing after each message keeps the file current even if done is never called.
        _consoleWriter.flush();
      } catch( IOException e ) {
        Logger.getLogger().error( e );
      }
    }

    @Override
    public void clear()
    {
      // Clear only flushes; nothing already written to the file is removed.
      flush();
    }


    @Override
    public void done()
    {
      flush();
      if( _bOwnsWriter ) {
        UIO.close( _consoleWriter );
      }
      // From here on writeRaw and flush return early.
      _bClosed = true;
    }

    private synchronized void flush()
    {
      if( !isReady() ) {
        return;
      }

      try {
        _consoleWriter.flush();
      } catch( IOException e ) {
        Logger.getLogger().error( e );
      }
    }

    private boolean isReady()
    {
      if( null != _consoleWriter && !_bClosed ) {
        return true;
      }
      return false;
    }

    @Override
    public String toString()
    {
      return "IOConsole " + '"' + _sName + '"'; //$NON-NLS-1$
    }
  }

  @Override
  protected synchronized IConsole createConsole( String sName, IParasoftServiceContext context )
  {
    // Each console keeps the writer current at creation in a final field, so consoles made before
    // an output change still hold the old writer.
    IOConsole console = new IOConsole( _writer, sName, context );
    console._bOwnsWriter = false;
    return console;
  }
}
