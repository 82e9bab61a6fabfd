/*
 * Holds the general preferences: the user name the tool shows and two telemetry flags. The user
 * name falls back to the system user name when the key is missing, when the use-default flag is
 * set, or when the stored value is blank. createStore records the resolved name and registers a
 * store listener. On any property change the listener recomputes the name and pushes it to the
 * registered listeners only if it differs. The nested local-settings provider links the user-name
 * store key to a local setting through a key patcher, and renames legacy store keys when it
 * initializes.
 */
package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.common.ParasoftConstants;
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

/**
 * @see IGeneralPreferences
 */
public final class GeneralPreferences extends AbstractPreferences implements IGeneralPreferences
{
  /**
   * Stored user's name.
   */
  private String _sCurrentUserName = null;

  /**
   * Declared listeners.
   */
  private final List<IGeneralPreferencesListener> _listeners = new CopyOnWriteArrayList<>();

  GeneralPreferences( IParasoftServiceContext ctx )
  {
    super( ctx, new GeneralLocalSettingsProvider( ctx ) );
  }

  public static IGeneralPreferences get( IParasoftServiceContext ctx )
  {
    // Same lookup as the other preference classes: a service-registered instance is preferred,
    // otherwise each call builds a new one whose listener list is not shared with the registered
    // one.
    IGeneralPreferences prefs = PreferencesServiceUtil.getPreferences( IGeneralPreferences.class, ctx );
    if( prefs == null ) {
      prefs = new GeneralPreferences( ctx );
    }
    return prefs;
  }

  @Override
  public String getId()
  {
    return "general.preferences.id";
  }

  @Override
  public String getDisplayName()
  {
    return Messages.GeneralPreferences_Name;
  }

  @Override
  public String getUserName()
  {
    return getUserName( getStore() );
  }

  @Override
  public boolean isTelemetryEnabled()
  {
    return getStore().getBoolean( "usage.reporting.enabled" );
  }

  @Override
  public void setTelemetryEnabled( boolean enabled )
  {
    getStore().setValue( "usage.reporting.enabled", enabled );
  }

  @Override
  public boolean wasUserAskedForTelemetry()
  {
    return getStore().getBoolean( TELEMETRY_USER_ASKED );
  }

  @Override
  public void setUserAlreadyAskedForTelemetry( boolean askedAlready )
  {
    getStore().setValue( TELEMETRY_USER_ASKED, askedAlready );
  }

  public static String getDefaultUserName()
  {
    return USystem.getUserName();
  }

  @Override
  public void addGeneralPreferencesListener( IGeneralPreferencesListener listener )
  {
    // The copy-on-write list lets listeners be added or removed while processUserNameChange is
    // iterating; that loop sees the list as it was when it started.
    _listeners.add( listener );
  }

  @Override
  public boolean removeGeneralPreferencesListener( IGeneralPreferencesListener listener )
  {
    return _listeners.remove( listener );
  }

  @Override
  protected IParasoftPreferenceStore createStore( IParasoftServiceContext ctx )
  {
    // connect to the underlying store
    IParasoftPreferenceStore store = super.createStore( ctx );

    // initialize current user's name
    _sCurrentUserName = getUserName( store );

    // register as core listener
    store.addPropertyChangeListener( new IParasoftPropertyChangeListener() {
      // Fires for every property change, not just the user-name keys; processUserNameChange drops
      // events that leave the resolved name unchanged.
      public void propertyChange( ParasoftPropertyChangeEvent event )
      {
        // update user's name
        processUserNameChange();
      }
    } );

    return store;
  }

  /**
   * @see AbstractPreferences#setDefaultPreferences(IParasoftPreferenceStore)
   */
  @Override
  protected void setDefaultPreferences( IParasoftPreferenceStore store )
  {
    // Skips defaults when no store was produced, rather than failing.
    if( store == null ) {
      return;
    }

    // Use-default starts true, so getUserName returns the system name until a custom name is saved
    // with the flag turned off.
    store.setDefault( USER_NAME_KEY, USystem.getUserName() );
    store.setDefault( USE_DEFAULT_USER_NAME_KEY, true );
  }

  private static String getUserName( IParasoftPreferenceStore store )
  {
    // Example: the key set to "  dev  " with the flag false returns "dev"; the same key with the
    // flag true returns the system name.
    if( !store.contains( USER_NAME_KEY ) ) {
      return getDefaultUserName();
    }
    if( store.getBoolean( USE_DEFAULT_USER_NAME_KEY ) ) {
      return getDefaultUserName();
    }

    String sUserName = store.getString( USER_NAME_KEY );
    if( UString.isEmptyTrimmed( sUserName ) ) {
      return getDefaultUserName();
    }
    return sUserName.trim();
  }

