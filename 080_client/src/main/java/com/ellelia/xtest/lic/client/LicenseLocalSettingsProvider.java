/*
 * Registers the per-tool license settings as local settings keys and, when initialized with a
 * store, rewrites stored network editions that still name a legacy edition. Keys and upgrades both
 * come from each definition provider of the license service in the context; each provider's
 * controller id picks out its set of keys. The upgrade fetches the providers on a worker thread
 * with a one-second limit and treats failure or timeout as having no providers. It writes the
 * store once at the end, and only if at least one tool was upgraded.
 */
package com.ellelia.xtest.lic.client;

import com.ellelia.xtest.common.preferences.AbstractLocalSettingsProvider;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.PreferenceException;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsTypes;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.LicenseDefinition;
import com.ellelia.xtest.services.api.license.LicenseEdition;
import com.ellelia.xtest.services.api.license.LicenseFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class LicenseLocalSettingsProvider extends AbstractLocalSettingsProvider {

  public LicenseLocalSettingsProvider( IParasoftServiceContext context ) {
    super( context );
  }

  @Override
  protected List<LocalSettingsKey> createLocalSettingsKeys() {
    List<LocalSettingsKey> keys = new ArrayList<LocalSettingsKey>();
    ILicenseService service = ServiceUtil.getService( ILicenseService.class, this.getContext() );
    // Without the license service no keys are registered; an empty list is returned rather than
    // null.
    if( service == null ) {
      return keys;
    }
    for( ILicenseDefinitionProvider provider : service.getDefinitionProviders() ) {
      String sToolId = provider.getLicenseDefinition().getControllerId();
      // Seven keys per tool id, built from getToolKey; only the use_network key is typed BOOLEAN,
      // the rest NORMAL, so two providers give fourteen keys.
      keys.add( createKey( "license.use_network", sToolId, true ) );
      keys.add( createKey( "license.network.type", sToolId, false ) );
      keys.add( createKey( "license.network.edition", sToolId, false ) );
      keys.add( createKey( "license.custom_edition_features", sToolId, false ) );
      keys.add( createKey( "license.local.password", sToolId, false ) );
      keys.add( createKey( "license.local.expiration", sToolId, false ) );
      keys.add( createKey( "license.wait.for.tokens.time", sToolId, false ) );
    }
    return keys;
  }

  @Override
  protected String[] getNonSharedLocalsettingsKeys() {
    // The entry is the base key name, not the per-tool form that createLocalSettingsKeys builds.
    return new String[]{ "license.network.type" };
  }

  @Override
  protected void initialize( IParasoftPreferenceStore store ) {
    upgradePreferences( store );
  }

  private boolean upgradePreferences( IParasoftPreferenceStore store ) {
    ILicenseService service = ServiceUtil.getService( ILicenseService.class, this.getContext() );
    if( service == null ) {
      Logger.getLogger().warn( "Cannot get License service" );
      return false;
    }
    boolean bUpgraded = false;
    // Uses the time-limited lookup, so a service that fails or stalls yields no providers and
    // nothing is upgraded.
    for( ILicenseDefinitionProvider provider : getDefinitionProviders( service ) ) {
      LicenseDefinition definition = provider.getLicenseDefinition();
      String sToolId = definition.getControllerId();
      String sEditionKey = LicenseDefinitionStorage.getToolKey( "license.network.edition", sToolId );
      String sEdition = store.getString( sEditionKey );
      LicenseEdition[] aLegacyEditions = provider.getLicenseDefinition().getLegacyEditions();
      // Returns null when the stored value matches no legacy key, including when the store gives
      // null, so only legacy values are rewritten.
      LicenseEdition oldEdition = getEdition( aLegacyEditions, sEdition );
      if( oldEdition != null ) {
        LicenseEdition[] aAvailableEditions = definition.getAllEditions();
        LicenseFeature[] aOldFeatures = oldEdition.getEditionFeatures();
        // Maps the legacy edition's feature set onto one of the current editions; null means no
        // current edition matches.
        LicenseEdition newEdition = LicenseEditionConfigurator.getEdition( aOldFeatures, aAvailableEditions );
        if( newEdition != null ) {
          store.setValue( sEditionKey, newEdition.getKey() );
        }
        else {
          // With no matching edition the legacy features are kept by storing them as a custom
          // edition.
          store.setValue( sEditionKey, LicenseEdition.CUSTOM_EDITION );
          LicenseUtils.setCustomEditionFeature( store, sToolId, Arrays.asList( aOldFeatures ) );
        }
        bUpgraded = true;
      }
    }
    // The store is persisted only when something changed; a failed write is logged and the new
    // values are still set in the store.
    if( bUpgraded ) {
      try {
        store.store();
      }
      catch( PreferenceException pe ) {
        Logger.getLogger().error( pe );
      }
    }
    return bUpgraded;
  }

  private ILicenseDefinitionProvider[] getDefinitionProviders( final ILicenseService licenseService ) {

    // The lookup runs on its own thread so the caller can stop waiting for a slow service.
    ExecutorService executor = Executors.newSingleThreadExecutor();

    Future<ILicenseDefinitionProvider[]> future = executor.submit( new Callable<ILicenseDefinitionProvider[]>() {
      @Override
      public ILicenseDefinitionProvider[] call() throws Exception {
        return licenseService.getDefinitionProviders();
      }
    } );

    // Shutdown lets the submitted task run to completion but accepts no new tasks, so the thread
    // ends once the call returns.
    executor.shutdown();

    try {
      // Waits at most one second; a result returned in time skips all the cleanup below.
      return future.get( 1, TimeUnit.SECONDS );
    }
    catch( InterruptedException ie ) {
      Logger.getLogger().warn( ie );
    }
    catch( ExecutionException ee ) {
      Logger.getLogger().warn( ee );
    }
    catch( TimeoutException te ) {
      // On timeout the task is cancelled with interruption before the executor is drained.
      future.cancel( true );
    }

    try {
      // Gives the worker one more second to stop, then forces it with shutdownNow.
      if( !executor.awaitTermination( 1, TimeUnit.SECONDS ) ) {
        executor.shutdownNow();
      }
    }
    catch( InterruptedException ie ) {
      Logger.getLogger().warn( ie );
    }

    // Interruption, a thrown lookup and timeout all end here with an empty array.
    return new ILicenseDefinitionProvider[ 0 ];
  }

  private static LocalSettingsKey createKey( String sKeyBase, String sToolId, boolean isBoolKey ) {
    String sFullKey = LicenseDefinitionStorage.getToolKey( sKeyBase, sToolId );
    // The full tool key serves as both the key and its name.
    return new LocalSettingsKey( sFullKey, sFullKey,
        isBoolKey ? ILocalSettingsTypes.KeyType.BOOLEAN : ILocalSettingsTypes.KeyType.NORMAL );
  }

  private static LicenseEdition getEdition( LicenseEdition[] aEditions, String sKey ) {
    if( aEditions == null ) {
      return null;
    }
    for( LicenseEdition edition : aEditions ) {
      if( edition.getKey().equals( sKey ) ) {
        return edition;
      }
    }
    return null;
  }

}
