package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.UURL;
import com.ellelia.xtest.common.httpclient.SHttpClient;
import com.ellelia.xtest.common.text.UString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;

/**
 * Properties which preserves the format of the original file when serialized.
 */
public class FormattedProperties extends Properties {

  private static final long serialVersionUID = 0x2L;
  
  //============================================================
  //region CLASS STRUCTURE: Static Members
  //============================================================
  private static final byte[] NO_BYTES = new byte[0];
  //endregion: Static Members
  
  //============================================================
  //region CLASS STRUCTURE: Instance Fields
  //============================================================
  /** Destination URL for properties file, or <code>null</code> if properties will be serialized to memory. */
  private final URL _url;
  
  /** <code>true</code> if the properties should be serialized to disk by invoking <code>save()</code>. */
  private boolean _bDirty = false;
  
  /**
   * Null means not yet fetched; getRawBytes loads it lazily from the URL. Every mutation rewrites
   * this buffer and reloads the map, so the bytes stay the single source of truth.
   */
  private byte[] _abRawBytes = null;
  //endregion: Instance Fields

  /**
   * Creates an empty, specially formatted properties file.  The properties are not persisted to disk.
   */
  public FormattedProperties() {
     // Empty buffer, so nothing is fetched from a URL.
     this(NO_BYTES);
  }
  
  /**
   * Creates a specially formatted properties object from the previously defined raw format content.
   * The properties are not persisted to disk.
   * @param abRawBytes  previous preferences file contents.
   */
  public FormattedProperties( byte[] abRawBytes ) {
    if( abRawBytes != null ) {
      _abRawBytes = abRawBytes;
    }
    else {
      Logger.getLogger().errorTrace( "No runtime formatted content content received." );
      _abRawBytes = NO_BYTES;
    }
    _url = null;
    loadSafe();
  }
  
  /**
   * Creates a specially formatted properties object as a copy of the given one,
   * sharing its raw content and URL.
   * @param base  properties to copy.
   */
  public FormattedProperties( FormattedProperties base ) {
    // The array is shared, not copied; both objects point at the same bytes until one is given new
    // ones.
    _abRawBytes = base._abRawBytes;
    _url = base._url;
    loadSafe();
  }

  /**
   * Creates a specially formatted properties  which will be serialized to the given destination URL.
   * @param url  destination for persistent properties.
   */
  public FormattedProperties( URL url ) {
    // Content is not loaded here; the map stays empty until load or getRawBytes fetches from the
    // URL.
    _url = url;
  }
  
  /**
   * Creates a specially formatted properties  which will be serialized to the given destination URL.
   * @param url  destination for persistent properties.
   */
  public FormattedProperties( URL url, byte[] abRawBytes ) {
    _abRawBytes = abRawBytes;
    _url = url;
    loadSafe();
    // Marked dirty so the given bytes are written to the URL on the next save.
    _bDirty = true;
  }
  
  public URL getURL() {
    return _url;
  }
  
  public boolean isDirty() {
    return _bDirty;
  }
  
  public synchronized void setRawBytes( byte[] abRawBytes ) throws IOException {
    _bDirty = true;
    _abRawBytes = abRawBytes;
    // Clears the map directly through the superclass; the overridden clear would recurse back into
    // setRawBytes.
    super.clear();
    load();
  }
  
  private void setRawLinesSafe( List<String> lines ) {
    if( _abRawBytes == null ) {
      Logger.getLogger().errorTrace( "Formatted properties content could not be read; change not applied." );
      return;
    }
    String[] asLines = UString.toStringArray( lines );
    String sNewContent = UString.toSingleString( asLines );
    setRawTextSafe( sNewContent );
  }
  
  private void setRawTextSafe( String sRawText ) {
    try {
      setRawBytes( sRawText.getBytes( "UTF-8" ) );
    }
    catch( IOException ioe ) {
      Logger.getLogger().error( ioe );
    }
  }
  
