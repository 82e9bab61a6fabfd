/*
 * Runs a subclass's upgrade against a preference store wrapped around the given Properties. The
 * result is written back into those same Properties only when the subclass reports a change. Any
 * PreferenceException is logged and reported as false.
 */
package com.ellelia.xtest.configuration;

import com.ellelia.xtest.common.preferences.PropertiesPreferenceStore;
import com.ellelia.xtest.configuration.api.ITestConfigurationsUpgradeService;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.PreferenceException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Properties;

/**
 * Simple test configuration upgrade service that operates on preference store.
 */
public abstract class PreferenceStoreUpgradeService implements ITestConfigurationsUpgradeService {

  private final IParasoftServiceContext _context;

  protected PreferenceStoreUpgradeService( IParasoftServiceContext context ) {
    _context = context;
  }
  
  @Override
  public boolean performUpgrade( Properties configuration ) {
    boolean bResult = false;
    PropertiesPreferenceStore store = new PropertiesPreferenceStore( _context, configuration);
    try {
      store.open();
      bResult = doPerformUpgrade( store );
      if( bResult ) {
        // The properties are cleared so that store() refills them with only the upgraded content.
        // If storing fails, the backup restores the original entries, and the rethrown exception
        // reaches the outer catch, which returns false.
        Properties backup = (Properties) configuration.clone();
        configuration.clear();
        try {
          store.store();
        }
        catch( PreferenceException e ) {
          configuration.clear();
          configuration.putAll( backup );
          throw e;
        }
      }
    }
    catch( PreferenceException e ) {
      Logger.getLogger().error( e );
      bResult = false;
    }
    return bResult;
  }

  /**
   * Actual performing of upgrades on open preference store.
   * @param store - open preference store.
   * @return TRUE if basic change was made.
   */
  protected abstract boolean doPerformUpgrade( IParasoftPreferenceStore store );

}
