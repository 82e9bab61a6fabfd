/*
 * Hands out PPreferenceStore instances by URL, as temporary or as clean instances. It also builds
 * an application store backed by a properties file in a given state directory.
 */
package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.IPreferenceStoreFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;

/**
 * Abstract preference store factory.
 * 
 */
public abstract class AbstractPreferenceStoreFactory implements IPreferenceStoreFactory {

  private static final String PROPERTIES_FILE_NAME = "global.properties";

  protected AbstractPreferenceStoreFactory() {
    // cannot be instantiated directly
  }

  public IParasoftPreferenceStore getPreferenceStore( String sUrl ) {
    return PPreferenceStore.getInstance( sUrl );
  }

  public IParasoftPreferenceStore getTempPreferenceStore( IParasoftServiceContext context ) {
    return PPreferenceStore.getTempInstance( context );
  }

  public IParasoftPreferenceStore getCleanPreferenceStore() {
    return PPreferenceStore.getCleanInstance();
  }

  protected IParasoftPreferenceStore getAppPreferenceStore( File stateRootDir ) {
    try {
      File file = new File( stateRootDir, PROPERTIES_FILE_NAME );
      // Creates an empty global.properties the first time so the file-backed store has a file to
      // read; an existing file is left untouched.
      if( !file.isFile() ) {
        file.createNewFile();
      }

      IParasoftPreferenceStore store = PPreferenceStore.getInstance( file );
      // Only this concrete store type takes the setting, so any other store is returned without
      // turning off storage of default values.
      if( store instanceof ParasoftPreferenceStore ) {
        ((ParasoftPreferenceStore)store).setStoreDefaultValues( false );
      }
      return store;
    }
    catch( IOException e ) {
      Logger.getLogger().error( e );
      Logger.getLogger().error( "Problem creating app preference store, returning a temporary store" );
      return getCleanPreferenceStore();
    }
  }
}
