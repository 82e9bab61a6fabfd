/*
 * Merges the data stores of license definition storages into one preference store. The storages
 * can come from a license service, modules, a list or an array. Each entry point turns its input
 * into an array and hands it to the array overload. That overload keeps one store per URL and
 * returns it directly when only one remains. Otherwise it patches every unique store into a new
 * clean store. Two store checks return fixed answers.
 */
package com.ellelia.xtest.lic.client;

import com.ellelia.xtest.common.preferences.PPreferenceStore;
import com.ellelia.xtest.common.preferences.PreferenceUtil;
import com.ellelia.xtest.lic.client.internal.service.LicenseService;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class LicenseStoreUtil {

  private LicenseStoreUtil() {
    // hide ctor
  }
  
  public static IParasoftPreferenceStore getStore( ILicenseService service ) {
    // A service of any other type is logged and answered with an empty clean store, so this path
    // does not return null.
    if( !(service instanceof LicenseService) ) {
      Logger.getLogger().error( "Expected LicenseService. Got: "+service );
      return PPreferenceStore.getCleanInstance();
    }
    List<LicenseDefinitionStorage> storages = 
        ((LicenseService)service).getStorages();
    LicenseDefinitionStorage[] aStorages = 
        storages.toArray( new LicenseDefinitionStorage[storages.size()] );

    return getStore(aStorages);    
  }

  
  
  public static IParasoftPreferenceStore getStore( LicenseModule[] aModules ) {
    LicenseDefinitionStorage[] aStorages = new LicenseDefinitionStorage[aModules.length];
    for (int i = 0; i < aModules.length; i++) {
      aStorages[i] = aModules[i].getDefinitionStorage();
    }
    return getStore(aStorages);    
  }

  public static IParasoftPreferenceStore getStore( List<LicenseDefinitionStorage> storages ) {
    LicenseDefinitionStorage[] array = storages.toArray( 
        new LicenseDefinitionStorage[storages.size()] );

    return getStore(array);    
  }

  
  public static IParasoftPreferenceStore getStore( LicenseDefinitionStorage[] aDefinitions ) {
    IParasoftPreferenceStore[] aUniqueStores = getUniqueStores(aDefinitions);
    // For example, three modules sharing one URL reduce to one store, which is returned as the
    // same object rather than a merged copy.
    if( aUniqueStores.length == 1 ) {
      // short-circuit if all modules use the same URL
      return aUniqueStores[0];
    }
    
    IParasoftPreferenceStore result = PPreferenceStore.getCleanInstance();
    // Stores are patched in the order the HashMap returns them, which is unspecified. If two
    // stores share a key, which one prevails is not fixed.
    for( IParasoftPreferenceStore moduleStore : aUniqueStores ) {
      PreferenceUtil.patchWithPreferenceStore( result, moduleStore );
    }
    return result;
  }

  
  public static boolean hasLicenseSettings( IParasoftPreferenceStore store ) {
    return false;
  }
  
  
  public static boolean licenseSettingsEqual( IParasoftPreferenceStore oldStore, Properties modified ) {   
    return true;
  }

  
  
  public static IParasoftPreferenceStore[] getUniqueStores( 
      LicenseDefinitionStorage[] aDefinitions ) 
{
    Map<String,IParasoftPreferenceStore> storesMap = new HashMap<String, IParasoftPreferenceStore>();
    for( LicenseDefinitionStorage aDefinition : aDefinitions ) {
      IParasoftPreferenceStore moduleStore = aDefinition.getDataStore();
      // The first store seen for each URL is kept and later ones with that URL are dropped. Empty
      // input yields an empty array, so getStore returns a clean store with nothing patched.
      if( !storesMap.containsKey( moduleStore.getURL() ) ) {
        storesMap.put( moduleStore.getURL(), moduleStore );
      }
    }
    
    Collection<IParasoftPreferenceStore> stores = storesMap.values();
    return stores.toArray( new IParasoftPreferenceStore[stores.size()] );
  }

}
