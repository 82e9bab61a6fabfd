/*
 * Resolves the user name and stores telemetry flags in a preference store supplied by the base
 * class. getUserName uses the system user name unless the store holds a non-blank custom name and
 * the use-default flag is off. createStore records the name in effect and adds a store listener,
 * so later changes to the effective name reach the registered listeners. The nested provider maps
 * older key names to the current ones and links the store's user name to a local settings entry
 * through the key patcher.
 */
package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.IParasoftPropertyChangeListener;
import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;
import com.ellelia.xtest.preference.api.localsettings.IKeyPatcher;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsTypes;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GeneralPreferences extends AbstractPreferences implements IGeneralPreferences {

  /**
   * Last user name sent to listeners. createStore sets it first and processUserNameChange updates
   * it, so an unchanged name is not reported again.
   */
  private String _sCurrentUserName = null;
  /**
   * A copy-on-write list lets listeners be added or removed while processUserNameChange is looping
   * over them.
   */
  private final List<IGeneralPreferencesListener> _listeners = new CopyOnWriteArrayList<IGeneralPreferencesListener>();

  GeneralPreferences( IParasoftServiceContext context ) {
    super( context, new GeneralLocalSettingsProvider( context ) );
  }

  /**
   * Returns the instance registered with the preferences service for this context. If there is
   * none, each call builds a new instance.
   */
  public static IGeneralPreferences get( IParasoftServiceContext context ) {
    IGeneralPreferences preferences = PreferencesServiceUtil.getPreferences( IGeneralPreferences.class, context );
    if( preferences == null ) {
      preferences = new GeneralPreferences( context );
    }
    return preferences;
  }

  @Override
  public String getId() {
    return "general.preferences.id";
  }

  @Override
  public String getDisplayName() {
    return Messages.GeneralPreferences_Name;
  }

  @Override
  public String getUserName() {
    return getUserName( getStore() );
  }

  public static String getDefaultUserName() {
    return USystem.getUserName();
  }

  /**
   * Adds an <code>IGeneralPreferencesListener</code> which will be notified
   * upon user name changes.
   * 
   * @param listener
   */
  @Override
  public void addGeneralPreferencesListener( IGeneralPreferencesListener listener ) {
    _listeners.add( listener );
  }

  /**
   * Removes an <code>IGeneralPreferencesListener</code> which will be notified
   * upon user name changes.
   * 
   * @param listener
   */
  @Override
  public boolean removeGeneralPreferencesListener( IGeneralPreferencesListener listener ) {
    return _listeners.remove( listener );
  }

  @Override
  public boolean wasUserAskedForTelemetry() {
    return getStore().getBoolean( TELEMETRY_ASKED_KEY );
  }

  @Override
  public void setUserAlreadyAskedForTelemetry( boolean bAsked ) {
    getStore().setValue( TELEMETRY_ASKED_KEY, bAsked );
  }

  @Override
  public void setTelemetryEnabled( boolean bEnabled ) {
    getStore().setValue( TELEMETRY_ENABLED_KEY, bEnabled );
  }

  @Override
  protected IParasoftPreferenceStore createStore( IParasoftServiceContext context ) {
    IParasoftPreferenceStore store = super.createStore( context );
    // This is captured before the listener is added, so the first change event is compared with
    // the name in effect when the store was created.
    _sCurrentUserName = getUserName( store );
    // The listener fires on every property change, not just user-name keys. The equality check in
    // processUserNameChange drops the events that leave the name as it was.
    store.addPropertyChangeListener( new IParasoftPropertyChangeListener() {
      @Override
      public void propertyChange( ParasoftPropertyChangeEvent event ) {
        processUserNameChange();
      }
    } );
    return store;
  }

  @Override
  protected void setDefaultPreferences( IParasoftPreferenceStore store ) {
    if( store == null ) {
      return;
    }

    // Defaults to the system user name with use-default on. Until something sets the flag to
    // false, getUserName returns the system name.
    store.setDefault( USER_NAME_KEY, getDefaultUserName() );
    store.setDefault( USE_DEFAULT_USER_NAME_KEY, true );
  }

  /**
   * The checks run in order, and the first match wins. If the key is absent or use-default is
   * true, the system name is returned. With use-default false, a stored value of "  tester " gives
   * "tester", while "   " falls back to the system name.
   */
  private static String getUserName( IParasoftPreferenceStore store ) {
    if( !store.contains( USER_NAME_KEY ) ) {
      return getDefaultUserName();
    }

    if( store.getBoolean( USE_DEFAULT_USER_NAME_KEY ) ) {
      return getDefaultUserName(); // use default
    }

    String sUserName = store.getString( USER_NAME_KEY );
    if( UString.isEmptyTrimmed( sUserName ) ) {
      return getDefaultUserName(); // ignore empty user name and use default
    }
    else {
      return sUserName.trim();
    }
  }

  private void processUserNameChange() {
    // This compares the resolved name, not the raw key. Switching use-default while the stored
    // name equals the system name produces no notification.
    String sUserName = getUserName();
    if( sUserName.equals( _sCurrentUserName ) ) {
      return;
    }
    _sCurrentUserName = sUserName;
    // send notification to all listeners
    for( IGeneralPreferencesListener listener : _listeners ) {
      listener.userNameChanged( sUserName );
    }
  }

  private static class GeneralLocalSettingsProvider extends AbstractLocalSettingsProvider {

    /** Mapping oldName->newName (No newer change required) */
    private static Map<String, String> userNameMaping = new HashMap<String, String>();
    static {
      userNameMaping.put( USER_NAME_OLD_KEY, USER_NAME_KEY );
      userNameMaping.put( USER_NAME_OLDER_KEY, USER_NAME_KEY );
    }

    public GeneralLocalSettingsProvider( IParasoftServiceContext context ) {
      super( context );
    }

    @Override
    protected List<LocalSettingsKey> createLocalSettingsKeys() {
      List<LocalSettingsKey> keys = new ArrayList<LocalSettingsKey>();
      // The store key and the local settings key are the same string, because USER_NAME_KEY is
      // defined as PARASOFT_USER_NAME_LS_CONSTANT.
      keys.add( new LocalSettingsKey( USER_NAME_KEY, PARASOFT_USER_NAME_LS_CONSTANT, ILocalSettingsTypes.KeyType.NORMAL, new GlobalUserNameKeyPatcher(), null ) );
      return keys;
    }

    @Override
    protected void initialize( IParasoftPreferenceStore store ) {
      super.initialize( store );
      PreferenceStoreUtil.handleOldKeys( store, userNameMaping );
      // The old use-default key gets its own one-entry mapping in a second call.
      PreferenceStoreUtil.handleOldKeys( store, Collections.singletonMap( USE_DEFAULT_USER_NAME_OLD_KEY, USE_DEFAULT_USER_NAME_KEY ) );
    }
  }

  private static class GlobalUserNameKeyPatcher implements IKeyPatcher {

    @Override
    public Properties createPatchValue( Properties properties ) {
      // A null or blank local setting gives null and no properties. A name gives the user name
      // plus use-default "false", so getUserName will return that name instead of the system one.
      String globalUserName = properties.getProperty( PARASOFT_USER_NAME_LS_CONSTANT );
      if( globalUserName == null || UString.isEmptyTrimmed( globalUserName ) ) {
        return null;
      }
      Properties result = new Properties();
      result.setProperty( USER_NAME_KEY, globalUserName );
      result.setProperty( USE_DEFAULT_USER_NAME_KEY, Boolean.FALSE.toString() );
      return result;
    }

    @Override
    public boolean isLocalsettingsKeyRecognized( String sLocalsettingsKey ) {
      return PARASOFT_USER_NAME_LS_CONSTANT.equals( sLocalsettingsKey );
    }

    @Override
    public boolean isStoreKeyRecognized( String sStoreKey ) {
      return USER_NAME_KEY.equals( sStoreKey );
    }

    @Override
    public Properties reversePatchValue( IParasoftPreferenceStore store ) {
      // While the default user name is in use, nothing is written back. Otherwise the stored value
      // is copied as is, without trimming.
      if( store.getBoolean( USE_DEFAULT_USER_NAME_KEY ) ) {
        return null;
      }
      Properties result = new Properties();
      result.setProperty( PARASOFT_USER_NAME_LS_CONSTANT, store.getString( USER_NAME_KEY ) );
      return result;
    }
  }

  public static final String PARASOFT_USER_NAME_LS_CONSTANT = Messages.UserNameLocalSettingKeyName;

  /**
   * This key is shared with the local settings constant, so GlobalUserNameKeyPatcher recognizes
   * the same string on both sides.
   */
  public static final String USER_NAME_KEY = PARASOFT_USER_NAME_LS_CONSTANT;

  /** The usage reporting setting read by the telemetry reporter. */
  public static final String TELEMETRY_ENABLED_KEY = "usage.reporting.enabled"; //$NON-NLS-1$

  /** Set once the user has answered the usage reporting question. */
  public static final String TELEMETRY_ASKED_KEY = "usage.reporting.asked"; //$NON-NLS-1$
  public static final String USE_DEFAULT_USER_NAME_KEY = "use.default.user.name"; //$NON-NLS-1$
  private static final String USER_NAME_OLD_KEY = "_global.user.name"; //$NON-NLS-1$
  private static final String USER_NAME_OLDER_KEY = "global.user.name"; //$NON-NLS-1$
  private static final String USE_DEFAULT_USER_NAME_OLD_KEY = "_use.default.user.name"; //$NON-NLS-1$

}