  /**
   * Handles user name change in the preferences.
   */
  private void processUserNameChange()
  {
    // Reads through getStore(); the name cached in createStore is the baseline for the comparison.
    String sUserName = getUserName();
    if( sUserName.equals( _sCurrentUserName ) ) {
      // user's name not changed
      return;
    }

    // The cache is updated before notifying, so if a listener triggers another property change,
    // the comparison above stops it from firing the same name twice.
    _sCurrentUserName = sUserName;

    // fire updates
    for( IGeneralPreferencesListener listener : _listeners ) {
      listener.userNameChanged( sUserName );
    }
  }

  private static class GeneralLocalSettingsProvider extends AbstractLocalSettingsProvider
  {
    /**
     * Maps both legacy spellings of the user-name key to the current store key; only initialize
     * uses it.
     */
    private static Map<String, String> userNameMaping = new HashMap<String, String>();
    static
    {
      userNameMaping.put( "_global.user.name", USER_NAME_KEY );
      userNameMaping.put( "global.user.name", USER_NAME_KEY );
    }

    public GeneralLocalSettingsProvider( IParasoftServiceContext ctx )
    {
      super( ctx );
    }

    @Override
    protected List<LocalSettingsKey> createLocalSettingsKeys()
    {
      List<LocalSettingsKey> keys = new ArrayList<>();
      // Binds the user-name key to the local setting through GlobalUserNameKeyPatcher, which also
      // clears the use-default flag on import.
      keys.add( new LocalSettingsKey( USER_NAME_KEY, PARASOFT_USER_NAME_LS_CONSTANT, ILocalSettingsTypes.KeyType.NORMAL, new GlobalUserNameKeyPatcher(), null ) );
      return keys;
    }

    @Override
    protected void initialize( IParasoftPreferenceStore store )
    {
      // Base initialization runs first, then legacy keys are moved to their current names so
      // settings saved under old names still resolve.
      super.initialize( store );

      // there was a change in key names - we have to patch it to not loose user's configuration
      PreferenceStoreUtil.handleOldKeys( store, userNameMaping );
      // The use-default flag had its own legacy name and is migrated separately.
      PreferenceStoreUtil.handleOldKeys( store,
                                         Collections.singletonMap( USE_DEFAULT_USER_NAME_OLD_KEY, USE_DEFAULT_USER_NAME_KEY ) );
    }
  }

  private static class GlobalUserNameKeyPatcher implements IKeyPatcher
  {
    public Properties createPatchValue( Properties properties )
    {
      // A missing or blank local setting gives no patch, leaving the store untouched.
      String globalUserName = properties.getProperty( PARASOFT_USER_NAME_LS_CONSTANT );
      if( globalUserName == null || UString.isEmptyTrimmed( globalUserName ) ) {
        return null;
      }

      Properties result = new Properties();
      result.setProperty( USER_NAME_KEY, globalUserName );
      // The flag must go off, otherwise getUserName would ignore the imported name and return the
      // system name.
      result.setProperty( USE_DEFAULT_USER_NAME_KEY, Boolean.FALSE.toString() );

      return result;
    }

    public boolean isLocalsettingsKeyRecognized( String sLocalsettingsKey )
    {
      return PARASOFT_USER_NAME_LS_CONSTANT.equals( sLocalsettingsKey );
    }

    public boolean isStoreKeyRecognized( String sStoreKey )
    {
      return USER_NAME_KEY.equals( sStoreKey );
    }

    public Properties reversePatchValue( IParasoftPreferenceStore store )
    {
      // While the default name is in use nothing is written back, so only a custom name is
      // exported to local settings.
      if( store.getBoolean( USE_DEFAULT_USER_NAME_KEY ) ) {
        return null;
      }

      Properties result = new Properties();
      result.setProperty( PARASOFT_USER_NAME_LS_CONSTANT, store.getString( USER_NAME_KEY ) );

      return result;
    }

  }

  /**
   * The user name exposed in the local settings as a {@code parasoft.user} setting name.
   */
  public static final String PARASOFT_USER_NAME_LS_CONSTANT = ParasoftConstants.localizeCompanyName( "parasoft.user" );

  /**
   * Preferences attribute name to key the user's name, default: {@link GeneralPreferences#PARASOFT_USER_NAME_LS_CONSTANT}.
   */
  public static final String USER_NAME_KEY = PARASOFT_USER_NAME_LS_CONSTANT;

  /**
   * Preferences attribute name to indicate whether to use default name, default: {@code true}.
   */
  public static final String USE_DEFAULT_USER_NAME_KEY = "use.default.user.name";

  /**
   * Old store keys.
   */
  private static final String USER_NAME_OLD_KEY      = "_global.user.name";
  private static final String USER_NAME_OLDER_KEY    = "global.user.name";
  /**
   * Legacy flag key, migrated by GeneralLocalSettingsProvider.initialize.
   */
  private static final String USE_DEFAULT_USER_NAME_OLD_KEY = "_use.default.user.name";

  /**
   * Records whether the user was already asked about telemetry, kept apart from the
   * usage.reporting.enabled answer itself.
   */
  private static final String TELEMETRY_USER_ASKED = "usage.reporting.user.asked";

}