  public List<String> getRawLines() {
    String sRawText = getRawText();
    String[] asLines = UString.toLines( sRawText );
    List<String> lines = new ArrayList<String>();
    lines.addAll( Arrays.asList( asLines ) );
    // toLines drops a trailing empty line; adding it back keeps the final line break when the
    // lines are joined again.
    if( endsWithEmptyLine( sRawText ) ) {
      lines.add( "" );
    }
    return lines;
  }
  
  public String getRawText() {
    try {
      return new String( getRawBytes(), "UTF-8" );
    }
    catch( UnsupportedEncodingException uee ) {
      Logger.getLogger().error( uee );
      // ignore it
    }
    catch( IOException ioe ) {
      Logger.getLogger().error( ioe );
      // ignore it
    }
    // Read failures are logged and seen as empty content; edits made while the content is unread
    // are not applied.
    return "";
  }

  public synchronized byte[] getRawBytes() throws IOException  {
    if( _abRawBytes == null ) {
      // A local file is read directly; any other URL is fetched over HTTP.
      _abRawBytes = doLoadExternalBytes();
    }
    if( _abRawBytes == null ) {
      _abRawBytes = NO_BYTES;
    }
    return _abRawBytes;
  }
  
  protected byte[] doLoadExternalBytes() throws IOException {
    if( _url == null ) {
      return NO_BYTES;
    }
    
    InputStream in = null;
    try {
      File localFile = UURL.getLocalFile( _url );
      if( localFile != null && localFile.isFile() ) {
        in = new FileInputStream( localFile );
      }
      else {
        in = SHttpClient.openStream( _url );
      }
      // Read errors propagate to the caller; the stream is closed either way.
      return UIO.toByteArray( in );
    }
    finally {
      UIO.close( in );
    }
  }
  
  //============================================================
  //region CLASS STRUCTURE: Properties overrides
  //============================================================
  @Override
  public synchronized void clear() {
    try {
      setRawBytes( NO_BYTES );
    }
    catch( IOException e ) {
      // nothing to do
      Logger.getLogger().error( e );
    }
  }

  @Override
  public synchronized String remove( Object sKey ) {
    // A null value removes every line for the key; the return is the old value or null.
    return setProperty( (String)sKey, null );
  }

  @Override
  public synchronized String setProperty( String sKey, String sValue ) {
    String sPreviousValue = getProperty( sKey );
    if( sPreviousValue == null ) {
      // A new key goes through appendProperty and lands at the end of the file.
      return appendProperty( sKey, sValue );
    }
    
    // Find the line we need to modify
    String sUpdatedLine = (sValue != null) ? getRawLine( sKey, sValue ) : null;
    List<String> rawLines = getRawLines();
    ListIterator<String> iterator = rawLines.listIterator();
    // Every line holding the key is changed, not just the first, so duplicates end up with the
    // same value.
    while( iterator.hasNext() ) {
      String sLine = iterator.next();
      if( !isKey( sLine, sKey ) ) {
        continue;
      }
      if( sUpdatedLine != null ) {
        iterator.set( sUpdatedLine );
      }
      else {
        iterator.remove();
      }
    }
    // Writing the lines back reloads the map and marks the object dirty.
    setRawLinesSafe( rawLines );
    return sPreviousValue;
  }
  //endregion: Properties overrides
  
  //============================================================
  //region CLASS STRUCTURE: Instance Methods
  //============================================================
  public synchronized String appendProperty( String sKey, String sValue ) {
    String sPreviousValue = getProperty( sKey );
    List<String> lines = getRawLines();
    // Existing lines for the key are dropped, so the new line moves to the end instead of staying
    // in place.
    if( sPreviousValue != null ) {
      for( Iterator<String> linesIterator = lines.iterator(); linesIterator.hasNext(); ) {
        String sLine = linesIterator.next();
        if( !isKey( sLine, sKey ) ) {
          continue;
        }
        linesIterator.remove();
      }
    }
    if( sValue != null ) {
      lines.add( getRawLine( sKey, sValue ) );
    }
    setRawLinesSafe( lines );
    return sPreviousValue;
  }
  
