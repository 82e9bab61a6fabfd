package com.ellelia.xtest.common.process;

import com.ellelia.xtest.common.encoding.EncodingUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * JavaProcess runner forces Java to always show process properties and is capable of parsing them.
 *
 */
public class JavaProcessRunner extends ProcessRunner {

  DynamicEncodingReader _stdOutReader = null;
  DynamicEncodingReader _stdErrReader = null;
  Map<String, String>   _properties    = new HashMap<String, String>();

  private static final String SUN_STDOUT_ENCODING_PROP_KEY = "sun.stdout.encoding";
  private static final String SUN_STDERR_ENCODING_PROP_KEY = "sun.stderr.encoding";
  private static final String STDOUT_ENCODING_PROP_KEY     = "stdout.encoding";
  private static final String STDERR_ENCODING_PROP_KEY     = "stderr.encoding";
  private static final String NATIVE_ENCODING_PROP_KEY     = "native.encoding";
  private static final String SUN_NATIVE_ENCODING_PROP_KEY = "sun.jnu.encoding";
  private static final String FILE_ENCODING_PROP_KEY       = "file.encoding";
  private static final String USER_PROP_KEY_PREFIX         = "user.";

  public JavaProcessRunner( String sJobId, String[] asCmdline ) {
    this( sJobId, asCmdline, false, true );
  }

  public JavaProcessRunner( String sJobId, String[] asCmdline, boolean passCommandArrayDirectly ) {
    this( sJobId, asCmdline, passCommandArrayDirectly, true );
  }

  /**
   * bStreamCollecting is passed straight to ProcessRunner; the shorter constructors default it to
   * true and passCommandArrayDirectly to false.
   */
  public JavaProcessRunner( String sJobId, String[] asCmdline, boolean passCommandArrayDirectly,
      boolean bStreamCollecting ) {
    super( sJobId, asCmdline, passCommandArrayDirectly, bStreamCollecting );
  }

  /**
   * Gets "native.encoding" process property.
   * @return encoding name <code>"native.encoding"</code>;  may be <code>null</code>
   */
  public String getProcessNativeEncodingProperty() {
    return _properties.get( NATIVE_ENCODING_PROP_KEY );
  }

  /**
   * Gets "file.encoding" process property.
   * @return encoding name <code>"file.encoding"</code>;  may be <code>null</code>
   */
  public String getProcessFileEncodingProperty() {
    return _properties.get( FILE_ENCODING_PROP_KEY );
  }

  /**
   * This option makes the child JVM print its system properties on stderr before any output, which
   * is how the stream encodings are found.
   */
  @Override
  protected String[] getExtraCmdLineOptions() {
    // add option to show properties
    return new String[] { "-XshowSettings:properties" };
  }

  @Override
  protected IReader getStdOutReader( String encoding ) {
    // for Java we need to split stdOut stream into lines "manually"
    // java process is forced with "-XshowSettings:properties" so we need to gather key-value pairs and encoding values
    // custom implementation that will switch encoding in mid-stream
    // _stdOutReader will wait with conversion until encoding is resolved from properties stream
    _stdOutReader = new DynamicEncodingReader( _theProcess.getInputStream(), encoding, true ); // readLine() awaits encoding
    return _stdOutReader;
  }

  @Override
  protected IReader getStdErrReader( String encoding ) {
    // Stderr decodes immediately with the default encoding, since the property listing itself
    // arrives on this stream.
    _stdErrReader = new DynamicEncodingReader( _theProcess.getErrorStream(), encoding, false );
    // add preprocessor that will remove properties from stderr when present (-XshowSettings:properties settings outputs to stderr)
    getStreamsProxy().getStreamMonitor( IProcessConsts.STDERR_ID ).setPreprocessor( new JavaShowPropertiesPreprocessor() );
    return _stdErrReader;
  }

  /**
   * Reads target process stream line by line and recreates String object (line) with encoding currently valid.
   * The encoding can change in mid-stream when encoding is set by a property visible in properties list.
   */
  protected static class DynamicEncodingReader implements ProcessRunner.IReader {

