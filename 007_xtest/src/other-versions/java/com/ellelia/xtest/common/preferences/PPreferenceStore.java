/*
 * Preference store read from a URL and written back only to a local file. Instances are cached by
 * URL string in ALL_PREFERENCES, so getInstance calls with the same string share one object.
 * LOADED_PREFERENCES records which stores have been read, so later open calls do nothing until
 * reopen forces a reload. Saving writes the properties with an optional header and then reopens
 * the child stores so they pick up the new values. getCleanInstance bypasses the cache and gives
 * an empty store with no URL.
 */
package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.httpclient.SHttpClient;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.PreferenceException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Parasoft preference store implementation for file (URL in general) based store (read & write).
 */
public final class PPreferenceStore extends ParasoftPreferenceStore
{
  //----------------------------------------------------------------
  // Class data
  //----------------------------------------------------------------

  /**
   * Gets unique preference store instance from a file.
   */
  public static IParasoftPreferenceStore getInstance( File file )
  {
    try {
      // The cache key is the URL text, so two strings naming the same resource still yield
      // separate stores.
      URL url = file.toURI().toURL();
      return getInstance( url );
    }
    catch( MalformedURLException e ) {
      throw new IllegalArgumentException( "Invalid file: " + file.getAbsolutePath(), e );
    }
  }

  /**
   * Gets unique preference store instance
   */
  public static IParasoftPreferenceStore getInstance( URL url )
  {
    return getInstance( url.toString() );
  }

  /**
   * Gets unique preference store instance
   */
  public static IParasoftPreferenceStore getInstance( String sUrl )
  {
    // Lookup and insertion share one lock, so two threads asking for a new URL cannot both build
    // and register a store.
    synchronized( ALL_PREFERENCES ) {
      ParasoftPreferenceStore store = ALL_PREFERENCES.get( sUrl );
      if( store == null ) {
        // The constructor loads at once; a load failure is only logged, so the caller still gets,
        // and the cache keeps, an empty store for that URL.
        store = new PPreferenceStore( sUrl );
        ALL_PREFERENCES.put( sUrl, store );
      }
      return store;
    }
  }

  /**
   * Gets unique preferences store instance for temporary file.
   */
  public static IParasoftPreferenceStore getTempInstance( IParasoftServiceContext ctx )
  {
    try {
      // On failure this returns null rather than throwing, so callers must check the result.
      File tmp = PathUtil.createTempFile( "pps", null, true, ctx );
      return getInstance( tmp );
    }
    catch( IOException exc ) {
      Logger.getLogger().error( "Could not create temp file: " + exc.toString() );
      return null;
    }
  }

  /**
   * Gets unique clean preferences store instance (without data).
   */
  public static PPreferenceStore getCleanInstance()
  {
    return new PPreferenceStore();
  }

  //----------------------------------------------------------------
  // Private constructors
  //----------------------------------------------------------------

  private PPreferenceStore()
  {
    // Both property sets start empty, and _properties is built over the defaults object.
    _defaultProperties = new PProperties();
    PProperties dp = (PProperties)_defaultProperties;
    _properties = new PProperties( dp );
  }

  private PPreferenceStore( String sUrl )
  {
    this();
    // The URL is set before load() because load(false) throws when none is given.
    _url = sUrl;
    try {
      load();
    }
    catch( Exception exc ) {
      Logger.getLogger().debug( "Could not load preferences from " + sUrl + ": " + exc.toString() );
    }
  }

  private PPreferenceStore( URL the_url )
  {
    this( the_url.toString() );
  }

  //----------------------------------------------------------------
  // Public API
  //----------------------------------------------------------------

  public void setParent( String parent_url )
  {
    // Resolves the parent through the cache, so a parent URL not seen before is loaded by this
    // call.
    setParent( getInstance( parent_url ) );
  }

  public String getHeader()
  {
    return _header;
  }

  public void setHeader( String header )
  {
    _header = header;
  }

  public void list( PrintStream out )
  {
    ((PProperties)_properties).list( out );
  }

  public void list( PrintWriter out )
  {
    ((PProperties)_properties).list( out );
  }

  public void load() throws IOException
  {
    load( false );
  }

  /**
   * @see ParasoftPreferenceStore#open()
   */
  public void open() throws PreferenceException
  {
    try {
      load( false );
    }
    catch( IOException ioe ) {
      throw new PreferenceException( ioe );
    }
  }