  public void setLine( int index, String sLine ) {
    List<String> lines = getRawLines();
    // An index out of range appends the line; a null line with such an index changes nothing but
    // still rewrites and dirties the content.
    if( index >= 0 && index < lines.size() ) {
      if( sLine != null ) {
        lines.set( index, sLine );
      }
      else {
        lines.remove( index );
      }
    }
    else {
      if( sLine != null ) {
        lines.add( sLine );
      }
    }
    setRawLinesSafe( lines );
  }
  
  //endregion: Instance Methods
  
  private static String getRawLine( String sKey, String sValue ) {
    try {
      // Uses Properties itself to escape the key and value, so the written line reads back the
      // same; the date comment store writes is skipped.
      Properties temp = new Properties();
      temp.setProperty( sKey, sValue );
      String sText = new String( toRawBytes( temp ), "UTF-8" );
      String[] asLines = UString.toLines( sText );
      for( String sLine : asLines ) {
        sLine = sLine.trim();
        if( sLine.length() == 0 || sLine.startsWith( "#" ) ) {
          continue;
        }
        return sLine;
      }
    }
    catch( IOException e ) {
      // just in case...
      Logger.getLogger().error( e );
    }
    // Nothing loaded in the temp properties; this should never happen
    return sKey + '=' + sValue;
  }

  
  private static boolean isKey( String sRawLine, String sKey ) {
    try {
      Properties temp = new Properties();
      byte[] rawBytes = sRawLine.getBytes( "UTF-8" );
      // Each line is parsed alone, so a value that continues over several lines only matches on
      // its first line.
      temp.load( new InputStreamReader( new ByteArrayInputStream( rawBytes ), "UTF-8" ) );
      return temp.containsKey( sKey );
    }
    catch( IOException e ) {
      Logger.getLogger().error( e );
      return false;
    }
  }
  
  private void loadSafe() {
    try {
      load();
    }
    catch( IOException e ) {
      Logger.getLogger().error( e );
    }
  }
  
  @SuppressWarnings( "boxing" )
  public void load() throws IOException {
    InputStream in = null;
    try {
      in = new ByteArrayInputStream( getRawBytes() );
      load( new InputStreamReader( in, "UTF-8" ) );
    }
    finally {
      UIO.close( in );
    }
  }

  public void save() throws IOException {
    // Only local file URLs can be saved; in-memory and remote ones are skipped and stay dirty.
    File file = UURL.getLocalFile( _url );
    if( file == null ) {
      Logger.getLogger().debug( "Formatted properties at " + _url + "cannot be stored" );
      return;
    }
    Logger.getLogger().debug( "Saving formatted properties to " + file.getAbsolutePath() );
    File parentFile = file.getParentFile();
    if( parentFile != null ) {
      parentFile.mkdirs();
    }
    // Writes the buffer as is; if it was never loaded it may still be null here.
    UIO.writeFile( file, _abRawBytes );
    _bDirty = false;
  }
  
  //============================================================
  //region CLASS STRUCTURE: Object Methods
  //============================================================
  @SuppressWarnings( "boxing" )
  @Override
  public synchronized String toString() {
    String sLoc = (_url == null ? "runtime" : _url.toExternalForm());
    return "[props@" + sLoc + ": " + super.toString() + ']';
  }
  //endregion: Object Methods
  
  //============================================================
  //region CLASS STRUCTURE: Static Methods
  //============================================================
  public static byte[] toRawBytes( Properties props ) throws IOException {
    // Formatted properties keep their original text and are not re-serialized.
    if( props instanceof FormattedProperties ) {
      FormattedProperties sourceProps = (FormattedProperties)props;
      return sourceProps.getRawBytes();
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      props.store( out, null );
      return out.toByteArray();
    }
    finally {
      UIO.close( out );
    }
  }
  //endregion: Static Methods
  
  private static boolean endsWithEmptyLine( String sRawText ) {
    if( sRawText.length() <= 0 ) {
      return false;
    }
    char lastChar = sRawText.charAt( sRawText.length() - 1 );
    if( lastChar != '\n' && lastChar != '\r' ) {
      return false;
    }
    return true;
  }
  
}
