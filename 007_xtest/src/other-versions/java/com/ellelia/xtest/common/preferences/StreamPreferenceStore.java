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
 * A <code>StreamPreferenceStore</code> is a set of named values stored as a stream.
 * It can be thought of as a typical properties file.
 * Each value is identified by a user-specified name and stored as a string.
 * The string results from concatenating the key and the value with a separator.
 * 
 * Call {@link #open()} before use.
 * When the store is no longer required, use {@link #close()}.
 *
 * @see StreamProperties
 */
public class StreamPreferenceStore extends ParasoftPreferenceStore {

  /**
   * Stream modification time that indicates that stream does not matter.
   * 
   */
  public static final long NO_STREAM_MODIFICATION_TIME = -1L;
  
  /**
   * Last modification time.
   * <br>If the value is {@link #NO_STREAM_MODIFICATION_TIME} then stream is unmodified.
   */
  private long _lLastStreamTime = NO_STREAM_MODIFICATION_TIME;

  /**
   * @return Return modification time.
   */
  public long getStreamModificationTime() { 
    return _lLastStreamTime; 
  }

  /**
   * Set stream modification time.
   * 
   * @param lInitTime stream modification time
   */
  public void setStreamModificationTime( long lInitTime ) { 
    _lLastStreamTime = lInitTime; 
  }
  
  /**
   * Creates a stream preference store without a URL.
   * 
   * @return A new preference store.
   */
  public static IParasoftPreferenceStore getPreferenceStore() { return new StreamPreferenceStore(); }
  
  /**
   * Creates a preference store with the given URL. If the store has previously been used, the instance previously
   * created is returned. If the given URL was not previously used, a new instance for it is created and returned.
   * 
   * @param sUrl 
   *        The URL of the store.  The store does not have to exist to obtain an instance for it.
   * @return A new preference store.
   */
  public static IParasoftPreferenceStore getPreferenceStore(String sUrl) throws PreferenceException
  {
    if(UString.isEmptyTrimmed(sUrl)) {
      throw new IllegalArgumentException("Url must be non-empty");
    }
    // Stores register themselves under their URL string, so the same URL yields the same instance
    // until close() removes it; URLs differing only in spelling get separate stores.
    ParasoftPreferenceStore store = ALL_PREFERENCES.get(sUrl);
    if (store != null) {
      return store;
    }
    return new StreamPreferenceStore(sUrl);
  }
  
  private String _header = null;
  
  /**
   * Creates the preference store without a URL.
   *
   */
  protected StreamPreferenceStore()
  {
    // This instance provides the system default choices.
    _defaultProperties = new StreamProperties();
    // These are the user choices.
    StreamProperties dp = (StreamProperties)_defaultProperties; 
    // User values fall back to the default properties for keys they do not hold, so lookups see
    // defaults without copying them.
    _properties = new StreamProperties(dp);
  }
  
  /**
   * Creates the preference store for the given URL. The file doesn't have to exist.
   */
  protected StreamPreferenceStore(String sUrl) throws PreferenceException
  {
    this();
    // Read in the preferences from the given URL.
    _url = sUrl;
    // Registration happens before open(), so a store whose load fails is still returned for this
    // URL later.
    ALL_PREFERENCES.put(sUrl, this);
    open();
  }
  
  @Override
  public void setParent(String sParentUrl) {
    try {
      // The parent is looked up through the URL cache, so an existing parent instance is reused
      // rather than loaded again.
      setParent(getPreferenceStore(sParentUrl));
    } catch (PreferenceException ex) {
      throw new IllegalArgumentException(ex.getMessage(), ex);
    }
  }
  public String getHeader()
  {
    return _header;
  }

  public void setHeader(String header)
  {
    _header = header;
  }

  public void list(PrintStream out)
  {
    ((StreamProperties)_properties).list(out);
  }
   
  public void list(PrintWriter out)
  {
    ((StreamProperties)_properties).list(out);
  }
  
  /**
   * Opens the preference store.
   * 
   * @exception PreferenceException If the it can't be opened.
   */
  @Override
  public void open()throws PreferenceException 
  { 
    open(false); 
  }
  
  private void open(boolean force) throws PreferenceException 
  {
    // Only the first open loads the stream; reopen() passes force to read it again after a parent
    // or file has changed.
    if (LOADED_PREFERENCES.contains(this) && !force) {
      return;
    }
    if (_url == null) {
      throw new PreferenceException(new IOException("URL not specified"));
    }

    Logger.getLogger().debug("Loading preferences from " + _url);
    
    URL url;
    try {
      url = new URL(_url);
    } catch (MalformedURLException ex) {
      throw new PreferenceException(ex);
    }
    
    // Values put before a reload are discarded, since the user properties are rebuilt empty over
    // the same defaults.
    _properties = new StreamProperties( (StreamProperties)_defaultProperties );

    InputStream in = null;
    try{
      if("file".equals(url.getProtocol())) {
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
        // A missing local file is not an error: the store stays empty and the modification time is
        // left unchanged.
        if (file.exists())
          in = new FileInputStream(sPath);
      } else {
        in = SHttpClient.openStream(url);
      }
      if(in != null) {
        open(in);
        setStreamModificationTime(System.currentTimeMillis());
      }
    } catch(Exception ex) {
      // loading failures are only logged, the store stays empty
      Logger.getLogger().error(ex.getMessage());
    } finally {
      // Runs for both success and failure, so the stream is closed even when load throws.
      UIO.close(in);
    }
    // Marked loaded even after a failed load, so a plain open() will not retry; use reopen() for
    // that.
    LOADED_PREFERENCES.add(this);
  }
  
  private void open(InputStream in) throws IOException
  {
    ((StreamProperties)_properties).load(in);
    // Freshly loaded values match the stream, so nothing is pending to save.
    _dirty = false;
  }
  @Override
  public void reopen()throws PreferenceException {
    open(true);
  }

  @Override
  public void putValue( String name, String value ) 
  {
    String old_value = getString(name);
    // Writing an equal value keeps the store clean; a null old value always counts as a change.
    if ((old_value == null) || (!old_value.equals(value))) {
      setValue(_properties, name, value);
      _dirty = true;
    }
  }

  /**
   * Stores the preferences in this store to its local file, using the header
   * set by {@link #setHeader(String)}, and reopens the child stores.
   * 
   * @exception PreferenceException If the preferences cannot be saved.
   */
  @Override
  public void store() throws PreferenceException
  {
    if(_url == null) {
      throw new PreferenceException(new MalformedURLException("File name not specified"));
    }

    Logger.getLogger().debug("Saving preferences to " + _url);

    // Stores read over a non-file URL can be loaded but never saved.
    File file = getLocalFile();
    if (file == null) {
      throw new PreferenceException(new IOException("Preferences can only be saved to local file"));
    }
    
    synchronized (this) {
      FileOutputStream out = null;
      try {
        // Create directories if need be.
        file.getParentFile().mkdirs();
        out  = new FileOutputStream(file);
        store(out, _header);
        // The file's own timestamp is kept here, unlike open(), which records the wall clock time
        // of loading.
        setStreamModificationTime(file.lastModified());
      } catch (IOException ex) {
        Logger.getLogger().debug("File IO exception: " + ex.getMessage());
        throw new PreferenceException(ex);
      } finally {
        if (out != null) {
          try {
            out.close();
          }
          catch (IOException e) {
            Logger.getLogger().warn(e);
          }
        }
      }
    }
  }
  
  private synchronized void store(OutputStream out, String header) throws IOException, PreferenceException
  {
    // Children are reloaded only after writing succeeds, so they never read a half-written file.
    storeToStream(new StreamProperties(), out, header);
  
    // Reload the children so they see the stored values
    Set<IParasoftPreferenceStore> children = new HashSet<IParasoftPreferenceStore>(getChildren());
    for (Iterator<IParasoftPreferenceStore> iterator = children.iterator(); iterator.hasNext(); ) {
      IParasoftPreferenceStore childStore = iterator.next();
      childStore.reopen();
    }
  }
   
  @Override
  public void close()
  {
    if (hasParent()) {
      _parent.removeChild(this);
    }
    // Dropping both registrations lets a later getPreferenceStore(url) create and load a fresh
    // instance.
    LOADED_PREFERENCES.remove(this);
    if (_url != null) {
      ALL_PREFERENCES.remove(_url);
    }
  }
   
  @Override
  protected void finalize() throws Throwable
  {
    try {
      close();
    }
    finally {
      super.finalize();
    }
  }
   
  /** 
   * Returns the name of this preference store, unless no name was set, in which case a default Object.toString() result is returned.
   * @return the preference store name, if set, or toString default
   */
  @Override
  public String toString()
  {
    if (_url != null) {
      return getClass().getName() + ' ' + _url;
    }
    return super.toString();
  }
}
