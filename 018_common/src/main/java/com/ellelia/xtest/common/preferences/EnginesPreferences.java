/*
 * Per-engine preferences for every IAnalyzerRunnerService found in the context, stored under keys
 * formed from the engine id, a dot and an option key. Defaults come from each engine's option
 * descriptions, and only the first engine whose defaults all validate is enabled by default. The
 * engine list is fetched from ServiceUtil on each call, so lookups reflect the services present at
 * that moment. A nested provider lists each engine's enabled key and option keys for local
 * settings.
 */
package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.analyzers.api.runner.EngineDescription;
import com.ellelia.xtest.analyzers.api.runner.IAnalyzerRunnerService;
import com.ellelia.xtest.analyzers.api.runner.ICQARunnerService;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.List;

public final class EnginesPreferences extends AbstractPreferences implements IEnginesPreferences {

  
  
  EnginesPreferences( IParasoftServiceContext context ){
    super( context, new EnginesLocalSettingsProvider( context ) );
  }
  
  @Override
  protected void setDefaultPreferences( IParasoftPreferenceStore store ){
    super.setDefaultPreferences( store );
 
    // Set once the first fully valid engine is found, so later valid engines get no enabled
    // default.
    boolean bEngineEnabled = false;
    List<IAnalyzerRunnerService> services = ServiceUtil.getServices( IAnalyzerRunnerService.class,getContext() );
    for( IAnalyzerRunnerService runner : services ) {
      EngineDescription engineDesc = runner.getEngineDescription();
      String sEngineId = engineDesc.getEngineId();
      EngineDescription.EngineOption[] options = engineDesc.getOptions();
      boolean bAllValid = true;

      try{
        for( EngineDescription.EngineOption option : options ) {
          String defaultValue = option.getDefaultValue();
          // Only non-empty defaults are written, yet validation below still runs on every default,
          // empty ones included.
          if( UString.isNonEmpty( defaultValue ) ) {
            store.setDefault( getEngineKey( sEngineId, option.getKey() ), defaultValue );
          }
          // A non-null result from validate marks the option invalid.
          if( option.validate( defaultValue ) != null ) {
            bAllValid = false;
          }
        }
      }
      catch( Throwable thr ){
        Logger.getLogger().warn( thr );
      }

      // Example: runners A with one invalid default and B with all valid defaults give only
      // "B.engine.enabled" a default of true.
      if( bAllValid && !bEngineEnabled ) {
        bEngineEnabled = true;
        store.setDefault( getEngineKey( sEngineId, "engine.enabled" ), true );
      }
    }
  }
  
  @Override
  public List<String> getEngineIds(){
    List<String> engineIds = new ArrayList<String>(); 
    List<IAnalyzerRunnerService> services = ServiceUtil.getServices( IAnalyzerRunnerService.class,getContext() );
    for( IAnalyzerRunnerService runner : services ) {
      EngineDescription engineDesc = runner.getEngineDescription();
      String sEngineId = engineDesc.getEngineId();
      engineIds.add( sEngineId );
    }
    return engineIds;
  }

  @Override
  public List<String> getOptionKeys(String sEngineId){
    EngineDescription description = getEngineDescription( sEngineId );
    if( description == null ){
      // Null means no such engine, whereas an engine without options yields an empty list.
      return null;
    }
    List<String> keys = new ArrayList<String>();
    for( EngineDescription.EngineOption option : description.getOptions() ) {
      String sEngineKey = getEngineKey( sEngineId, option.getKey() );
      keys.add( sEngineKey );
    }
    return keys;
  }

  
  @Override
  public boolean isCQASupported( String sEngineId ){
    IAnalyzerRunnerService engine = getEngine( sEngineId );
    if( engine == null ){
      return false;
    }
    return engine instanceof ICQARunnerService;
  }

  @Override
  public ICQARunnerService.ConfigCQAStatus verifyCQAConfig( ITestConfiguration config, String sEngineId, IParasoftServiceContext context ){
    IAnalyzerRunnerService engine = getEngine( sEngineId );
    if( engine instanceof ICQARunnerService ){

      ICQARunnerService cqaEngine = (ICQARunnerService)engine;
      return cqaEngine.verifyCQAConfig( config, context );
    }
    // Unknown ids reach this path too, because getEngine returns null and null fails instanceof.
    Logger.getLogger().warn( "Not a CQA engine - no queries for CQA validation are valid: " + sEngineId );
    return new ICQARunnerService.ConfigCQAStatus(false, null);
  }

  @Override
  public boolean isEnabled( String sEngineId ){
    return getStore().getBoolean( getEngineKey( sEngineId, "engine.enabled" ) );
  }

  @Override
  public String getOptionValue( String sEngineId, String sEngineOptionId ){
    return getStore().getString( getEngineKey( sEngineId, sEngineOptionId ) );
  }
  
  private static String getEngineKey(final String sEngineId, final String sKeyActualSuffix ){
    // E.g. engine "x" and suffix "engine.enabled" give "x.engine.enabled".
    return sEngineId + "." + sKeyActualSuffix;
  }

  @Override
  public String getDisplayName(){
    return Messages.EnginesPreferences_Name;
  }

  @Override
  public String getId(){
    return "engines.preferences.id";
  }
 
  private IAnalyzerRunnerService getEngine( String sEngineId ){
    List<IAnalyzerRunnerService> services = ServiceUtil.getServices( IAnalyzerRunnerService.class,getContext() );
    for( IAnalyzerRunnerService runner : services ) {
      EngineDescription engineDesc = runner.getEngineDescription();
      // sEngineId must not be null, since equals is called on it; the first runner with a matching
      // id wins.
      if( sEngineId.equals( engineDesc.getEngineId() ) ) {
        return runner;
      }
    }
    return null;
  }
  
  private EngineDescription getEngineDescription( String sEngineId ){
    List<IAnalyzerRunnerService> services = ServiceUtil.getServices( IAnalyzerRunnerService.class,getContext() );
    for( IAnalyzerRunnerService runner : services ) {
      EngineDescription engineDesc = runner.getEngineDescription();
      if( sEngineId.equals( engineDesc.getEngineId() ) ) {
        return engineDesc;
      }
    }
    return null;    
  }
  
  private static class EnginesLocalSettingsProvider extends AbstractLocalSettingsProvider{
    
    EnginesLocalSettingsProvider( IParasoftServiceContext context ){
     super( context );
    }
    
    @Override
    protected List<LocalSettingsKey> createLocalSettingsKeys(){
      // Lists the enabled key and one key per option for each engine, the same keys that isEnabled
      // and getOptionValue read.
      List<LocalSettingsKey> result = new ArrayList<LocalSettingsKey>();
      
      List<IAnalyzerRunnerService> services = ServiceUtil.getServices( IAnalyzerRunnerService.class,getContext() );
      for( IAnalyzerRunnerService runner : services ) {
        EngineDescription engineDesc = runner.getEngineDescription();
        String sEngineId = engineDesc.getEngineId();
        
        String sEnabledKey = getEngineKey( sEngineId, "engine.enabled" );
        result.add( new LocalSettingsKey( sEnabledKey ) );
        
        for( EngineDescription.EngineOption option : engineDesc.getOptions() ) {
          String sOptionKey = getEngineKey( sEngineId, option.getKey() );
          result.add( new LocalSettingsKey( sOptionKey ) );
        }
      }
      
      return result;
    }
  }

}