    final InputStream _stream;
    final ByteArrayOutputStream _buffer = new ByteArrayOutputStream();
    final LinkedList<byte[]> _waitingStrings = new LinkedList<byte[]>();
    String _encoding;
    boolean _waitForEncoding; // will wait until encoding is set
    int _prevByte = 0;
    boolean _endOfStream = false;

    DynamicEncodingReader( InputStream stream, String defaultEncoding, boolean waitForEncoding ) {
      _stream = stream;
      _encoding = defaultEncoding;
      _waitForEncoding = waitForEncoding;
    }

    @Override
    public String readLine() throws IOException {
      // Start of this call; the 10 second limit at end of stream counts from here.
      long startTime = System.currentTimeMillis();
      while (true) {
        // Queued lines are served first, and only once the encoding no longer has to be awaited.
        if (!_waitForEncoding && !_waitingStrings.isEmpty()) {
          // serve pending line
          final byte[] rawString = _waitingStrings.pollFirst();
          if (_encoding == null) {
            // A null encoding happens when none of the encoding properties was found; the native
            // encoding is used then.
            return new String( rawString, EncodingUtil.getNativeEncoding() );
          } else {
            return new String( rawString, _encoding );
          }
        }
        if (_endOfStream) {
          // disable awaiting for encoding in case properties are missing in target process
          if (_waitForEncoding && !_waitingStrings.isEmpty()) {
            try { // give some time for properties
              Thread.sleep( 100 );
              long currTime = System.currentTimeMillis();
              if (currTime - startTime > 10000) { // wait at most 10 seconds
                Logger.getLogger().error( "Java output encoding never set" );
                _waitForEncoding = false; // none was set - release pending lines
              }
              // now read pending line
              continue;
            } catch (InterruptedException exc) {
              // On interrupt the loop stops waiting and returns null, leaving any queued lines
              // unserved.
              Logger.getLogger().error( exc );
            }
          }
          // Returned only once the stream has ended and nothing can be served; callers take null
          // as end of input.
          return null;
        }

        int b = _stream.read();
        boolean processLine = false;
        if (b == -1) {
          _endOfStream = true;
          // A last line without a terminator is kept; an empty remainder at end of stream yields
          // no extra line.
          if (_buffer.size() > 0) {
            processLine = true;
          }
        } else if (b == '\r') {
          // "\r", "\n" and "\r\n" each end one line; the '\n' after a '\r' is skipped, so "a\r\nb"
          // gives two lines, not three.
          processLine = true; // will handle '\r' or "\r\n"
        } else if (b == '\n') {
          if (_prevByte != '\r') {
            processLine = true;
          } else {
            // prev was "\r\n" seq already handled
          }
        } else {
          _buffer.write( b );
        }
        _prevByte = b;

        // line read - store raw bytes until it can be decoded
        if (processLine) {
          // An empty line is queued as zero bytes, which decodes to an empty string.
          _waitingStrings.add( _buffer.toByteArray() );
          _buffer.reset();
        }
      }
    }

    @Override
    public void close() {
      // Do not close base InputStream that is owned by process
    }

    /**
     * Also releases stdout lines that were waiting; a null encoding means the native encoding.
     */
    void setEncoding( String encoding ) {
      _encoding = encoding;
      _waitForEncoding = false;
    }
  }

  /**
   * This prestreamprocessor removes the properties list and values from output
   * until first non-indented line is found.
   */
  private class JavaShowPropertiesPreprocessor implements IParasoftStreamPreprocessor {
    boolean _propertiesAlreadyParsed = false;
    boolean _inProperties = false;
    boolean _isEncodingReconfigured = false; // to avoid doing same thing two times
    String _lastKey = null; // used for keys with multiline values

    private static final String PROP_SETTINGS = "Property settings:";
    private static final String INDENT = "    ";

