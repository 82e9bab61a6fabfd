package com.ellelia.xtest.scontrol.preferences;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.preferences.PreferenceStoreUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsFilter;
import com.ellelia.xtest.preference.api.localsettings.LocalSettings;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlDescriptor;
import com.ellelia.xtest.scontrol.internal.api.ScmServiceRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Can patch source control preferences with local settings.
 */
public class SourceControlPreferencesPatcher {

  private final boolean _bSynchronizeMode;

  /**
   * Constructor.
   *
   * @param bSynchronizeMode boolean indicating the client settings synchronize mode.
   * In both modes, source controls not described in the local settings are disabled.<br>
   * When <code>true</code>, existing repository configurations matching those
   * described in local settings are preserved, repositories without a match
   * are marked as requiring user input, and client settings are left untouched.<br>
   * When <code>false</code>, the source controls described in local settings
   * are enabled and their repository descriptions and client settings
   * are taken from the local settings.
   */
  public SourceControlPreferencesPatcher( boolean bSynchronizeMode ) {
    _bSynchronizeMode = bSynchronizeMode;
  }

  /**
   * Patches preferences with local settings if needed.
   * <p>
   * If local settings contain any repositories,
   * the operation on <code>store</code> will be performed.
   *
   * @param store source control parameters substituted by included store.
   * @param properties local settings.
   * @return patched store; if no local settings supplied, returns <code>store</code>.
   * @see {@link #patchWithLocalSettingsExt(IParasoftPreferenceStore, Properties)}
   */
  public IParasoftPreferenceStore patchWithLocalSettings(
      IParasoftPreferenceStore store, Properties properties ) {
    PatchingResult result = patchWithLocalSettingsExt( store, properties );
    return result != null ? result.getStore() : store;
  }

  /**
   * Patches preferences with local settings if needed.
   * If local settings contain not supported repositories,
   * <code>getInvalidRepositories()</code> method will contain a list
   * of this repositories.
   *
   * @param store source control parameters (see {@link SourceControlPreferences}).
   * @param properties local settings.
   * @return patching result, or <code>null</code> if reading local settings failed.
   */
  @SuppressWarnings("boxing")
  public PatchingResult patchWithLocalSettingsExt(
      IParasoftPreferenceStore store, Properties properties ) {
    // A null properties object means there are no local settings, so the store is returned
    // unchanged with no problems and no invalid repositories.
    if( properties == null ) {
      return new PatchingResult( store );
    }

    // Verify correctness of configuration
    Logger.getLogger().info( "Reading local settings for source controls..." );
    final LocalSettings localSettings;
    if( properties instanceof LocalSettings ) {
      localSettings = (LocalSettings)properties;
    } else {
      localSettings = new LocalSettings( properties );
    }
    RepositoryDescriptionReader localSettingsReader = new RepositoryDescriptionReader();
    String [] asProblems = null;
    try {
      ILocalSettingsFilter keysFilter = RepositoryDescriptionReader.getKeysFilter();
      asProblems = localSettingsReader.read( localSettings.getProperties( keysFilter ) );
    } catch( IllegalArgumentException exc ) {
      Logger.getLogger().error( "Reading local settings failed: " + exc.getMessage() );
      // Returning null, not a result, tells the caller that reading failed.
      return null;
    }

    final String [] enabledVendors = localSettingsReader.getEnabledVendors();
    // When the reader found nothing, the store is not copied or patched; only synchronize mode
    // turns off source controls missing from the enabled vendor list.
    if( localSettingsReader.isEmpty() ) {
      if( _bSynchronizeMode ) {
        // disable source controls not enabled in local settings
        disableOtherSourceControls( store, null, enabledVendors );
      }
      return new PatchingResult( store, asProblems, localSettingsReader.getInvalidRepositories() );
    }

    // Patch the store with the local settings
    final IParasoftPreferenceStore finalStore = PreferenceStoreUtil.patchWithLocalSettings( store,
        Collections.EMPTY_MAP, properties );

    // Descriptions and client settings are written into the patched copy, never into the original
    // store, so the copy must be created first.
    updateRepositoryDescriptions( finalStore, localSettingsReader );
    updateClientSettings( finalStore, localSettingsReader );
    return new PatchingResult( finalStore, asProblems, localSettingsReader.getInvalidRepositories() );
  }

