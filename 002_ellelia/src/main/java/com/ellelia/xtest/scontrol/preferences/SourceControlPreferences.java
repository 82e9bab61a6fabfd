package com.ellelia.xtest.scontrol.preferences;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.preferences.PreferenceUtil;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.preferences.PropertiesUtil;
import com.ellelia.xtest.common.problems.SetupProblemsUtil;
import com.ellelia.xtest.common.services.RawServiceContext;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.localsettings.LocalSettings;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlDescriptor;
import com.ellelia.xtest.scontrol.internal.api.ScmServiceRegistry;
import com.ellelia.xtest.scontrol.util.ScmUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Internal implementation of source control helper.
 */
public class SourceControlPreferences implements IScmPreferences {

  private final IParasoftServiceContext _context;
  private IParasoftPreferenceStore _store = null;
  private final Set<RepositoryDescription> _incompleteRepositories = new HashSet<RepositoryDescription>();
  private final List<Properties> _invalidRepositories = new ArrayList<Properties>();

  private static final String PREFIX_DOT = "com.ellelia.xtest.sourcecontrol."; //$NON-NLS-1$

  /**
   * Source Control Auto-Configuration enabled settings key.
   */
  public static final String SOURCE_CONTROL_AUTOCONF_KEY = "scontrol.pref.autoconf"; //$NON-NLS-1$

  /**
   * Defined Source Controls settings key.
   */
  public static final String DEFINED_SOURCE_CONTROLS_KEY = PREFIX_DOT + "def"; //$NON-NLS-1$

  private static final String URL_ENCODING = "UTF-8"; //$NON-NLS-1$

  private static final char SOURCE_CONTROLS_SEPARATOR = '\n';

  /**
   * Constructor.
   * 
   * @param context
   *          A service context from which configure local settings are obtained.
   */
  public SourceControlPreferences( IParasoftServiceContext context ) {
    _context = context;
  }

  /**
   * Constructor. Uses given store.
   * 
   * @param store
   *          An instance of preference store.
   */
  public SourceControlPreferences( IParasoftPreferenceStore store ) {
    // The store is wrapped in a raw context first and then kept directly, so getStore never lazily
    // builds a different store for this instance.
    this( new RawServiceContext( store ) );
    _store = store;
  }

  /**
   * Returns descriptions of all repositories defined by one source control.
   * 
   * @param sVendorId
   *          A source control ID for which defined repositories are returned.
   * @return An array of defined repositories.
   */
  public RepositoryDescription[] getRepositoryDescriptions( String sVendorId ) {
    RepositoryDescription[] aDescriptions = getRepositoryDescriptions();
    List<RepositoryDescription> result = new ArrayList<RepositoryDescription>( aDescriptions.length );
    for( RepositoryDescription desc : aDescriptions ) {
      // Matches the vendor id exactly and case-sensitively; a null sVendorId matches nothing.
      if( desc.getVendorId().equals( sVendorId ) ) {
        result.add( desc );
      }
    }
    return result.toArray( new RepositoryDescription[result.size()] );
  }

  /**
   * Returns descriptions of all defined repositories.
   * 
   * @return An array of repository descriptions.
   */
  public RepositoryDescription[] getRepositoryDescriptions() {
    if( !verifyStore() ) {
      return new RepositoryDescription[0];
    }
    return getRepositoryDescriptions( getStore(), false );
  }

