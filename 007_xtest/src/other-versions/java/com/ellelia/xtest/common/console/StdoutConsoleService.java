/*
 * Creates consoles that print to a shared standard-output stream. Each message is prefixed with
 * the console name at the start of each line. Each console tracks whether its last output ended a
 * line, so text written in pieces gets a single prefix.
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
 * Factory for stdout consoles.
 * Provide default output consoles.
 * 
 */
public final class StdoutConsoleService extends AbstractConsoleService {

  // This is a unique identifier which will be used by this console service
  public static final String STDOUT_CONSOLE_ID="StdoutConsoleService";
  
  /**
   * Default constructor.
   * @param context 
   */
  StdoutConsoleService( IParasoftServiceContext context ) {
    super(context);
  }

  /**
   * Simple stdio console.
   */
  public static class StdoutConsole extends AbstractConsole {
    
    private final String _sName;
    private final boolean _bNoname;
    /**
     * It starts as true, so the first text this console writes gets the prefix.
     */
    private boolean _bLineEnded = true;

    /**
     * Default console constructor.
     * @param sName Console name. Not null.
     */
    public StdoutConsole( String sName ) {
      this( sName, new RawServiceContext() );
    }

    /**
     * Default console constructor.
     * @param sName Console name. Not null.
     * @param context
     */
    public StdoutConsole( String sName, IParasoftServiceContext context ) {
      super(context);
      _sName = sName;
      // A null or blank name turns off the "[name] " prefix.
      _bNoname = sName == null || sName.trim().length() <= 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeRaw( String sMessage ) {
      if ( sMessage == null ) {
        return;
      }
      sMessage = removeUnbreakableSpaces( sMessage );
      // Each element from toLines is printed with println, so text that goes through this branch
      // always leaves the line ended. A line continues an unfinished one only when _bLineEnded is
      // false, and then it is printed without a prefix.
      if ( sMessage.contains( "\n" ) ) {
        String[] asLinesOfMessage = UString.toLines( sMessage );
        for ( String element : asLinesOfMessage ) {
          if ( _bLineEnded ) {
            _OUT.println( formatMessage( element ) ); 
          } else {
            _OUT.println( element );
            _bLineEnded = true;
          }
        }
      } else {
        // Example: a console named "run" is given "abc" and then "def". The output is "[run]
        // abcdef", with no line break yet.
        if ( _bLineEnded ) {
          _OUT.print( formatMessage( sMessage ) );
          _bLineEnded = false;
        } else {
          _OUT.print( sMessage );
        }
      }
    }

    private static String removeUnbreakableSpaces( String sMessage  ) {
      return sMessage.replace( "\u00A0", " " );
    }

    private String formatMessage( String sMessage ) {
      return _bNoname ? sMessage : MessageFormat.format( "[{0}] {1}", _sName, sMessage );
    }

    public void done() {
      // optional method
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
      // unsupported
    }

    /**
     * This call throws unless the testing flag is set, and restoreOutStream goes through the same
     * check.
     */
    public static void setOutStream( PrintStream stream ) {
      if ( !UTesting.get() ) {
        throw new IllegalStateException( "Method for testing purposes only" );
      }
      _OUT = stream;
    }

    public static void restoreOutStream() {
      setOutStream( System.out );
    }

    /**
     * The stream is static and so shared by every StdoutConsole, while each console has its own
     * _bLineEnded.
     */
    private static PrintStream _OUT = System.out;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IConsole createConsole( String sName, IParasoftServiceContext context ) {
    return new StdoutConsole( sName, context );
  }
 
}
