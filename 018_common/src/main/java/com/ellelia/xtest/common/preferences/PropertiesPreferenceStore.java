package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.common.UURL;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.preference.api.PreferenceException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Helper class to use properties as IParasoftPreferenceStore or 
 * update passed properties from IParasoftPreferenceStore.
 */
public class PropertiesPreferenceStore extends ParasoftPreferenceStore
{
  /*
   * The caller's properties: read on open() and updated on store().
   */
  private Properties _props;

  private File _file;

  /**
   * Backs the store with a temporary file deleted on VM exit. If it cannot be created, file and
   * URL stay null and no location is set.
   */
  public PropertiesPreferenceStore( IParasoftServiceContext context,
                                    Properties props )
  {
    super();
    URL url = null;
    File file = null;
    try {
      file = FileUtil.createTempFileDeletedOnExit( context, "pps", null );
      url = file.toURL();
    } catch( IOException ex ) { //fallback to null
    }

    init( props, file, url );
  }

  public PropertiesPreferenceStore( Properties props, URL url )
  {
    super();
    File file = UURL.getLocalFile( url );
    init( props, file, url );
  }

  private void init( Properties props, File file, URL url )
  {
    _defaultProperties = new PProperties();
    // The value table falls back to the defaults table, so reads find a default when no value is
    // set.
    _properties = new PProperties( (PProperties)_defaultProperties );
    _props = props;
    _file = file;
    if( url != null ) {
      // there needs to be a location even if a temp one
      _url = url.toString();
    }
  }

  // parent stores are not supported; the call is ignored
  public void setParent( String parent_url ) throws IllegalArgumentException
  {
  }

  public void store() throws PreferenceException
  {
    // copy the properties from the preference store to the caller's properties
    String[] keys = preferenceNames();
    for( String key : keys ) {
      // Writes every set value back into the caller's properties. Keys removed from the store are
      // never removed from the properties.
      _props.setProperty( key, getString( key ) );
    }
  }

  public void open() throws PreferenceException
  {
    Enumeration<?> e = _props.propertyNames();
    while( e.hasMoreElements() ) {
      String key = (String)e.nextElement();

      // The third argument makes each value loaded from the properties count as set, not as a
      // default.
      setValue( key, _props.getProperty( key ), true );
    }
    // Loading does not count as a change, so the store is not dirty right after open.
    _dirty = false;
  }

  public void reopen() throws PreferenceException
  {
    // Clearing first ensures keys no longer in the properties do not survive a reopen.
    clear();
    this.open();
  }

  public File getLocalFile()
  {
    return _file;
  }
};
