package com.ellelia.xtest.common.ui.application;

import com.ellelia.xtest.common.api.IConsoleServiceContext;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.console.IConsoleService;
import com.ellelia.xtest.common.preferences.IConfigurationListener;
import com.ellelia.xtest.common.services.DefaultServicesContainer;
import com.ellelia.xtest.common.services.IStorableServiceContext;
import com.ellelia.xtest.common.ui.UActivities;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.IPreferencesListener;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The service context of the user interface: preferences come from the preference store of the
 * application, local settings from the additional local settings the user imported (kept in the
 * application's storage directory). One context serves the whole user interface.
 */
public class UIServiceContext extends DefaultServicesContainer
  implements IStorableServiceContext, IConsoleServiceContext, IConfigurationListener {

  /** Name of the console of the user interface. */
  public static final String CONSOLE_NAME = "Console"; //$NON-NLS-1$

  /** File of the additional local settings, in the application's storage directory. */
  public static final String ADDITIONAL_LOCAL_SETTINGS_FILE = "localsettings.properties"; //$NON-NLS-1$

  /**
   * Created on the first call to get() and kept for the whole user interface.
   */
  private static UIServiceContext _instance = null;

  /**
   * Copy-on-write, so listeners can be added or removed while setAdditionalLocalSettings is still
   * notifying. addIfAbsent keeps each listener only once.
   */
  private final CopyOnWriteArrayList<IPreferencesListener> _preferencesListeners =
    new CopyOnWriteArrayList<IPreferencesListener>();

  private IConfigurationListener _configurationListener = null;

  private IParasoftPreferenceStore _store = null;

  /**
   * Cached local settings. Null means the file is read again on the next getPreferences call,
   * which is how setAdditionalLocalSettings makes new values visible.
   */
  private Properties _preferences = null;

  private Set<String> _enabledActivities = null;

  /**
   * @return the context of the user interface
   */
  public static synchronized UIServiceContext get() {
    if( _instance == null ) {
      _instance = new UIServiceContext();
    }
    return _instance;
  }

  protected UIServiceContext() {
    super();
  }

  /**
   * @return the additional local settings (a new copy), empty if none were imported
   * @throws IOException if the settings file cannot be read
   */
  public static Properties getAdditionalLocalSettings() throws IOException {
    Properties result = new Properties();
    File file = getAdditionalLocalSettingsFile();
    // When nothing was imported yet there is no file, and the result is empty Properties rather
    // than an error.
    if( file.isFile() ) {
      try( InputStream in = new FileInputStream( file ) ) {
        result.load( in );
      }
    }
    return result;
  }

  /**
   * Replaces the additional local settings and tells the preferences listeners.
   * @param settings the new settings
   * @throws IOException if the settings file cannot be written
   */
  public void setAdditionalLocalSettings( Properties settings ) throws IOException {
    File file = getAdditionalLocalSettingsFile();
    // Creates the storage directory, so the first write works before the directory exists.
    file.getParentFile().mkdirs();
    try( OutputStream out = new FileOutputStream( file ) ) {
      settings.store( out, null );
    }
    // The cache is cleared only after the file is written. If store throws, both the cache and the
    // listeners stay untouched.
    synchronized( this ) {
      _preferences = null;
    }
    for( IPreferencesListener listener : _preferencesListeners ) {
      listener.preferencesChanged();
    }
  }

  private static File getAdditionalLocalSettingsFile() {
    return new File( UUIApplication.get().getLocalStorageDir(), ADDITIONAL_LOCAL_SETTINGS_FILE );
  }

  /**
   * @return the local settings of the user interface: the additional local settings
   */
  @Override
  public synchronized Properties getPreferences() {
    if( _preferences == null ) {
      try {
        _preferences = getAdditionalLocalSettings();
      } catch( IOException e ) {
        Logger.getLogger().error( "Cannot read additional local settings", e ); //$NON-NLS-1$
        _preferences = new Properties();
      }
    }
    // This is the cached object itself, so changes made by a caller are seen by every later
    // caller.
    return _preferences;
  }

  @Override
  public synchronized IParasoftPreferenceStore getStore() {
    if( _store == null ) {
      _store = UUIApplication.get().getPreferenceStoreFactory().getAppPreferenceStore();
    }
    return _store;
  }

  /**
   * @return the console of the user interface, <code>null</code> if no console service is there
   */
  @Override
  public IConsole getConsole() {
    IConsoleService service = ServiceUtil.getService( IConsoleService.class, this );
    return service != null ? service.getConsole( CONSOLE_NAME ) : null;
  }

  /**
   * @return ids of the activities the licensed products enable (see {@link UActivities})
   */
  public synchronized Set<String> getEnabledActivities() {
    if( _enabledActivities == null ) {
      // Computed once and kept; nothing here computes it again.
      _enabledActivities = UActivities.getEnabledActivities( this );
    }
    return _enabledActivities;
  }

  public void addPreferencesListener( IPreferencesListener listener ) {
    _preferencesListeners.addIfAbsent( listener );
  }

  public void removePreferencesListener( IPreferencesListener listener ) {
    _preferencesListeners.remove( listener );
  }

  /**
   * Sets the one listener told about renamed test configurations.
   */
  public synchronized void setConfigurationListener( IConfigurationListener listener ) {
    _configurationListener = listener;
  }

  public synchronized void removeConfigurationListener() {
    _configurationListener = null;
  }

  /**
   * Tells the configuration listener that a test configuration file was renamed.
   */
  @Override
  public void testConfigurationChanged( String tcNewPath, String tcOldPath ) {
    IConfigurationListener listener;
    // The listener is read under the lock but called outside it, so its work does not hold this
    // context locked.
    synchronized( this ) {
      listener = _configurationListener;
    }
    if( listener != null ) {
      listener.testConfigurationChanged( tcNewPath, tcOldPath );
    }
  }

  /**
   * Writes the local settings of the user interface to the log, passwords left out.
   */
  public void logPreferences() {
    Properties preferences = getPreferences();
    StringBuilder sb = new StringBuilder( "Local settings of the user interface:" ); //$NON-NLS-1$
    // The keys are sorted so the log lists them in a stable order.
    for( String sKey : new TreeSet<String>( preferences.stringPropertyNames() ) ) {
      // Values are masked for any key containing "password" in any case. For example,
      // "dtp.password" is logged as ***.
      String sValue = sKey.toLowerCase().contains( "password" ) ? "***" : preferences.getProperty( sKey ); //$NON-NLS-1$ //$NON-NLS-2$
      sb.append( "\n  " ).append( sKey ).append( '=' ).append( sValue ); //$NON-NLS-1$
    }
    Logger.getLogger().info( sb.toString() );
  }
}
