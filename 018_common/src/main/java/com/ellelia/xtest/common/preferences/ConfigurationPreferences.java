/*
 * Configuration preferences: store-backed locations for user configurations, custom rules and the
 * rule document, plus local-storage fallbacks, with three store keys exposed to local settings
 * through a nested provider. It also tracks a current engine id, seeded from the first enabled
 * engine in the engines preferences.
 */
package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.common.ParasoftConstants;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.PreferenceStoreKeysUtil;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsTypes;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

final class ConfigurationPreferences extends AbstractPreferences implements IConfigurationPreferences{
  
  /**
   * Field initializers run after the super constructor, so getContext() already holds the context
   * here; the value is null when no engine is enabled or the engine preferences are unavailable.
   */
  private String _engineId = getEnabledEngineId();
  
  ConfigurationPreferences( IParasoftServiceContext context ){
    super( context, new ConfigurationLocalSettingsProvider( context ) );
  }
  
  @Override
  public boolean isRemoteRuleDoc(){
    // True whenever the store has no "report.rules" entry.
    return ! getStore().contains( "report.rules" );
  }

  @Override
  public String getRuleDocLocation(){
    IParasoftPreferenceStore store = getStore();
    return PreferenceStoreKeysUtil.getPublicValue( store, "report.rules" );
  }
    
  @Override
  public String getUserConfigsLocation(){
    IParasoftPreferenceStore store = getStore();
    return PreferenceStoreKeysUtil.getPublicValue( store, "configuration.dir.user" );
  }
  
  @Override
  public String getUserCustomRulesLocation(){
    IParasoftPreferenceStore store = getStore();
    return PreferenceStoreKeysUtil.getPublicValue( store, "rule.dir.user" );
  }

  @Override
  public String getInternalUserConfigsLocation(){
    // Built from the local storage directory, not from the store, so preference changes do not
    // affect it.
    File stateDir = FileUtil.getLocalStorageDir( getContext(), "com.ellelia.xtest.configuration" );
    File configDir = new File( stateDir, "user_configs" );
    return configDir.getAbsolutePath();
  }
  
  @Override
  public String getDefaultActiveTestConfigurationUrl(){
    return getStore().getString( "configuration.active.default" );
  }

  @Override
  public String getDisplayName(){
    return Messages.ConfigPreferences_Name;
  }

  @Override
  public String getId(){
    return "configuration.preferences.id";
  }

  @Override
  public String getLocalSuppressionsLocation(){
    IParasoftServiceContext context = getContext();
    Properties preferences = context.getPreferences();
    // Read from the context's raw Properties rather than the store; only a non-blank value is
    // used, otherwise the suppressions local storage directory is returned.
    String location = (String)preferences.get( "suppression.local.dir" );
    if (UString.isNonEmptyTrimmed( location )){
      return location;
    }
    File defaultSuppressionsLocation = FileUtil.getLocalStorageDir( getContext(), "com.ellelia.xtest.suppressions" );
    return defaultSuppressionsLocation.getAbsolutePath();
  }   
  
  @Override
  public void setCurrentEngineId( String engineId ){
    // Blank ids are ignored and the previous id stays.
    if( UString.isNonEmptyTrimmed( engineId ) ){
      _engineId = engineId;
    }      
  }
    
  private String getEnabledEngineId(){
    final IEnginesPreferences preferences = PreferencesServiceUtil.getPreferences( IEnginesPreferences.class, getContext() );
    if (preferences == null){
      Logger.getLogger().debug( "Unable to obtain engine id for null IEnginesPreferences" ); //$NON-NLS-1$
      return null;
    }
    
    final List<String> engineIds = preferences.getEngineIds();
    // Engines are checked in getEngineIds order and the first enabled one wins, converted through
    // getToolIdentifier; e.g. with engine A disabled and B enabled, the result is B's tool
    // identifier.
    for( String sEngineId : engineIds ){
      if( preferences.isEnabled( sEngineId ) ){
        return ParasoftConstants.getToolIdentifier( sEngineId );
      }
    }
    return null;
  }
  
  private static class ConfigurationLocalSettingsProvider extends AbstractLocalSettingsProvider{
    
    ConfigurationLocalSettingsProvider( IParasoftServiceContext context ){
     super( context );
    }
    
    @Override
    protected List<LocalSettingsKey> createLocalSettingsKeys(){
      // Each key uses the same name for local settings and the store, so getPreferencesKeys yields
      // exactly these three names.
      List<LocalSettingsKey> result = new ArrayList<LocalSettingsKey>();
      result.add( new LocalSettingsKey( "configuration.dir.user", "configuration.dir.user", ILocalSettingsTypes.KeyType.NORMAL ));
      result.add( new LocalSettingsKey( "report.rules", "report.rules", ILocalSettingsTypes.KeyType.NORMAL ));
      result.add( new LocalSettingsKey( "rule.dir.user", "rule.dir.user", ILocalSettingsTypes.KeyType.NORMAL ));
      
      return result;
    }    
  }
}
