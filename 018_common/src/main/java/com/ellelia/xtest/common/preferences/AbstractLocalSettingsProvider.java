package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsProvider;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsTypes;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsTypes.ExportImportType;
import com.ellelia.xtest.preference.api.localsettings.LocalSettings;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

/**
 * Abstract class that can be extended for patching an IParasoftPreferenceStore 
 * with Localsettings values.
 */
public abstract class AbstractLocalSettingsProvider implements ILocalSettingsProvider {

  /**
   * Returned by getContext; patchStore reads its preferences.
   */
  private IParasoftServiceContext _context = null;

  // Cache of local settings key instances per import/export type
  private final Map<ExportImportType, List<LocalSettingsKey>> _localSettingsKeysMap = 
    new HashMap<ExportImportType, List<LocalSettingsKey>>();
  
  protected AbstractLocalSettingsProvider( IParasoftServiceContext context ) {
    _context = context;
  }

  /**
   * Initializes the received store and patches it with the preferences of the service context.
   * 
   * @see com.ellelia.xtest.preference.api.localsettings.ILocalSettingsProvider#patchStore(com.ellelia.xtest.preference.api.IParasoftPreferenceStore)
   */
  public void patchStore( IParasoftPreferenceStore store ) {
    // initialize runs before the import so that imported values override the defaults it sets.
    IParasoftServiceContext context = getContext();
    // Modify the existing store defaults.
    initialize( store );
    // Use the context preferences to patch the store.
    Properties localSettings = context.getPreferences();
    // An empty set skips the import entirely; a null return from getPreferences would throw here.
    if( !localSettings.isEmpty() ) {
      importSettings( localSettings, store );
    }
  }
    
  /**
   * Return the LocalSettingsKey instances that represent Localsettings keys 
   * that are exchanged with the current preference store instance.
   * 
   * @return List of LocalSettingsKey instances that represent
   * properties stored in the Localsettings store, that should be read into or 
   * written to the Parasoft preference store in use.
   */
  public final List<LocalSettingsKey> getKeys() {
    return getKeys( ExportImportType.FULL );
  }

  /**
   * Return the LocalSettingsKey instances that represent Localsettings keys 
   * that are imported/exported with the current preference store instance.
   * 
   * @return List of LocalSettingsKey instances that represent
   * properties stored in the Localsettings store, that should be read into or 
   * written to the Parasoft preference store in use.
   */
  public final List<LocalSettingsKey> getKeys( ExportImportType importType ) {
    // Not synchronized, so concurrent first calls may compute and store the keys more than once.
    List<LocalSettingsKey> lsKeys = _localSettingsKeysMap.get( importType );
    if( lsKeys == null ) {
      // FULL is the base list; every other type is derived from it by filtering, which avoids a
      // second call to createLocalSettingsKeys.
      if( importType == ExportImportType.FULL ) {
        lsKeys = createLocalSettingsKeys();
      } else {
        List<LocalSettingsKey> allKeys = getKeys( ExportImportType.FULL );
        lsKeys = getFilteredKeys( allKeys, importType );
      }
      _localSettingsKeysMap.put( importType, lsKeys );
    }
    return lsKeys;
  }

  /**
   * Return a subset of the specified keys to use for the given mode.
   */
  protected List<LocalSettingsKey> getFilteredKeys( List<LocalSettingsKey> keys, ExportImportType importType ) {
    String[] nonShared = getNonSharedLocalsettingsKeys();
    // Without any non-shared keys, every type reuses the same FULL list instance.
    if( nonShared == null ) {
      return keys;
    }
    
    List<LocalSettingsKey> result = new ArrayList<>();
    for( LocalSettingsKey key : keys ) {
      // Only PUBLIC drops non-shared keys; every other non-FULL type keeps all of them.
      if( importType == ExportImportType.PUBLIC && UArrays.contains( nonShared, key.getLocalsettingsKey() ) ) {
        continue;
      } else {
        result.add( key );
      }
    }
    return result;
  }