  /**
   * @see ParasoftPreferenceStore#store()
   */
  public void store() throws PreferenceException
  {
    try {
      save();
    }
    catch( IOException ioe ) {
      throw new PreferenceException( ioe );
    }
  }

  /**
   * @see ParasoftPreferenceStore#reopen()
   */
  public void reopen() throws PreferenceException
  {
    try {
      load( true );
    }
    catch( IOException ioe ) {
      throw new PreferenceException( ioe );
    }
  }

  private void load( boolean force ) throws IOException
  {
    // Already-read stores are skipped unless forced; reopen passes true to reread.
    if( LOADED_PREFERENCES.contains( this ) && (!force) ) {
      return;
    }

    if( _url == null ) {
      throw new IOException( "URL not specified" );
    }

    URL the_url = new URL( _url );

    // Values are cleared before reading, so keys removed from the source disappear, and a failed
    // read leaves the store empty and not marked as loaded.
    _properties.clear();
    InputStream in = null;
    try {
      in = SHttpClient.openStream( the_url );
      load( in );
    }
    finally {
      UIO.close( in );
    }
    // Reached only after a successful read, so a failing URL is tried again on the next open.
    LOADED_PREFERENCES.add( this );
  }

  public void load( InputStream in ) throws IOException
  {
    ((PProperties)_properties).load( in );
    // A fresh load means memory matches the source, so nothing needs saving.
    _dirty = false;
  }

  /**
   * Loads parent preferences. If parent preferences is not specified does nothing and return true. If parent
   * preferences are already loaded, does nothing and return true.
   * 
   * @return true if parent was loaded, false otherwise
   */
  public boolean loadParent()
  {
    boolean bReturn = true;

    // Returns true when there is no parent or it was already read; it returns false only when the
    // parent's open() threw, after logging it.
    if( hasParent() && !LOADED_PREFERENCES.contains( _parent ) ) {
      try {
        _parent.open();
      }
      catch( PreferenceException pe ) {
        Logger.getLogger().debug( "Cannot load configuration file " + _parent.getURL() + ": " + pe.toString() );
        bReturn = false;
      }
    }

    return bReturn;
  }

  public void putValue( String name, String value )
  {
    String old_value = getString( name );
    // A null old value always leads to a write; otherwise the store is marked dirty only when the
    // text actually changes.
    if( old_value == null || (!old_value.equals( value )) ) {
      setValue( _properties, name, value );
      _dirty = true;
    }
  }

  public boolean needsSaving()
  {
    // A store without a URL cannot be saved, so it never reports pending changes.
    if( _url == null ) {
      return false;
    }
    return super.needsSaving();
  }

  /**
   * Saves properties to corresponding URL
   */
  public void save() throws IOException, PreferenceException
  {
    if( _url == null ) {
      throw new MalformedURLException( "File name not specified" );
    }
    File file = getLocalFile();
    // A null from getLocalFile aborts the save, so this method cannot write to a URL that has no
    // local file.
    if( file == null ) {
      throw new IOException( "Preferences can only be saved to local file" );
    }
    FileOutputStream out = null;
    try {
      // Missing parent directories are created so the first save to a new path succeeds.
      file.getParentFile().mkdirs();
      out = new FileOutputStream( file );
      save( out, _header );
    }
    finally {
      UIO.close( out );
    }
  }

  /**
   * Store preferences to output stream
   */
  public synchronized void save( OutputStream out, String header ) throws IOException, PreferenceException
  {
    storeToStream( new PProperties(), out, header );

    // This preference store is now persisted, so reopen the child stores
    Set<IParasoftPreferenceStore> children = new HashSet<IParasoftPreferenceStore>( getChildren() );
    // Iterates over a copy of getChildren(); a PreferenceException from one child's reopen stops
    // the remaining reopens and reaches the caller.
    for( Iterator<IParasoftPreferenceStore> iterator = children.iterator(); iterator.hasNext(); ) {
      IParasoftPreferenceStore childStore = iterator.next();
      childStore.reopen();
    }
  }

  /**
   * Unload preferences. Use with care!
   */
  @Override
  protected void finalize() throws Throwable
  {
    try {
      // finally makes sure the superclass finalizer runs even if unload throws.
      unload();
    }
    finally {
      super.finalize();
    }
  }

  //----------------------------------------------------------------
  // Private data
  //----------------------------------------------------------------

  private String _header = null;

}
