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
 * Preference store based on Parasoft preference store.
 * @see ParasoftPreferenceStore
 */
public final class PPreferenceStore extends ParasoftPreferenceStore {

  private String _header = null;

  /** Gets the instance of preference store using the given file to load preferences and store to */
  public static IParasoftPreferenceStore getInstance( File file ) {
    URL url;
    try {
      url = file.toURI().toURL();
    } catch( MalformedURLException e ) {
      throw new IllegalArgumentException( "Invalid file: " + file.getAbsolutePath(), e );
    }
    return getInstance( url );
  }

  /** Gets the instance of preference store using the given URL to load preferences and store to */
  public static IParasoftPreferenceStore getInstance( URL url ) {
    return getInstance( url.toString() );
  }

  /** Gets the instance of preference store using the given URL to load preferences and store to */
  public static IParasoftPreferenceStore getInstance( String sUrl ) {
    // One store per exact URL string for the whole process. Locking the shared map ensures two
    // callers never create two stores for the same string.
    synchronized( ALL_PREFERENCES ) {
      ParasoftPreferenceStore result = ALL_PREFERENCES.get( sUrl );
      if( result == null ) {
        result = new PPreferenceStore( sUrl );
        ALL_PREFERENCES.put( sUrl, result );
      }

      return result;
    }
  }

  /** Gets the instance using a temporary file created. */
  public static IParasoftPreferenceStore getTempInstance( IParasoftServiceContext context ) {
    try {
      // Returns null rather than throwing when the temp file cannot be created, so callers must
      // check.
      File tmp = PathUtil.createTempFile( "pps", null, true, context );
      return getInstance( tmp );
    } catch( IOException exc ) {
      Logger.getLogger().error( "Could not create temp file: " + exc.toString() );
      return null;
    }
  }

  /** Gets the clean instance. Does not attempt to load preference values or add to cache. */
  public static PPreferenceStore getCleanInstance() {
    return new PPreferenceStore();
  }

  /**
   * Defaults live in a separate PProperties that backs _properties, so clearing _properties on
   * reload keeps the defaults.
   */
  private PPreferenceStore() {
    _defaultProperties = new PProperties();
    PProperties dp = (PProperties)_defaultProperties;
    _properties = new PProperties( dp );
  }

  /**
   * A load failure is logged only at debug level. The store is still cached and used, starting
   * empty.
   */
  private PPreferenceStore( String sUrl ) {
    this();
    _url = sUrl;
    try {
      load();
    }
    catch( IOException ioe ) {
      Logger.getLogger().debug( "Could not load preferences from " + sUrl + ": " + ioe.toString() );
    }
  }

  private PPreferenceStore( URL the_url ) {
    this( the_url.toString() );
  }

  /** {@inheritDoc} */
  @Override
  public void setParent( String parent_url ) {
    // The parent is resolved through the shared cache, so a parent URL already in use shares that
    // instance.
    setParent( getInstance( parent_url ) );
  }

  /** Get the header of the file when saving. */
  public String getHeader() {
    return _header;
  }

  /** Set the header of the file to be written when saving. */
  public void setHeader( String header ) {
    _header = header;
  }

  /** Prints this preferences (all defaults and settings) */
  public void list( PrintStream out ) {
    ((PProperties)_properties).list( out );
  }

  /** Prints this preferences (all defaults and settings) */
  public void list( PrintWriter out ) {
    ((PProperties)_properties).list( out );
  }

  /** Load preferences if not loaded already. */
  public void load() throws IOException {
    load( false );
  }

  /** {@inheritDoc} */
  @Override
  public void open() throws PreferenceException {
    try {
      load( false );
    } catch (IOException ioe) {
      throw new PreferenceException(ioe);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void store() throws PreferenceException {
    try {
      save();
    } catch (IOException ioe) {
      throw new PreferenceException(ioe);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void reopen() throws PreferenceException {
    try {
      load( true );
    } catch (IOException ioe) {
      throw new PreferenceException(ioe);
    }
  }

  /**
   * Without force, a store already in LOADED_PREFERENCES is not reread. Values are cleared before
   * the stream opens, so a failed open leaves the store empty and unmarked, and the next load
   * tries again.
   */
  private void load( boolean force ) throws IOException {
    if( LOADED_PREFERENCES.contains( this ) && !force ) return;
    if( _url == null ) throw new IOException( "URL not specified" );
    URL the_url = new URL( _url );
    _properties.clear();
    InputStream in = null;
    try {
      in = SHttpClient.openStream( the_url );
      load( in );
    } finally {
      UIO.close( in );
    }
    LOADED_PREFERENCES.add( this );
  }

  /** Load properties from a stream. Internal use only. */
  public void load( InputStream in ) throws IOException {
    ((PProperties)_properties).load( in );
    // Freshly loaded content matches its source, so nothing needs saving.
    _dirty = false;
  }

  /** Loads the parent preferences if not loaded already. */
  public boolean loadParent() {
    boolean bReturn = true;
    // Only a parent not yet loaded is opened. A failed parent load is logged at debug level and
    // reported as false.
    if( hasParent() && !LOADED_PREFERENCES.contains( _parent ) ) {
      try {
        _parent.open();
      } catch( PreferenceException pe ) {
        Logger.getLogger().debug( "Cannot load configuration file " + _parent.getURL() + ": " + pe.toString() );
        bReturn = false;
      }
    }
    return bReturn;
  }

  /** Set an preference value and mark the store dirty if the value changed. */
  @Override
  public void putValue( String name, String value ) {
    // Writing a value equal to the current one leaves the dirty flag alone, so an unchanged store
    // is not saved.
    String old_value = getString( name );
    if( old_value == null || !old_value.equals( value ) ) {
      setValue( _properties, name, value );
      _dirty = true;
    }
  }

  /**
   * Determines if this preference store should be saved. It is never saved if no URL is specified.
   */
  @Override
  public boolean needsSaving() {
    if( _url == null ) return false;
    return super.needsSaving();
  }

  public void save() throws IOException, PreferenceException {
    // Only URLs that resolve to a local file can be saved. Missing parent directories are created
    // first.
    if( _url == null ) throw new MalformedURLException( "File name not specified" );
    File file = getLocalFile();
    if( file == null ) throw new IOException( "Preferences can only be saved to local file" );
    FileOutputStream out = null;
    try {
      file.getParentFile().mkdirs();
      out = new FileOutputStream( file );
      save( out, _header );
    } finally {
      UIO.close( out );
    }
  }

  /** Save properties to an output stream. Internal use only. */
  public synchronized void save( OutputStream out, String header ) throws IOException, PreferenceException {
    // Children are reopened after writing so they pick up the new values. The loop runs over a
    // copy of the children, so it does not depend on that collection staying unchanged during
    // reopen.
    storeToStream( new PProperties(), out, header );

    // Reopen children
    Set<IParasoftPreferenceStore> children = new HashSet<>(getChildren());
    Iterator<IParasoftPreferenceStore> iterator = children.iterator();
    while (iterator.hasNext()) {
      IParasoftPreferenceStore childStore = iterator.next();
      childStore.reopen();

    }
  }

  /** Unloads this preference store */
  @Override
  protected void finalize() throws Throwable {
    // super.finalize runs even if unload throws.
    try {
      unload();
    }
    finally {
      super.finalize();
    }
  }

}
