/*
 * Resolves and manages a directory of user configuration files. getConfigDir tries three sources
 * in turn: the base class result, then a directory from an old "{0}.custom.configs.dir"
 * preference, then the default internal user configurations location. The old-key lookup also
 * records the analyzer id, so getAnalyzerId returns it only after getConfigDir has reached that
 * step. createConfiguration writes the given properties to the file for a URL and returns them as
 * read back from disk.
 */
package com.ellelia.xtest.configuration.internal;

import com.ellelia.xtest.common.UURL;
import com.ellelia.xtest.common.configs.IConfigDirBasedTestConfigurationDataProvider;
import com.ellelia.xtest.common.preferences.FormattedProperties;
import com.ellelia.xtest.common.preferences.IConfigurationPreferences;
import com.ellelia.xtest.common.preferences.PreferenceUtil;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.configuration.AbstractDirBasedConfigDataProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.util.Properties;

/**
 * Configuration provider for user configurations.
 */
public class UserConfigDataProvider extends AbstractDirBasedConfigDataProvider implements IConfigDirBasedTestConfigurationDataProvider
{
  public UserConfigDataProvider( IParasoftServiceContext context )
  {
    super( context, "configuration.dir.user" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEditable()
  {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getProviderProtocol()
  {
    return "user";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getAnalyzerId()
  {
    // analyzer id taken from an old custom configs dir preference key
    if( _sAnalyzerId != null ) {
      // Set only by getBackCompatibilityCustomDir, so this differs from the base class only once
      // an old-style preference key has been found.
      return _sAnalyzerId;
    }
    return super.getAnalyzerId();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public File getConfigDir()
  {
    File configDir = super.getConfigDir();
    if( configDir == null ) {
      configDir = getBackCompatibilityCustomDir();
    }
    // fall back to the default user configurations location
    if( configDir == null ) {
      IConfigurationPreferences preferences = PreferencesServiceUtil.getPreferences( IConfigurationPreferences.class, getContext() );
      return new File( preferences.getInternalUserConfigsLocation() );
    }
    return configDir;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Properties createConfiguration( String sConfigUrl, Properties properties )
    throws IOException
  {
    File file = getConfigFile( sConfigUrl );
    // The file goes through file.toURI().toURL(), which percent-encodes characters such as spaces,
    // and UURL.getLocalFile turns that URL back into the File that is written.
    file = toEncodedFile( file );
    storeConfigFile( file, properties );
    // return properties loaded from new file
    FormattedProperties result = new FormattedProperties( toUrl( file ) );
    // The result is loaded from the stored file, so callers see what was actually written.
    result.load();
    return result;
  }

  protected static File toEncodedFile( File file )
    throws MalformedURLException
  {
    URL safeUrl = file.toURI().toURL();
    return UURL.getLocalFile( safeUrl );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean saveConfiguration( String sConfigUrl )
    throws IOException
  {
    // Reports success without writing anything.
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean deleteConfiguration( String sConfigUrl )
  {
    File file = getConfigFile( sConfigUrl );
    if( file == null ) {
      return false;
    }
    return file.delete();
  }

  /*
   * Looks up the configs dir from an old "<analyzer id>.custom.configs.dir" preference and remembers the analyzer id.
   */
  private File getBackCompatibilityCustomDir()
  {
    try {
      MessageFormat format = new MessageFormat( OLD_CONFIGS_DIR_KEY_FMT );
      Properties preferences = getContext().getPreferences();
      // Properties key order is not defined, so if several old keys match, which directory is
      // picked is not fixed.
      for( Object key : preferences.keySet() ) {
        String sKey = (String)key;
        ParsePosition pos = new ParsePosition( 0 );
        Object[] objs = format.parse( sKey, pos );
        // A key counts only when the whole key is consumed, e.g. "cpp.custom.configs.dir" gives
        // "cpp" as objs[0].
        if( pos.getIndex() == sKey.length() ) {
          String fname = PreferenceUtil.canonicalize( preferences.getProperty( sKey ), null );
          if( !PreferenceUtil.validate( fname ) ) {
            Logger.getLogger().warn( "Invalid file name: " + fname );
            // A bad value skips only this key; the search continues with the others.
            continue;
          }
          File dir = new File( fname );
          _sAnalyzerId = (String)objs[ 0 ];
          return dir;
        }
      }
    }
    catch( Throwable thr ) {
      // Any failure is logged and treated as no old directory, so getConfigDir falls through to
      // the default.
      Logger.getLogger().warn( thr );
    }
    return null;
  }

  private String _sAnalyzerId = null;

  private static final String OLD_CONFIGS_DIR_KEY_FMT = "{0}.custom.configs.dir";
}
