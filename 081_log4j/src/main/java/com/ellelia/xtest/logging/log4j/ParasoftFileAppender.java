package com.ellelia.xtest.logging.log4j;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.apache.log4j.Layout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.helpers.LogLog;

/**
 * File appender which can optionally encode its output using an {@link IEncodeProvider}.
 *
 */
public class ParasoftFileAppender extends WriterAppender
{
  /**
   * Encoding is off by default and only takes effect once a provider is also set;
   * setEncodeProvider turns it on even when passed null.
   */
  private boolean _bEncodeFile = false;
  private boolean _bAppend = true;
  private IEncodeProvider _encodeProvider = null;
  private String _sFileName = null;
  private static final String DEFAULT_LOG_FILE_PREFIX = "parasoft";
  private static final String DEFAULT_LOG_FILE_SUFFIX = ".log";

  /**
   * Default constructor
   */
  public ParasoftFileAppender()
  {
    super();
  }

  /**
   * Constructor using layout for file
   * @param fileLayout layout for this appender.
   */
  public ParasoftFileAppender( Layout fileLayout )
  {
    super();
    // Assigns the inherited layout field directly, because this appender requires a layout.
    layout = fileLayout;
  }

  /**
   * Constructor using layout and provider for file. Output stream will be encoded if
   * encodeProvider is not null.
   * @param layout layout for this appender.
   * @param encodeProvider provider created output stream which can be compressed or encrypted
   * using own method
   */
  public ParasoftFileAppender( Layout layout, IEncodeProvider encodeProvider )
  {
    this( layout );
    _encodeProvider = encodeProvider;
    // A null provider leaves encoding off, so this constructor then writes a plain file.
    if ( _encodeProvider != null ) {
      setEncodeFile( true );
    }
  }

  /**
   * Constructor using layout, file name and provider for file. Output stream will be encoded if
   * encodeProvider is not null.
   * @param layout layout for this appender.
   * @param sFileName the name of output file
   * @param encodeProvider provider created output stream which can be compressed or encrypted
   * using own method
   */
  public ParasoftFileAppender( Layout layout, String sFileName, IEncodeProvider encodeProvider )
  {
    this( layout, encodeProvider );
    _sFileName = sFileName;
  }

  /**
   * Constructor using layout and file name. Output stream is not encoded.
   * @param layout layout for this appender.
   * @param sFileName the name of output file
   */
  public ParasoftFileAppender( Layout layout, String sFileName )
  {
    this( layout, sFileName, null );
  }

  /**
   * Sets if output stream should be encoded.
   * @param bEncodeFile <code>true</code> encode file, <code>false</code> for non encoded.
   */
  public void setEncodeFile( boolean bEncodeFile )
  {
    _bEncodeFile = bEncodeFile;
  }

  /**
   * Checks whether stream will be encoded.
   * @return <code>true</code> if output stream is encoded otherwise <code>false</code>.
   */
  public boolean getIsFileEncode()
  {
    return _bEncodeFile;
  }

  
  /**
   * Sets if log entries should be added to end of file
   * @param bAppend <code>true</code> setting causes to add entries to end of file
   */
  public void setAppend( boolean bAppend )
  {
    _bAppend = bAppend;
  }
  
  /**
   * @return <code>true</code> if log entries will be added to end of file
   */
  public boolean getAppend()
  {
    return _bAppend;
  }

  /**
   * Sets the name of file used for logging output
   * @param sFileName the name of output file
   */
  public void setFileName( String sFileName )
  {
    _sFileName = sFileName;
  }

  /**
   * @return name of output file
   */
  public String getFileName()
  {
    // Returns an empty string rather than null, so callers can concatenate or open it without a
    // null check.
    return _sFileName == null ? "" : _sFileName;
  }

  /**
   * Sets the encode provider for this appender, also causes setEncodeFile(true) call.
   * @param encodeProvider provider created output stream which can be compressed or encrypted
   * using own method
   */
  public void setEncodeProvider( IEncodeProvider encodeProvider )
  {
    _encodeProvider = encodeProvider;
    _bEncodeFile = true;
  }

  /*
   * @see org.apache.log4j.WriterAppender#requiresLayout()
   */
  public boolean requiresLayout()
  {
    return true;
  }

  /**
   * Creates output stream when all parameters are properly set 
   */
  public void activateOptions()
  {
    // With no file name set, output goes to a new temporary file named with the "parasoft" prefix
    // and ".log" suffix; if creating it fails, the name stays null and opening the stream below
    // fails as well.
    if ( _sFileName == null ) {
      try {
        File temporaryFile = File.createTempFile( DEFAULT_LOG_FILE_PREFIX, DEFAULT_LOG_FILE_SUFFIX );
        setFileName( temporaryFile.getAbsolutePath() );
      } catch ( IOException ioe ) {
        LogLog.error( "Temporary log file couldn't be created.", ioe );
      }
    }
    setOutputWriter();
  }

  /**
   * Opens the output stream and installs a writer over it; errors are reported through LogLog
   * instead of being thrown to the caller.
   */
  private void setOutputWriter()
  {
    OutputStream outputStream = null;
    boolean bInitialized = false;
    try {
      // If encoding is requested but no provider is set, or the provider returns null, a plain
      // FileOutputStream is opened instead of writing nothing.
      if ( _bEncodeFile ) {
        if ( _encodeProvider != null )
          outputStream = _encodeProvider.createOutputStream( getFileName(), getAppend() );
        else
          LogLog.error( "Encode option requested but provider not installed." );
      }
      if ( outputStream == null )
        outputStream = new FileOutputStream( getFileName(), getAppend() );

      Writer writer = createWriter( outputStream );
      setWriter( writer );
      // Set only after setWriter succeeds, so the finally block below closes the stream only when
      // installing the writer failed.
      bInitialized = true;

      LogLog.debug( "ParasoftFileAppender ["
                    + getName()
                    + "] initialized successful. Log will be writen in: "
                    + getFileName() );
    } catch ( IOException ioe ) {
      LogLog.error( "Appender couldn't be initialized.", ioe );
    } finally {
      try {
        // the installed writer still uses the stream, so close it only on failure
        if ( !bInitialized && outputStream != null )
          outputStream.close();
      } catch ( IOException ioe1 ) {/* ignore */
      }
    }
  }
}
