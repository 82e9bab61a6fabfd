/*
 * Prints console text to standard output, prefixing each new line with the console name in
 * brackets unless the name is null or blank. Each console tracks whether its last output ended a
 * line, so fragments written without a newline continue that line instead of getting a second
 * prefix. The shared output stream can be swapped only while testing.
 */
package com.ellelia.xtest.common.console;

import com.ellelia.xtest.common.UTesting;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.services.RawServiceContext;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.PrintStream;
import java.text.MessageFormat;

/**
 * Console service that prints messages to the standard output <code>System.out</code>.
 */
public final class StdoutConsoleService extends AbstractConsoleService
{
  public static final String STDOUT_CONSOLE_ID = "StdoutConsoleService"; //$NON-NLS-1$

  StdoutConsoleService( IParasoftServiceContext context )
  {
    super( context );
  }

  @Override
  protected IConsole createConsole( String sName, IParasoftServiceContext context )
  {
    return new StdoutConsole( sName, context );
  }

  /**
   * Wrapper console which prints information to the standard output <code>System.out</code>.
   */
  public static class StdoutConsole extends AbstractConsole
  {

    private final String _sName;
    private final boolean _bNoname;
    /**
     * True when the next text starts a new line and so needs the name prefix.
     */
    private boolean _bLineEnded = true;

    public StdoutConsole( String sName )
    {
      // Uses a new RawServiceContext when no context is given.
      this( sName, new RawServiceContext() );
    }

    public StdoutConsole( String sName, IParasoftServiceContext context )
    {
      super( context );
      _sName = sName;
      _bNoname = sName == null || sName.trim().length() <= 0;
    }

    @Override
    protected void writeRaw( final String sMessage )
    {
      if( null == sMessage ) {
        return;
      }

      String sMessageNoSpaces = removeUnbreakableSpaces( sMessage );
      // Example with name "A": writing "x" prints "[A] x" and clears the flag; a later "y\nz"
      // prints "y" to finish that line, then "[A] z" on its own line. Multi-line text always ends
      // with a newline and leaves the flag set.
      if( sMessageNoSpaces.contains( "\n" ) ) //$NON-NLS-1$
      {
        for( String line : UString.toLines( sMessageNoSpaces ) ) {
          if( _bLineEnded ) {
            println( formatMessage( line ) );
          } else {
            println( line );
            _bLineEnded = true;
          }
        }
      } else {
        if( _bLineEnded ) {
          print( formatMessage( sMessageNoSpaces ) );
          _bLineEnded = false;
        } else {
          print( sMessageNoSpaces );
        }
      }
    }

    protected void println( String mesage )
    {
      _OUT.println( mesage );
    }

    protected void print( String message )
    {
      _OUT.print( message );
    }

    private static String removeUnbreakableSpaces( String sMessage )
    {
      return sMessage.replace( "\u00A0", " " );
    }

    private String formatMessage( String sMessage )
    {
      return _bNoname ? sMessage : MessageFormat.format( "[{0}] {1}", _sName, sMessage ); //$NON-NLS-1$ 
    }

    @Override
    public void done()
    {}

    @Override
    public void clear()
    {}

    public static void setOutStream( PrintStream stream )
    {
      // Throws IllegalStateException unless UTesting reports a testing run; the stream is static,
      // so the change affects every StdoutConsole.
      if( !UTesting.get() ) {
        throw new IllegalStateException( "Method for testing purposes only" ); //$NON-NLS-1$
      }
      _OUT = stream;
    }

    public static void restoreOutStream()
    {
      setOutStream( System.out );
    }

    private static PrintStream _OUT = System.out;
  }

}
