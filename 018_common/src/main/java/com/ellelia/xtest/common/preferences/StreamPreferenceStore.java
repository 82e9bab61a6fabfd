package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.httpclient.SHttpClient;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.PreferenceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Preference store implementation that uses native Java streaming to
 * load/save preferences.
 */
public class StreamPreferenceStore
extends ParasoftPreferenceStore
{
  /**
   * Stays -1 until a stream has been read or a file written.
   */
  private long _lLastStreamTime = NO_STREAM_MODIFICATION_TIME;

  public static final long NO_STREAM_MODIFICATION_TIME = -1;


  public long getStreamModificationTime()
  {
    return _lLastStreamTime;
  }

  
  public void setStreamModificationTime( long lInitTime ){
    _lLastStreamTime = lInitTime;
  }
  
  // ===============================================================
  //
  //  F a c t o r y    m e t h o d s
  //
  // ===============================================================

  /**
   * Return an in-memory preference store.
   */
  public static IParasoftPreferenceStore getPreferenceStore()
  {
    return new StreamPreferenceStore();
  }

  /**
   * Get or create a preference store for the given URL
   * @param sUrl URL from which to load preferences.
   * @return preference store ready to use.
   * @throws PreferenceException in case of I/O problem.
   */
  public static IParasoftPreferenceStore getPreferenceStore( String sUrl ) throws PreferenceException {
    if (UString.isEmptyTrimmed(sUrl)) {
      throw new IllegalArgumentException("Url must be non-empty");
    }
    
    // Stores are cached per URL string, so the same URL returns the same instance until close()
    // removes it.
    ParasoftPreferenceStore store = ALL_PREFERENCES.get(sUrl);
    if (store != null) {
      return store;
    }

    return new StreamPreferenceStore(sUrl);
  }

  //=================================================================
  //
  // C o n s t r u c t o r    a n d    d a t a
  //
  //=================================================================

  // The header of the file
  private String _header = null;

  /**
   * Creates a new <code>StreamPreferenceStore</code>.
   */
  protected StreamPreferenceStore() {
    super();
    _defaultProperties = new StreamProperties();
    StreamProperties dp = (StreamProperties)_defaultProperties;
    _properties = new StreamProperties( dp );
  }

  /**
   * Creates a new <code>StreamPreferenceStore</code> for the specified URL
   * 
   * @throws PreferenceException in case of I/O problem.
   */
  protected StreamPreferenceStore( String sUrl ) throws PreferenceException {
    this();
    _url = sUrl;
    // Registered before open() so that a lookup of this URL during loading finds this store.
    ALL_PREFERENCES.put( sUrl, this );
    try {
      open();
    } catch (PreferenceException ex) {
      ALL_PREFERENCES.remove( sUrl );
      throw ex;
    }
  }
  
  public void setParent(String sParentUrl) {
    try {
      setParent(StreamPreferenceStore.getPreferenceStore(sParentUrl));
    } catch (PreferenceException ex) {
      // The checked exception is rethrown unchecked because this overload declares none.
      throw new IllegalArgumentException(ex.getMessage(), ex);
    }
  }

  //=================================================================
  //
  // S t o r e   c o n t r o l   m e t h o d s
  //
  //=================================================================

  /**
   * Get the header of the file.
   */
  public String getHeader() {
    return _header;
  }

  /**
   * Set the header of the file.
   */
  public void setHeader( String header ) {
    _header = header;
  }

  /**
   * Write the contents of this table to a stream
   */
  public void list( PrintStream out ) {
    ((StreamProperties)_properties).list( out );
  }

  /**
   * Write the contents of this table to a stream
   */
  public void list( PrintWriter out ) {
    ((StreamProperties)_properties).list( out );
  }

  /**
   * Populates <u>this</u> store with the preferences loaded from
   * <code>_url</code>, unless they were already loaded.
   * IsDirty is set to <code>false</code> because we have not changed
   * any properties yet.
   */
  public void open() throws PreferenceException {
    open(false);
  }
  
  private void open(boolean force) throws PreferenceException {
    // Loading is skipped if it has already happened, unless forced by reopen().
    if (LOADED_PREFERENCES.contains(this) && !force) { // already loaded preferences
      return;
    }
    
    if ( _url == null ) {
      throw new PreferenceException(new IOException("URL not specified"));
    }

    Logger.getLogger().debug("Loading preferences from " + _url);
    
    URL url;
    
    try {
      url = new URL(_url);
    } catch (MalformedURLException ex) {
      throw new PreferenceException(ex);
    }
    
    // The current values are replaced by a fresh set backed by the defaults before reading, so
    // forced reloads drop unsaved changes.
    StreamProperties oldProperties = (StreamProperties)_properties;
    _properties = new StreamProperties((StreamProperties)_defaultProperties);
    
    InputStream in = null;
    try {
      if ("file".equals(url.getProtocol())) {
        String sPath = url.getFile();
        try {
          String sDecoded = url.toURI().getPath();
          if (sDecoded != null) {
            sPath = sDecoded;
          }
        } catch (URISyntaxException ex) {
          // not a valid URI, keep the raw path
        }
        File file = new File(sPath);
        // A missing local file is not an error; the store simply starts empty.
        if (file.exists()) {
          in = new FileInputStream(sPath);
        }
      } else {
        in = SHttpClient.openStream(url);
      }
      if (in != null) {
        open(in);
        setStreamModificationTime(System.currentTimeMillis());
      }
    } catch(Exception exc) {
      // A read failure restores the previous values and is thrown, so a first load stays unmarked.
      Logger.getLogger().error(exc.getMessage());
      _properties = oldProperties;
      throw new PreferenceException(exc);
    } finally {
      UIO.close(in);
    }
    
    LOADED_PREFERENCES.add(this);
  }


  /**
   * Read preferences from a Stream
   */
  private void open( InputStream in ) throws IOException {
    ((StreamProperties)_properties).load( in );
    // Newly loaded content is marked unmodified.
    _dirty = false;
  }

  public void reopen() throws PreferenceException {
    open(true);
  }
  /**
   * Put string value.
   * @param name The name of the attribute.
   * @param value The value of the attribute.
   */
   public void putValue( String name, String value ) {
      String old_value = getString( name );
      // Writing an equal value leaves the dirty flag unchanged.
      if ( old_value == null || !old_value.equals( value ) ) {
         setValue( _properties, name, value );
         _dirty = true;
      }
   }

  
  
  /**
   * Saves the preferences of this file back to the original file.
   * The stream modification time is updated to reflect the time stamp of the file
   */
  public void store() throws PreferenceException {

    if ( _url == null ) {
      throw new PreferenceException(new MalformedURLException("File name not specified"));
    }

    Logger.getLogger().debug("Saving preferences to " + _url);
    
    File file = getLocalFile();
    
    // Only file URLs can be saved; HTTP-backed stores are read-only.
    if (file == null) {
      throw new PreferenceException(new IOException("Preferences can only be saved to local file"));
    }
    
    synchronized ( this ) {
      FileOutputStream out = null;
      try{
        // Missing parent directories are created first so the output stream can be opened.
        file.getParentFile().mkdirs(); // all directories should be created
        out = new FileOutputStream( file );
        store( out, _header );
        // store file modification time
        setStreamModificationTime(file.lastModified());
      } catch (IOException ex) {
        Logger.getLogger().debug("File IO exception: " + ex.getMessage());
        throw new PreferenceException(ex);
      } finally {
        if(out != null) {
          try {
            out.close();
          } catch (IOException ex) {
            Logger.getLogger().warn(ex);
          }
        }
      }
    }
    
  }

  /**
   * Store the preferences of this file to a stream
   */
  private synchronized  void store(OutputStream out, String header )
  throws IOException, PreferenceException {
    storeToStream(new StreamProperties(), out, header);

    // use a copy of the collection because operations like reopen may cause the
    // collection to be modified
    Set<IParasoftPreferenceStore> children = new HashSet<IParasoftPreferenceStore>(getChildren());
    for (Iterator<IParasoftPreferenceStore> i = children.iterator(); i.hasNext(); ) {
      IParasoftPreferenceStore childStore = i.next();
      // Children are reloaded so they see the values just saved in this parent.
      childStore.reopen();
    }
  }
  
  public void close() {
    if (hasParent()) {
      _parent.removeChild(this);
    }
    
    // Removing the store here lets a later lookup of the same URL create and load a new instance.
    LOADED_PREFERENCES.remove(this);
    
    if ( _url != null ) {
      ALL_PREFERENCES.remove(_url);
    }
  }
  
  /**
   * close() also runs when the store is garbage collected, which unregisters it from the caches.
   */
  protected void finalize() throws Throwable {
    try {
      close();
    } finally {
      super.finalize();
    }
  }

  public String toString() {
    if ( _url != null ) {
      return new StringBuilder(this.getClass().getName()).append(' ').append(_url).toString();
    }
    return super.toString();
  }

}