    @Override
    public String[] preprocess( String streamLine ) {
      if (_propertiesAlreadyParsed) {
        return new String[] { streamLine };
      }

      // Property settings:  -> _inProperties = true
      //    key = value  -> put property to dictionary
      //        value  -> append value to list and do not propagate up
      // <empty line>  -> _inProperties = false
      if (!_inProperties) {
        debug( streamLine );
        if (!(PROP_SETTINGS.equals( streamLine ))) {
          return new String[] { streamLine }; // propagate all lines until "Property settings:" found
        } else {
          _inProperties = true;
        }
      } else if (streamLine.startsWith( INDENT )) { // found property
        debug( streamLine );

        // Eight spaces of indent mark a continuation of the previous value, joined with ';', for
        // example "a" then "b" gives "a;b".
        if (streamLine.startsWith( INDENT, INDENT.length() )) { // another line for multi-line entry
          if (null != _lastKey) { // append the value
            _properties.put( _lastKey, _properties.get( _lastKey ) + ";" + streamLine.trim() );
          }
        } else { // new entry
          int equalPos = streamLine.indexOf( '=' );
          // A line starting with '=' or with no '=' is dropped without being recorded.
          if (equalPos > 0) {
            // valid line
            String key = streamLine.substring( 0, equalPos ).trim();
            String value = streamLine.substring( equalPos + 1 ).trim();
            _properties.put( key, value );
            _lastKey = key;

            // we need to reconfigure encoding only if
            //   - property line matches "user." pattern
            //   - it wasn't already reconfigured
            if (!_isEncodingReconfigured && key.startsWith( USER_PROP_KEY_PREFIX )) {
              reconfigureEncodings();
              _isEncodingReconfigured = true;
            }
          }
        }
      } else { // end of properties encountered (should be empty line)
        // Any line without indent ends the listing; if the listing had no user.* keys, the
        // encodings are applied here.
        _propertiesAlreadyParsed = true;
        _inProperties = false;
        if (!_isEncodingReconfigured) {
          reconfigureEncodings();
          _isEncodingReconfigured = true;
        }
        if (!streamLine.isEmpty()) {
          Logger.getLogger().warn( "Expected empty line after properties list" );
          // A non-empty line is real program output and is passed on rather than lost.
          return new String[] { streamLine }; // propagate first line of real output
        }
      }
      // Returning null drops the line, so the header and property lines never reach the consumers.
      return null; // do not propagate any lines until after properties portion
    }

    @Override
    public String[] endOfStream() {
      return null;
    }

    /**
     * Stdout priority: stdout.encoding, sun.stdout.encoding, native.encoding, sun.jnu.encoding,
     * file.encoding; the result may be null.
     */
    private void reconfigureEncodings() {
      // Fix encoding on a fly
      String stdOutEncoding = _properties.get( STDOUT_ENCODING_PROP_KEY );
      if (null == stdOutEncoding) {
        stdOutEncoding = _properties.get( SUN_STDOUT_ENCODING_PROP_KEY );
      }
      if (null == stdOutEncoding) {
        stdOutEncoding = _properties.get( NATIVE_ENCODING_PROP_KEY );
      }
      if (null == stdOutEncoding) {
        stdOutEncoding = _properties.get( SUN_NATIVE_ENCODING_PROP_KEY );
      }
      if (null == stdOutEncoding) {
        stdOutEncoding = _properties.get( FILE_ENCODING_PROP_KEY );
      }
      if (null != _stdOutReader) {
        _stdOutReader.setEncoding( stdOutEncoding );
        Logger.getLogger().debug( "Encoding for stdout set to: " + stdOutEncoding );
      }

      // apply same encoding if no specific defined
      String stdErrEncoding = _properties.get( STDERR_ENCODING_PROP_KEY );
      if (null == stdErrEncoding) {
        stdErrEncoding = _properties.get( SUN_STDERR_ENCODING_PROP_KEY );
      }
      if (null == stdErrEncoding) {
        // Stderr falls back to whatever stdout resolved to, which can be null.
        stdErrEncoding = stdOutEncoding;
      }
      if (null != _stdErrReader) {
        _stdErrReader.setEncoding( stdErrEncoding );
        Logger.getLogger().debug( "Encoding for stderr set to: " + stdErrEncoding );
      }
    }

    private void debug( String message ) {
      // Per-line logging happens only when the system property parasoft.xtest.debug is true.
      if (Boolean.getBoolean( "parasoft.xtest.debug" )) {
        Logger.getLogger().debug( message );
      }
    }
  }
}