  /**
   * Add repository description to the store if another desc. with same properties is not stored yet.
   * 
   * @param desc
   *          New repository description.
   * @return <code>true</code> if description has been added, <code>false</code> if description with such properties
   *         (or encoding) is already added
   */
  public boolean addRepositoryDescription( RepositoryDescription desc ) {
    if( !verifyStore() ) {
      return false;
    }
    // Duplicates are detected by parsing each stored entry and comparing with equals, not by
    // comparing strings, so entries that differ only in encoding or variable text still count as
    // equal.
    String[] asDescriptions = load( getStore() );
    for( String strValue : asDescriptions ) {
      RepositoryDescription existingDesc = fromPropertiesString( strValue, _context );
      if( (existingDesc != null) && existingDesc.equals( desc ) ) {
        // found equals object
        return false;
      }
    }
    // not found equal object
    String[] asNewDescriptions = new String[asDescriptions.length + 1];
    System.arraycopy( asDescriptions, 0, asNewDescriptions, 0, asDescriptions.length );
    asNewDescriptions[asNewDescriptions.length - 1] = toPropertiesString( desc );
    store( getStore(), asNewDescriptions );
    return true;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isSourceControlEnabled( String sVendorId ) {
    if( !verifyStore() ) {
      return false;
    }
    return getStore().getBoolean( getStoreKey( sVendorId ) );
  }

  /**
   * {@inheritDoc}
   */
  public void setSourceControlEnabled( String sVCMName, boolean bEnabled ) {
    if( !verifyStore() ) {
      return;
    }
    getStore().setValue( getStoreKey( sVCMName ), bEnabled );
  }

  /**
   * {@inheritDoc}
   */
  public IParasoftServiceContext getContext() {
    return _context;
  }

  /**
   * Import - and synchronize - preferences store with given properties.
   * 
   * @param properties
   *          Properties object to import.
   */
  public void importSettings( Properties properties, boolean bSynchronizeMode ) {
    // Initialization runs first so that imported settings are applied on top of defaults and local
    // settings, not on an empty store.
    if( _store == null ) {
      initStore();
    }
    _store = importSettings( properties, _store, bSynchronizeMode );
  }

  /**
   * Import - and synchronize - preferences store with given properties.
   * 
   * @param properties
   *          Properties object to import.
   */
  public static IParasoftPreferenceStore importSettings( Properties properties, IParasoftPreferenceStore store,
                                                         boolean bSynchronizeMode ) {
    SourceControlPreferencesPatcher patcher = new SourceControlPreferencesPatcher( bSynchronizeMode );
    IParasoftPreferenceStore patchedStore = patcher.patchWithLocalSettings( store, new LocalSettings( properties ) );
    // Falls back to the given store when patching returns null, so the result is never null when
    // the argument is not.
    return patchedStore != null ? patchedStore : store;
  }

  /**
   * Return fully initialized source control preferences store.
   * 
   * @return source control store.
   */
  public synchronized IParasoftPreferenceStore getStore() {
    if( _store == null ) {
      initStore();
    }
    return _store;
  }

  /**
   * {@inheritDoc}
   */
  public synchronized void addIncompleteRepositoryDescription( RepositoryDescription repositoryDesc ) {
    _incompleteRepositories.add( repositoryDesc );
  }

  /**
   * {@inheritDoc}
   */
  public Set<RepositoryDescription> getIncompleteRepositories() {
    // The live set is returned, so callers see later additions and may change it.
    return _incompleteRepositories;
  }

  /**
   * {@inheritDoc}
   */
  public List<Properties> getInvalidRepositories() {
    // Called for its side effect: it forces store initialization, which is what fills the invalid
    // repositories list.
    verifyStore();
    return _invalidRepositories;
  }

  /**
   * Return preference store key for specified source control name.
   */
  public static String getStoreKey( String sVendorId ) {
    // The enabled flag of vendor "x" is stored under "com.ellelia.xtest.sourcecontrol.x", and its
    // settings under "com.ellelia.xtest.sourcecontrol.x." plus the setting key.
    return PREFIX_DOT + sVendorId;
  }

  /**
   * Return preference store keys of all settings of specified source control.
   */
  public static Collection<String> getSettingsKeys( String sVendorId ) {
    // The descriptor is used without a null check, so an unregistered vendor id fails here with a
    // NullPointerException.
    SourceControlDescriptor desc = ScmServiceRegistry.getDescriptor( sVendorId );
    Collection<String> result = new ArrayList<String>();
    Collection<String> keys = desc.getAllSettingsKeys();
    for( String sKey : keys ) {
      result.add( getSourceControlSettingsKeyPrefix( sVendorId ) + sKey );
    }
    return result;
  }

  /**
   * Return client settings key for specified source control name.
   */
  public static String getClientSettingsKey( String sVendorId ) {
    SourceControlDescriptor desc = ScmServiceRegistry.getDescriptor( sVendorId );
    if( desc != null ) {
      return getSourceControlSettingsKeyPrefix( sVendorId ) + desc.getClientSettingsKey();
    }
    Logger.getLogger().error( "Cannot find source control descriptor for: " + sVendorId ); //$NON-NLS-1$
    // An empty key is returned for an unknown vendor, after logging the error.
    return "";
  }

  /**
   * Return preference key prefix for settings for given Source Control name.
   */
  public static String getSourceControlSettingsKeyPrefix( String sVCMName ) {
    return getStoreKey( sVCMName ) + "."; //$NON-NLS-1$
  }

  /**
   * {@inheritDoc}
   */
  public boolean isAutoconfEnabled() {
    if( !verifyStore() ) {
      return false;
    }
    return getStore().getBoolean( SOURCE_CONTROL_AUTOCONF_KEY );
  }

  /**
   * {@inheritDoc}
   */
  public Properties getSettings( String sSCKey ) {
    Properties result = new Properties();
    if( !verifyStore() ) {
      return result;
    }
    Collection<String> keys = getSettingsKeys( sSCKey );
    for( String sKey : keys ) {
      String sValue = getStore().getString( sKey );
      // Blank values are treated as absent and left out of the result.
      if( UString.isEmptyTrimmed( sValue ) ) {
        // setting does not exist
        continue;
      }
      result.setProperty( sKey, sValue );
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  public String getSetting( String sSettingKey ) {
    if( !verifyStore() ) {
      return null;
    }
    return getStore().getString( sSettingKey );
  }

  /**
   * {@inheritDoc}
   */
  public String getClientSettings( String sSCKey ) {
    if( !verifyStore() ) {
      return null;
    }
    String sClientSettings = getStore().getString( getClientSettingsKey( sSCKey ) );
    // A blank value counts as unset and gives null; otherwise variables are resolved against the
    // context on every read.
    if( UString.isEmptyTrimmed( sClientSettings ) ) {
      return null;
    }
    return VariablesResolverUtil.performSubstitution( sClientSettings, _context );
  }

  /**
   * {@inheritDoc}
   */
  public void setClientSettings( String sSCKey, String sClientSettings ) {
    if( !verifyStore() ) {
      return;
    }
    // A blank value resets the key to its default, which is the vendor's registered default client
    // settings, if any, instead of storing blanks.
    if( UString.isEmptyTrimmed( sClientSettings ) ) {
      getStore().setToDefault( getClientSettingsKey( sSCKey ) );
    }
    else {
      getStore().setValue( getClientSettingsKey( sSCKey ), sClientSettings );
    }
  }

  /**
   * {@inheritDoc}
   */
  public void setSettings( String sSCKey, Properties settings ) {
    if( !verifyStore() ) {
      return;
    }
    for( Object key : settings.keySet() ) {
      String sRawKey = (String)key;
      String sValue = settings.getProperty( sRawKey );
      String sKey = getSourceControlSettingsKeyPrefix( sSCKey ) + sRawKey;
      // Blank values reset the key to default, so an empty setting cannot be stored.
      if( UString.isEmptyTrimmed( sValue ) ) {
        getStore().setToDefault( sKey );
      }
      else {
        getStore().setValue( sKey, sValue );
      }
    }
  }

  /**
   * Returns descriptions of repositories whose source control is enabled.
   * 
   * @return An array of repository descriptions.
   */
  public RepositoryDescription[] getEnabledRepositories() {
    if( !verifyStore() ) {
      return new RepositoryDescription[0];
    }
    return getRepositoryDescriptions( getStore(), true );
  }

  /**
   * {@inheritDoc}
   */
  public void removeSourceControlDescription( RepositoryDescription desc ) {
    if( !verifyStore() ) {
      return;
    }
    // Only the first matching entry is removed; if equal duplicates were stored, the rest stay.
    // Nothing is written when no entry matches.
    int index = -1;
    String[] asDescriptions = load( getStore() );
    for( int i = 0; i < asDescriptions.length; ++i ) {
      RepositoryDescription existingDesc = fromPropertiesString( asDescriptions[i], _context );
      if( (existingDesc != null) && existingDesc.equals( desc ) ) {
        index = i;
        break;
      }
    }
    if( index >= 0 ) {
      asDescriptions = UArrays.remove( asDescriptions, index );
      store( getStore(), asDescriptions );
    }
  }

  /**
   * Remove all definitions from preferences store.
   */
  public void removeAllDescriptions() {
    if( !verifyStore() ) {
      return;
    }
    store( getStore(), new String[0] );
  }

  /**
   * {@inheritDoc}
   */
  public boolean updateSourceControlDescription( RepositoryDescription source,
                                                 RepositoryDescription target )
  {
    if( !verifyStore() ) {
      return false;
    }
    // Only the first entry equal to source is replaced, in place, so the order of entries is kept.
    int index = -1;
    String[] asDescriptions = load( getStore() );
    for( int i = 0; i < asDescriptions.length; ++i ) {
      RepositoryDescription existingDesc = fromPropertiesString( asDescriptions[i], _context );
      if( (existingDesc != null) && existingDesc.equals( source ) ) {
        index = i;
        break;
      }
    }
    if( index >= 0 ) {
      asDescriptions[index] = toPropertiesString( target );
      store( getStore(), asDescriptions );
      return true;
    }
    return false;
  }

  /**
   * Serializes repository description to string. Methods <code>toPropertiesString</code> and
   * <code>fromPropertiesString</code> can be used to save repository description and load it later.
   * 
   * @param description
   *          repository description
   * @return properties string
   * @see #fromPropertiesString(String, IParasoftServiceContext)
   */
  public static String toPropertiesString( RepositoryDescription description ) {
    Properties props = description.toProperties();
    try {
      // Pairs are joined with '&' and '=' and values are URL-encoded in UTF-8;
      // fromPropertiesString must use the same separators, flag and encoding or stored entries
      // will not read back.
      return PropertiesUtil.propertiesToString( props, '&', '=', true, URL_ENCODING );
    }
    catch( UnsupportedEncodingException e ) {
      Logger.getLogger().warn( e );
      return "";
    }
  }

  /**
   * Parses repository description string and creates repository description. Methods
   * <code>toPropertiesString</code> and <code>fromPropertiesString</code> can be used to save
   * repository description and load it later.
   * 
   * @param sProperties
   *          properties string
   * @param context
   *          service context - allows for additional variable substitution
   * @return repository description or null if given string cannot be parsed or is invalid
   * @see #toPropertiesString(RepositoryDescription)
   */
  public static RepositoryDescription fromPropertiesString( String sProperties,
                                                            IParasoftServiceContext context )
  {
    RepositoryDescription description = null;
    Properties properties = null;
    try {
      properties = PropertiesUtil.loadPropertiesFromString( sProperties, '&', '=', true, URL_ENCODING );
    }
    catch( UnsupportedEncodingException e ) {
      Logger.getLogger().warn( e );
      return null;
    }
    // Variables are resolved only when a context is given, and a property is rewritten only when
    // resolution yields a different non-null value, so unresolvable values keep their raw text.
    if( context != null ) {
      for( Object key : properties.keySet() ) {
        String sValue = properties.getProperty( (String)key );
        String sResolvedValue = VariablesResolverUtil.performSubstitution( sValue, context );
        if( (sResolvedValue != null) && !sValue.equals( sResolvedValue ) ) {
          properties.setProperty( (String)key, sResolvedValue );
        }
      }
    }
    // An IllegalArgumentException from building the description is logged and turned into a null
    // result instead of being thrown, matching how encoding failures are handled above.
    try {
      description = ScmUtil.getDescription( properties );
    }
    catch( IllegalArgumentException e ) {
      Logger.getLogger().warn( e );
    }
    return description;
  }

  /**
   * {@inheritDoc}
   */
  public RepositoryDescription lookUpRepository( IRepositoryProperties properties,
                                                 IRepositoryProperties.RepositoryComparison comparison )
  {
    RepositoryDescription[] aDescriptions = getEnabledRepositories();
    return lookUpRepository( aDescriptions, properties, comparison );
  }

  /**
   * Finds first repository description, if exists, whose repository properties are equal to the
   * given repository properties.
   * 
   * @param comparison
   *          The repository comparison type to be used for comparisons based on case-insensitivity
   *          of path components.
   * @return A matched repository description or <code>null</code> if none was matched.
   */
  public static RepositoryDescription lookUpRepository( RepositoryDescription[] aDescriptions,
                                                        IRepositoryProperties properties,
                                                        IRepositoryProperties.RepositoryComparison comparison )
  {
    RepositoryDescription result = null;
    for( RepositoryDescription desc : aDescriptions ) {
      IRepositoryProperties userProperties = desc.getRepositoryProperties();
      // Returns the first match in array order, so earlier stored entries win when several match.
      if( userProperties.equalsRepository( properties, comparison ) ) {
        result = desc;
        break;
      }
    }
    return result;
  }

  /**
   * Create preferences store, fill it with local settings, init local settings patching with
   * defaults.
   */
  private void initStore() {
    // Defaults must be registered before local settings are applied, so that patched values and
    // setToDefault calls work against known defaults.
    _store = PreferencesServiceUtil.getPreferencesStore( _context );
    if( _store == null ) {
      return;
    }
    setDefaultPreferences();
    Properties localSettings = _context.getPreferences();
    if( !localSettings.isEmpty() ) {
      // isAutoconfEnabled goes back through verifyStore and getStore; this works only because
      // _store is already set here, otherwise initStore would recurse. Auto-configuration
      // synchronizes only outside command-line mode.
      final boolean bSynchronizeMode = isAutoconfEnabled() && !UApplication.isCommandLineMode();
      final SourceControlPreferencesPatcher patcher = new SourceControlPreferencesPatcher( bSynchronizeMode );
      final SourceControlPreferencesPatcher.PatchingResult patchingResult =
          patcher.patchWithLocalSettingsExt( _store, localSettings );
      // A null patching result leaves the freshly created store with defaults only, and no
      // problems or invalid repositories are recorded.
      if( patchingResult == null ) {
        return;
      }
      final IParasoftPreferenceStore patchedStore = patchingResult.getStore();
      final String[] problems = patchingResult.getProblems();
      if( problems != null ) {
        for( String sProblemMessage : problems ) {
          SetupProblemsUtil.reportSourceControlMisconfig( sProblemMessage, _context );
        }
      }
      final List<Properties> invalidRepositories = patchingResult.getInvalidRepositories();
      if( invalidRepositories != null ) {
        // Invalid repositories accumulate here and are never cleared, so each initialization adds
        // to the list.
        _invalidRepositories.addAll( invalidRepositories );
      }
      // A null patched store means the original store stays in use.
      if( patchedStore != null ) {
        _store = patchedStore;
      }
    }
  }

  /**
   * Registers default client settings of all source controls in the store.
   */
  public void setDefaultPreferences() {
    if( _store == null ) {
      return;
    }
    Collection<SourceControlDescriptor> allDesc = ScmServiceRegistry.getAllDescriptors();
    for( SourceControlDescriptor desc : allDesc ) {
      String sVendorId = desc.getVendorId();
      String sClientKey = getClientSettingsKey( sVendorId );
      // Vendors without default client settings get no default entry.
      if( desc.getDefaultClientSettings() != null ) {
        _store.setDefault( sClientKey, desc.getDefaultClientSettings() );
      }
    }
  }

  @Override
  public String toString() {
    // toString works on _store directly and does not initialize it.
    if( _store == null ) {
      return "Source control store is not initialized!"; // not supposed
      // to happen
    }
    StringBuilder sb = new StringBuilder();
    final Collection<SourceControlDescriptor> vcmList = ScmServiceRegistry.getAllDescriptors();
    int idx = 1;
    sb.append( "Source control statuses: " ).append( IStringConstants.LINE_SEPARATOR ); //$NON-NLS-1$
    for( SourceControlDescriptor desc : vcmList ) {
      String sName = desc.getVendorId();
      String sEnableKey = getStoreKey( sName );
      // getSettings may initialize the store through verifyStore, but _store is already non-null
      // here.
      Properties settings = getSettings( sName );
      boolean bEnabled = _store.getBoolean( sEnableKey );
      sb.append( "    " ); //$NON-NLS-1$
      sb.append( String.valueOf( idx ) ).append( ". " ); //$NON-NLS-1$
      sb.append( sName );
      sb.append( " (" ).append( bEnabled ? "enabled" : "disabled" ); //$NON-NLS-1$ //$NON-NLS-2$
      if( !settings.isEmpty() ) {
        sb.append( ", " ).append( settings.toString() ); //$NON-NLS-1$
      }
      sb.append( ')' ).append( IStringConstants.LINE_SEPARATOR );
      idx++;
    }
    sb.append( "Repository Descriptions: " ).append( IStringConstants.LINE_SEPARATOR ); //$NON-NLS-1$
    RepositoryDescription[] aDescriptions = getRepositoryDescriptions( _store, false );
    for( int i = 0; i < aDescriptions.length; ++i ) {
      sb.append( "    " ); //$NON-NLS-1$
      sb
          .append( String.valueOf( i + 1 ) )
          .append( ". " )
          .append( aDescriptions[i].toString() ); //$NON-NLS-1$
      sb.append( IStringConstants.LINE_SEPARATOR );
    }
    return sb.toString();
  }

  /**
   * Returns descriptions of repositories defined in the given store.
   * 
   * @param store
   *          Source control store from which array can be loaded
   * @param bOnlyEnabled
   *          Include only enabled repositories.
   * @return An array of repository descriptions.
   */
  private RepositoryDescription[] getRepositoryDescriptions( IParasoftPreferenceStore store,
                                                             boolean bOnlyEnabled )
  {
    // Each stored entry is parsed independently; entries that fail to parse come back as null from
    // fromPropertiesString and are silently skipped, so one corrupt entry does not hide the
    // others.
    String[] asDescriptions = load( store );
    List<RepositoryDescription> result = new ArrayList<RepositoryDescription>( asDescriptions.length );
    for( String repos : asDescriptions ) {
      RepositoryDescription description = fromPropertiesString( repos, _context );
      // With bOnlyEnabled, the vendor's enabled flag is read from the store for every entry, so a
      // repository whose source control is disabled stays stored but is not returned.
      if( (description != null)
          && (!bOnlyEnabled || isSourceControlEnabled( description.getVendorId() )) )
      {
        result.add( description );
      }
    }
    return result.toArray( new RepositoryDescription[result.size()] );
  }

  /**
   * Entries are joined with a newline, so a serialized description must not contain a raw newline;
   * toPropertiesString URL-encodes values, which keeps that true for values it writes.
   */
  static void store( IParasoftPreferenceStore store, String[] asDescriptions ) {
    store.setValue( DEFINED_SOURCE_CONTROLS_KEY, PreferenceUtil.arrayToPrefString( asDescriptions,
                                                                                   SOURCE_CONTROLS_SEPARATOR ) );
  }

  /**
   * An empty or absent value yields an empty array rather than one empty entry, so callers can
   * append to the result and get exactly one element.
   */
  private static String[] load( IParasoftPreferenceStore store ) {
    String sValue = store.getString( DEFINED_SOURCE_CONTROLS_KEY );
    if( UString.isEmpty( sValue ) ) {
      return new String[0];
    }
    return PreferenceUtil.prefStringToArray( sValue, SOURCE_CONTROLS_SEPARATOR );
  }

  /**
   * getStore initializes the store if needed; the store is still null when the preferences service
   * returns none.
   */
  private boolean verifyStore() {
    IParasoftPreferenceStore store = getStore();
    if( store == null ) {
      Logger.getLogger().warn( "Null source control preferences store!" );
      return false;
    }
    return true;
  }

}