  /**
   * Return the keys for which the values should not be shared on public import/export. This default implementation returns null.
   */
  protected String[] getNonSharedLocalsettingsKeys() {
    return null;
  }

  public void importSettings( Properties properties, IParasoftPreferenceStore store ) {
    importSettings( properties, store, ExportImportType.FULL );
  }

  public void importSettings( Properties properties, IParasoftPreferenceStore store, ExportImportType importInfo ) {
    // The import goes through only the keys allowed for the given type.
    PreferenceStoreUtil.patchWithLocalSettings( store, getKeys( importInfo ), new LocalSettings( properties ) );
  }

  public Properties exportSettings( IParasoftPreferenceStore store ) {
    return exportSettings( store, ExportImportType.FULL );
  }

  public Properties exportSettings( IParasoftPreferenceStore store, ExportImportType exportMode ) {
    Properties toExport = new Properties();
    // Iterates the FULL list and filters each key with acceptsImport; FULL skips that check.
    for( LocalSettingsKey lsKey : getKeys() ) {
      if( !lsKey.isLocalsettingsMapped() ) {
        continue;
      }
      if( (exportMode != ExportImportType.FULL) && !acceptsImport( lsKey, exportMode ) ) {
        continue;
      }
      // One key may export several properties; all of them are merged into the result, and later
      // keys overwrite earlier ones with the same name.
      Properties sExportedValue = lsKey.exportToLocalsettings( store );
      if( sExportedValue == null ) {
        continue;
      }
      Iterator<Entry<Object, Object>> i = sExportedValue.entrySet().iterator();
      while( i.hasNext() ) {
        Entry<Object, Object> entry = i.next();
        // Assumes exported keys and values are Strings; any other type throws ClassCastException.
        toExport.setProperty( (String)entry.getKey(), (String)entry.getValue() );
      }      
    }
    return toExport;
  }

  /**
   * Returns true when the received properties contain a Localsettings key 
   * that is explicitly supported by this instance.
   * Returns false when the received properties contain only unknown properties. 
   */
  public boolean containsKeys( Properties properties ) {
    for( LocalSettingsKey lsKey : getKeys() ) {
      if( !lsKey.isLocalsettingsMapped() ) { // only check localsettings mapped keys
        continue;
      }
      // Returns on the first property that a mapped key recognizes.
      for( Enumeration<?> keys = properties.keys(); keys.hasMoreElements(); ) {
        String sKey = (String)keys.nextElement();
        if( lsKey.containsLocalsettingsKey( sKey ) ) {
          return true;
        }
      }
    }
    return false;
  }
  
  public boolean containsKey( String sKey, ILocalSettingsTypes.ExportImportType importType ){
    for( LocalSettingsKey lsKey : getKeys() ) {
      if( lsKey.isLocalsettingsMapped() && acceptsImport( lsKey, importType ) && lsKey.containsLocalsettingsKey( sKey ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Linear search per call, so the export loop is quadratic in the number of keys.
   */
  private boolean acceptsImport( LocalSettingsKey lsKey, ExportImportType importType ) {
    List<LocalSettingsKey> keys = getKeys( importType );
    for( LocalSettingsKey key : keys ) {
      if( UObject.equals( key, lsKey ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Create the LocalSettingsKey instances that represent Localsettings keys.
   * 
   * @return List of LocalSettingsKey instances that represent
   * properties stored in the Localsettings store, that should be read into or 
   * written to the Parasoft preference store in use.
   */
  protected abstract List<LocalSettingsKey> createLocalSettingsKeys();

  /**
   * Initializes the received store before it is patched with the context preferences.
   * 
   * @param store Store to initialize.
   */
  protected void initialize( IParasoftPreferenceStore store ) {
    // do nothing by default
  }
  
  /**
   * Return the {@code IParasoftServiceContext} instance this provider was created with.
   * 
   * @return The service context.
   */
  protected final IParasoftServiceContext getContext() {
    return _context;
  }

}