  @SuppressWarnings("boxing")
  private void updateRepositoryDescriptions( IParasoftPreferenceStore store,
      RepositoryDescriptionReader reader ) {
    RepositoryDescription[] storeDescriptions =
        new SourceControlPreferences( store ).getRepositoryDescriptions();
    RepositoryDescription[] descriptions = reader.getRepositoryDescriptions();
    final String [] asEnabledVendors = reader.getEnabledVendors();
    // If both arrays are empty there is nothing to enable. In synchronize mode every registered
    // source control is still disabled, because the enabled set is empty.
    if( UArrays.isEmpty( descriptions ) && UArrays.isEmpty( asEnabledVendors ) ) {
      if( _bSynchronizeMode ) {
        // disable source controls not enabled in local settings
        disableOtherSourceControls( store, null, asEnabledVendors );
      }
      return; // nothing to do
    }
    // Everything is disabled first and then re-enabled below, so a vendor listed in local settings
    // ends up enabled even if it was disabled earlier.
    disableOtherSourceControls( store, descriptions, asEnabledVendors );

    List<String> newValues = new ArrayList<>( descriptions.length );
    // Enabling only happens outside synchronize mode; in synchronize mode the existing enabled
    // flags are left as they are, apart from the disabling above.
    for( String sEnabledVendor : asEnabledVendors ) {
      if( !_bSynchronizeMode ) {
        enableSourceControl( store, sEnabledVendor );
      }
    }
    for( RepositoryDescription desc : descriptions ) {
      if( !_bSynchronizeMode ) {
        enableSourceControl( store, desc.getVendorId() );
      }

      if( !_bSynchronizeMode ) {
        newValues.add( SourceControlPreferences.toPropertiesString( desc ) );
      } else {
        // In synchronize mode the stored description wins over the local-settings one when the two
        // match, so locally entered data survives.
        RepositoryDescription localDesc = findMatching( storeDescriptions, desc );
        if( localDesc != null ) {
          newValues.add( SourceControlPreferences.toPropertiesString( localDesc ) );
        } else {
          // A repository with no stored match is still written out, but it is flagged so the user
          // has to complete it.
          desc.setUserInputRequired( true );
          newValues.add( SourceControlPreferences.toPropertiesString( desc ) );
        }
      }
    }

    String[] asDescriptions = newValues.toArray( new String[ newValues.size() ] );
    // The stored descriptions are replaced by this list, so any repository not in local settings
    // is dropped.
    SourceControlPreferences.store( store, asDescriptions );
  }

  private static void enableSourceControl( IParasoftPreferenceStore store, String sEnabledVendor ) {
    String storeKey = SourceControlPreferences.getStoreKey( sEnabledVendor );
    store.setValue( storeKey, true );
  }

  private void updateClientSettings( IParasoftPreferenceStore store,
      RepositoryDescriptionReader reader ) {
    // if we're using the synchronization mode, we should not override the
    // existing client settings
    if( _bSynchronizeMode ) { return; }
    Map<String, Properties> settingsMap = reader.getClientSettingsMap();
    for( Map.Entry<String, Properties> entry : settingsMap.entrySet() ) {
      String sVCMName = entry.getKey();
      Properties settings = entry.getValue();
      for( Object key : settings.keySet() ) {
        String sKey = (String)key;
        String sValue = settings.getProperty( sKey );
        // Skipping null values guards against keys whose value is not a String, because
        // getProperty returns null for those.
        if( sValue == null ) {
          continue;
        }
        // Each key is stored under the vendor's settings prefix, so keys from different source
        // controls cannot collide.
        String storeKey =
            SourceControlPreferences.getSourceControlSettingsKeyPrefix( sVCMName ) + sKey;
        store.setValue( storeKey, sValue );
      }
    }
  }

  /**
   * This sets every registered source control whose vendor id appears neither in descriptions nor
   * in asEnabledVendors to disabled. A null descriptions array is allowed, but asEnabledVendors
   * must not be null.
   */
  private static void disableOtherSourceControls( IParasoftPreferenceStore store,
      RepositoryDescription[] descriptions, String[] asEnabledVendors ) {
    Set<String> enabledKeys = new HashSet<>();
    if( descriptions != null ) {
      for( RepositoryDescription desc : descriptions ) {
        enabledKeys.add( desc.getVendorId() );
      }
    }
    for( String sVendor : asEnabledVendors ) {
      enabledKeys.add( sVendor );
    }
    Collection<SourceControlDescriptor> allDescriptors = ScmServiceRegistry.getAllDescriptors();
    for( SourceControlDescriptor desc : allDescriptors ) {
      if( !enabledKeys.contains( desc.getVendorId() ) ) {
        // disable each source control that is not enabled in local settings
        String storeKey = SourceControlPreferences.getStoreKey( desc.getVendorId() );
        store.setValue( storeKey, false );
      }
    }
  }

  /**
   * Looks up the local repository matching the given one, ignoring local data.
   */
  public static RepositoryDescription findMatching( RepositoryDescription[] localRepositories,
      RepositoryDescription concertoRepository ) {
    IRepositoryProperties concertoProps = concertoRepository.getRepositoryProperties();
    return SourceControlPreferences.lookUpRepository( localRepositories,
        concertoProps, IRepositoryProperties.RepositoryComparison.IgnoreLocalData );
  }

  /**
   * This holds the store to use along with any reading problems and repositories that local
   * settings listed but could not support.
   */
  public static class PatchingResult {

    public PatchingResult( IParasoftPreferenceStore store ) {
      // With no settings read, the result carries an empty problem list and no invalid
      // repositories.
      this( store, UString.EMPTY );
    }

    public PatchingResult( IParasoftPreferenceStore store, String[] asProblems ) {
      this( store, asProblems, Collections.EMPTY_LIST );
    }

    public PatchingResult( IParasoftPreferenceStore store, String[] asProblems,
        List<Properties> invalidRepositories ) {
      _store = store;
      _asProblems = asProblems;
      _invalidRepositories = invalidRepositories;
    }

    public IParasoftPreferenceStore getStore() {
      return _store;
    }

    public String[] getProblems() {
      return _asProblems;
    }

    public List<Properties> getInvalidRepositories() {
      return _invalidRepositories;
    }

    private final IParasoftPreferenceStore _store;
    private final String[] _asProblems;
    private final List<Properties> _invalidRepositories;
  }
}
